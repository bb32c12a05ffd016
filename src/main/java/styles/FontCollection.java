/*
 * A list of fonts plus the default font's path. getDefault returns the listed font whose path
 * equals that path, or else a new one using the path as both its name and its path.
 */
package styles;

import java.util.List;

public class FontCollection
{
	private final List<FontInfo> fonts;
	private final String defaultPath;
	
	public FontCollection(List<FontInfo> fonts, String defaultPath)
	{
		this.fonts = fonts;
		this.defaultPath = defaultPath;
	}
	
	public List<FontInfo> getFonts()
	{
		return fonts;
	}
	
	public int getCount()
	{
		return fonts.size();
	}
	
	public FontInfo getDefault()
	{
		for (FontInfo font : fonts)
		{
			if (font.getPath().equals(defaultPath))
				return font;
		}
		return new FontInfo(defaultPath, defaultPath);
	}
}
