/*
 * Immutable pair of a font's name and its path.
 */
package styles;

public class FontInfo
{
	private final String name;
	private final String path;
	
	public FontInfo(String name, String path)
	{
		this.name = name;
		this.path = path;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getPath()
	{
		return path;
	}
}
