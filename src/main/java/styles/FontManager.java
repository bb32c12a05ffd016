package styles;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import model.Library;
import utils.FontLoader;

/**
 * Loads the fonts of the app's assets, each once.
 */
public class FontManager
{
	private final Map<String, FontLoader> fonts = new HashMap<>();
	
	/**
	 * A font that fails to load falls back to the configured default font, and that one to the
	 * system's.
	 */
	public FontLoader getFont(Context context, Library library, String path)
	{
		FontLoader font = fonts.get(path);
		if (font == null)
		{
			String defaultPath = library.getConfig().getFonts().getDefault().getPath();
			try
			{
				font = new FontLoader(Typeface.createFromAsset(context.getAssets(), path));
			}
			catch (RuntimeException e)
			{
				Log.w("FontManager", "Cannot load font " + path, e);
				font = path.equals(defaultPath) ? new FontLoader(Typeface.DEFAULT) : getFont(context, library, defaultPath);
			}
			fonts.put(path, font);
		}
		return font;
	}
}
