package common;

import model.AudioSource;

/**
 * An audio file that can be downloaded: its source, the address it comes from and its file name.
 */
public interface ExportSource
{
	AudioSource getAudioFile();
	
	String getUrl();
	
	String getFilename();
}
