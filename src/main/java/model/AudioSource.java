package model;

/**
 * A place the audio files come from: the download address that their file names are added to.
 */
public class AudioSource
{
	private final String id;
	private final String url;
	private final String format;
	
	public AudioSource(String id, String url, String format)
	{
		this.id = id;
		this.url = url;
		this.format = format;
	}
	
	public String getId()
	{
		return id;
	}
	
	public String getUrl()
	{
		return url;
	}
	
	public String getFormat()
	{
		return format;
	}
}
