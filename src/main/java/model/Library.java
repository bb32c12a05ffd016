/*
 * Parses the root JSON into one Config and the books, keyed by "id", each of which is given that
 * same Config. The other getters read the root directly. load reads assets/library.json as UTF-8
 * and throws on any read or parse failure.
 */
package model;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import config.Config;
import config.StyleSettings;

/**
 * The library read from the app's data file, assets/library.json.
 */
public class Library
{
	private final JSONObject root;
	private final Config config;
	private final Map<String, BookProject> books = new HashMap<>();
	
	public Library(JSONObject root)
	{
		this.root = root;
		config = new Config(root);
		JSONArray list = root.optJSONArray("books");
		for (int i = 0; list != null && i < list.length(); i++)
			books.put(list.optJSONObject(i).optString("id"), new BookProject(config, list.optJSONObject(i)));
	}
	
	public static Library load(Context context) throws Exception
	{
		try (InputStream in = context.getAssets().open("library.json"))
		{
			return new Library(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		}
	}
	
	public Config getConfig()
	{
		return config;
	}
	
	public StyleSettings getStyleSettings()
	{
		// A new StyleSettings is built from the root on each call.
		return new StyleSettings(root);
	}
	
	public BookProject getBook(String id)
	{
		return (id != null) ? books.get(id) : null;
	}
	
	public String getFolderName()
	{
		return root.optString("folder");
	}
	
	public String getShareText(ReferenceKey reference)
	{
		// Each %ref% in the share text is replaced with the reference's dotted key, or removed
		// when reference is null. A missing share-text gives an empty string.
		return root.optString("share-text").replace("%ref%", reference != null ? reference.toKeyString() : "");
	}
	
	/**
	 * The reference, text and reference text that the app opens with when it is given none.
	 */
	public JSONObject getStart()
	{
		return root.optJSONObject("start");
	}
}
