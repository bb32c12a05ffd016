package utils;

import android.graphics.Typeface;

/**
 * A loaded font, as the text renderer draws with it.
 */
public class FontLoader
{
	private final Typeface typeface;
	
	public FontLoader(Typeface typeface)
	{
		this.typeface = typeface;
	}
	
	public Typeface getTypeface()
	{
		return typeface;
	}
}
