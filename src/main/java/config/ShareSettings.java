/*
 * Holds the share subject read from the data file's "share-subject" value, which is empty when
 * absent.
 */
package config;

public class ShareSettings
{
	private final String subject;
	
	public ShareSettings(String subject)
	{
		this.subject = subject;
	}
	
	public String getSubject()
	{
		return subject;
	}
}
