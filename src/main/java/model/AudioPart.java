/*
 * Immutable pair naming an audio file: its source id and its file name.
 */
package model;

public class AudioPart
{
	private final String sourceId;
	private final String filename;
	
	public AudioPart(String sourceId, String filename)
	{
		this.sourceId = sourceId;
		this.filename = filename;
	}
	
	public String getSourceId()
	{
		return sourceId;
	}
	
	public String getFilename()
	{
		return filename;
	}
}
