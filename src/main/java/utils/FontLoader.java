package utils;

import android.graphics.Typeface;

/**
 * A loaded font, as the text renderer draws with it.
 */
public class FontLoader
{
	private final String path;
	private final Typeface typeface;
	
	public FontLoader(String path, Typeface typeface)
	{
		this.path = path;
		this.typeface = typeface;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public Typeface getTypeface()
	{
		return typeface;
	}
}
