package config;

/**
 * Where a requested file is to be found: its name below the download folder, and once found its
 * path, or the message of what went wrong.
 */
public class OutputTarget
{
	private final String name;
	private String path;
	private boolean available;
	private String message;
	
	public OutputTarget(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}
	
	public boolean isAvailable()
	{
		return available;
	}
	
	public void setAvailable(boolean available)
	{
		this.available = available;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public void setMessage(String message)
	{
		this.message = message;
	}
}
