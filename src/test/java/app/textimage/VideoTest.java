/*
 * Drives video export from the activity's menu against a local HTTP server on port 8765 serving
 * stubs/audio, then probes the MP4 with the ffmpeg that JavaCPP bundles. The cases are a confirmed
 * download followed by a second save with the server stopped, sharing with downloads pre-allowed,
 * a declined dialog, no network, a failed download, and the negative answer with audio already
 * cached.
 */
package app.textimage;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.bytedeco.ffmpeg.ffmpeg;
import org.bytedeco.javacpp.Loader;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import stubs.AudioServer;
import utils.MediaConverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoTest extends EditorTest
{
	private HttpServer server;
	
	@After
	public void stopServer() throws Exception
	{
		// Null in the tests that never start a server.
		if (server != null)
			server.stop(0);
		// A job left running (cancel does not stop it) would finish in the next test
		ExecutorService converter = ReflectionHelpers.getStaticField(MediaConverter.class, "executor");
		// Each round waits for an empty task on the executor, then idles, giving queued work time
		// to end.
		for (int i = 0; i < 3; i++)
		{
			converter.submit(() -> { }).get();
			idle(100);
		}
	}
	
	private File video()
	{
		return new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "TextOnImage/JHN-3-16.mp4");
	}
	
	/**
	 * The cancel test copies the served WAV here first, which makes the first dialog "Save video"
	 * instead of "Download audio".
	 */
	private File audio()
	{
		return new File(activity.getCacheDir(), "audio/s1/JHN-03-16.wav");
	}
	
	private void await(BooleanSupplier done)
	{
		// Polls at most 600 times with 100 ms idles, then fails if the condition still does not
		// hold.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++)
			idle(100);
		assertTrue(done.getAsBoolean());
	}
	
	private String toast()
	{
		// String.valueOf turns a missing toast into "null", so callers can use startsWith
		// directly.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}
	
	private void answer(int button)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle(100);
	}
	
	@Test
	public void saveVideoDownloadsAfterConfirmingThenUsesTheDownload() throws Exception
	{
		server = AudioServer.start(8765, new File("stubs/audio"));
		shadowOf(activity).clickMenuItem(203);
		assertEquals("Download audio", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		answer(AlertDialog.BUTTON_POSITIVE);
		await(() -> toast().startsWith("Saved to"));
		assertEquals("Saved to " + video().getPath(), toast());
		String program = Loader.load(ffmpeg.class);
		ProcessBuilder probe = new ProcessBuilder(program, "-i", video().getPath()).redirectErrorStream(true);
		// The shared libraries sit in the same folder as the executable, so the dynamic loader is
		// pointed there.
		probe.environment().put("LD_LIBRARY_PATH", new File(program).getParent());
		// With only an input, ffmpeg prints the stream list to stderr, which redirectErrorStream
		// merges into this output.
		String info = new String(probe.start().getInputStream().readAllBytes());
		// Splitting on the pattern and subtracting one counts matches: one video stream gives two
		// pieces, so 1.
		assertEquals(1, info.split("Stream #0:\\d+.*: Video:").length - 1);
		assertEquals(1, info.split("Stream #0:\\d+.*: Audio:").length - 1);
		assertTrue(info, info.contains("Duration: 00:00:01") || info.contains("Duration: 00:00:02"));
		server.stop(0);
		Files.delete(video().toPath());
		// Clearing toasts keeps the earlier "Saved to" from ending the next await at once; this
		// save gets no answer and no server.
		ShadowToast.reset();
		shadowOf(activity).clickMenuItem(203);
		await(() -> toast().startsWith("Saved to"));
		assertTrue(video().isFile());
	}
	
	@Test
	public void shareVideoStartsTheChooser() throws Exception
	{
		server = AudioServer.start(8765, new File("stubs/audio"));
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("audio-download-allowed", true).commit();
		shadowOf(activity).clickMenuItem(201);
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("video/mp4", send.getType());
		assertTrue(video().isFile());
	}
	
	@Test
	public void refusedConfirmationNoConnectionAndFailedDownloadMakeNoVideo()
	{
		shadowOf(activity).clickMenuItem(203);
		answer(AlertDialog.BUTTON_NEGATIVE);
		idle(500);
		assertFalse(audio().exists());
		ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// With no active network the toast is asserted right after the click, so it shows without
		// idling.
		shadowOf(manager).setActiveNetworkInfo(null);
		shadowOf(activity).clickMenuItem(203);
		assertEquals("Connect to the internet to download the audio.", toast());
		shadowOf(manager).setActiveNetworkInfo(network);
		shadowOf(activity).clickMenuItem(203);
		// No server runs in this test, so the confirmed download has nothing to fetch.
		answer(AlertDialog.BUTTON_POSITIVE);
		await(() -> toast().startsWith("Download failed"));
		idle(500);
		assertFalse(video().exists());
	}
	
	@Test
	public void cancelOnTheProgressDialogClosesTheEditor() throws Exception
	{
		audio().getParentFile().mkdirs();
		Files.copy(new File("stubs/audio/JHN-03-16.wav").toPath(), audio().toPath());
		shadowOf(activity).clickMenuItem(203);
		assertEquals("Save video", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}
}
