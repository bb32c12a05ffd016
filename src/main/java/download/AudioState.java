package download;

import java.io.File;

import callbacks.ResultCallback;

/**
 * The downloaded audio files. While a download runs the state is inactive and finds no file.
 */
public class AudioState
{
	private final File folder;
	private boolean active = true;
	
	public AudioState(File folder)
	{
		this.folder = folder;
	}
	
	public void setActive(boolean active)
	{
		this.active = active;
	}
	
	/**
	 * The path of the file that the callback's target names, below the given folder or else the
	 * download folder; null when it is not there.
	 */
	public String findAudioFile(ResultCallback callback, String folderPath)
	{
		String name = callback.getTarget().getName();
		if (!active || name == null)
			return null;
		File file = new File(folderPath != null ? new File(folderPath) : folder, name);
		return file.isFile() ? file.getPath() : null;
	}
}
