/*
 * Reads settings from the JSON root it wraps. Fonts are parsed once in the constructor into a
 * collection, while assets, style properties, share settings and audio sources are read from the
 * JSON on every call and wrapped in new objects. Missing optional values come back from the opt
 * methods as empty strings, zero or null.
 */
package config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import model.AudioSource;
import styles.FontCollection;
import styles.FontInfo;

/**
 * The configuration part of the data file: assets, fonts, styles, audio sources and sharing.
 */
public class Config
{
	private final JSONObject root;
	private final FontCollection fonts;
	
	public Config(JSONObject root)
	{
		this.root = root;
		JSONObject fontData = root.optJSONObject("fonts");
		List<FontInfo> list = new ArrayList<>();
		JSONArray entries = fontData.optJSONArray("list");
		// A missing "list" gives an empty collection. Entries without a name or path get empty
		// strings.
		for (int i = 0; entries != null && i < entries.length(); i++)
		{
			JSONObject entry = entries.optJSONObject(i);
			list.add(new FontInfo(entry.optString("name"), entry.optString("path")));
		}
		fonts = new FontCollection(list, fontData.optString("default"));
	}
	
	public Assets getAssets()
	{
		return new Assets(root.optJSONObject("assets"));
	}
	
	public FontCollection getFonts()
	{
		return fonts;
	}
	
	public long getDownloadSize()
	{
		// 0 when the value is absent.
		return root.optLong("download-size");
	}
	
	public String getStyleProperty(String selector, String property)
	{
		JSONObject style = root.optJSONObject("styles").optJSONObject(selector);
		// Null rather than an empty string when the selector or the property is missing.
		return (style != null) ? style.optString(property, null) : null;
	}
	
	/**
	 * Colours are kept among the style properties of their selector.
	 */
	public String getStyleColor(String selector, String property)
	{
		return getStyleProperty(selector, property);
	}
	
	public StyleProperties getStyleProperties()
	{
		return new StyleProperties(root.optJSONObject("properties"));
	}
	
	public ShareSettings getShareSettings()
	{
		return new ShareSettings(root.optString("share-subject"));
	}
	
	public AudioSource getAudioSource(String id)
	{
		// Sources are checked in list order, and a null id matches the first one. Each call builds
		// a new AudioSource with empty strings for missing fields, and gives null when nothing
		// matches or the list is absent.
		JSONArray sources = root.optJSONArray("audio-sources");
		for (int i = 0; sources != null && i < sources.length(); i++)
		{
			JSONObject source = sources.optJSONObject(i);
			if (id == null || id.equals(source.optString("id")))
				return new AudioSource(source.optString("id"), source.optString("url"), source.optString("format"));
		}
		return null;
	}
}
