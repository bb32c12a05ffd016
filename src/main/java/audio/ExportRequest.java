package audio;

import common.ExportSource;
import model.AudioSource;
import model.BookProject;
import model.BookSection;

/**
 * A request to fetch one audio file of a book's section from its audio source.
 */
public class ExportRequest implements ExportSource
{
	private final AudioSource source;
	private final String filename;
	
	public ExportRequest(BookProject book, BookSection section, String filename, String sourceId)
	{
		this.source = book.getAudioSource(sourceId);
		this.filename = filename;
	}
	
	@Override
	public AudioSource getAudioFile()
	{
		return source;
	}
	
	@Override
	public String getUrl()
	{
		return source.getUrl() + filename;
	}
	
	@Override
	public String getFilename()
	{
		return filename;
	}
}
