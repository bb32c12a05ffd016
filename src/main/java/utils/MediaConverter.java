package utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.bytedeco.ffmpeg.ffmpeg;
import org.bytedeco.javacpp.Loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import config.AudioFormat;
import model.AudioPart;
import model.ReferenceKey;

/**
 * Converts audio and makes videos with the ffmpeg program, one job at a time off the main thread.
 * The callbacks run on the main thread.
 */
public class MediaConverter
{
	public interface DownloadCallback
	{
		void onSuccess(String destFile);
		
		void onProgress(String message, int progress);
		
		void onFailure(String errorMessage);
	}
	
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	private static final Pattern TIME = Pattern.compile("(?:time=|Duration: )(\\d+):(\\d+):(\\d+\\.\\d+)");
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	public MediaConverter(Context context)
	{
		this.context = context;
	}
	
	/**
	 * The folder that the files of an audio source are downloaded to.
	 */
	public static File getAudioFolder(Context context, String sourceId)
	{
		return new File(new File(context.getCacheDir(), "audio"), sourceId);
	}
	
	/**
	 * The downloaded copy of an audio file of the given source, stored in the format given, or null.
	 */
	public String findCachedAudio(String filename, AudioFormat format, String sourceId)
	{
		String name = filename.replaceFirst("\\.[^.]*$", "") + "." + format.name().toLowerCase();
		File file = new File(getAudioFolder(context, sourceId), name);
		return file.isFile() ? file.getPath() : null;
	}
	
	/**
	 * Converts the audio to AAC in outputPath (.m4a), titled with the reference.
	 */
	public void convertAudio(ReferenceKey reference, AudioPart part, String sourcePath, String outputPath, DownloadCallback callback, boolean deleteSource)
	{
		run(callback, outputPath, 0, () ->
		{
			if (deleteSource)
				new File(sourcePath).delete();
		}, "-i", sourcePath, "-vn", "-c:a", "aac", "-b:a", "128k", "-metadata", "title=" + reference.toKeyString(), outputPath);
	}
	
	/**
	 * Makes an MP4 of the still image with the audio, as long as the audio.
	 */
	public void createVideo(String imagePath, String audioPath, String outputPath, DownloadCallback callback)
	{
		executor.execute(() ->
		{
			double duration = readSeconds(execute(null, 0, "-i", audioPath));
			run(callback, outputPath, duration, null, "-loop", "1", "-framerate", "2", "-i", imagePath, "-i", audioPath,
					"-map", "0:v", "-map", "1:a", "-c:v", "libopenh264", "-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2",
					"-pix_fmt", "yuv420p", "-c:a", "aac", "-t", String.valueOf(duration), outputPath);
		});
	}
	
	private void run(DownloadCallback callback, String outputPath, double duration, Runnable after, String... args)
	{
		executor.execute(() ->
		{
			String error = execute(callback, duration, args);
			boolean ok = error == null && new File(outputPath).isFile();
			if (ok && after != null)
				after.run();
			handler.post(() ->
			{
				if (ok)
					callback.onSuccess(outputPath);
				else
					callback.onFailure(error);
			});
		});
	}
	
	/**
	 * Runs ffmpeg and returns null when it succeeds, else its output. Each progress line is
	 * reported as a percent of the duration.
	 */
	private String execute(DownloadCallback callback, double duration, String... args)
	{
		StringBuilder output = new StringBuilder();
		try
		{
			String program = Loader.load(ffmpeg.class);
			List<String> command = new ArrayList<>(Arrays.asList(program, "-y", "-nostdin"));
			command.addAll(Arrays.asList(args));
			ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
			builder.environment().put("LD_LIBRARY_PATH", new File(program).getParent());
			Process process = builder.start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String next;
			while ((next = reader.readLine()) != null)
			{
				String line = next;
				output.append(line).append('\n');
				if (callback != null && duration > 0 && line.contains("time="))
				{
					int progress = (int) Math.min(100, 100 * readSeconds(line) / duration);
					handler.post(() -> callback.onProgress(line, progress));
				}
			}
			return (process.waitFor() == 0) ? null : output.toString();
		}
		catch (Exception e)
		{
			return e + "\n" + output;
		}
	}
	
	private static double readSeconds(String text)
	{
		Matcher matcher = TIME.matcher(text != null ? text : "");
		if (!matcher.find())
			return 0;
		return Integer.parseInt(matcher.group(1)) * 3600 + Integer.parseInt(matcher.group(2)) * 60 + Double.parseDouble(matcher.group(3));
	}
}
