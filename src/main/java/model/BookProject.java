/*
 * Builds a book from its JSON: an optional font path, the features object and the sections, keyed
 * by "id" and each parsed by BookSection. Font collection and audio-source lookups go to the
 * shared Config. getFontPath prefers the section's font over the book's.
 */
package model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import config.Config;
import styles.FontCollection;

public class BookProject
{
	private final Config config;
	private final String font;
	private final Features features;
	private final Map<String, BookSection> sections = new HashMap<>();
	
	public BookProject(Config config, JSONObject data)
	{
		this.config = config;
		// The null fallback leaves font null when the key is absent.
		font = data.optString("font", null);
		features = new Features(data.optJSONObject("features"));
		JSONArray list = data.optJSONArray("sections");
		// If two sections share an id, the later one replaces the earlier one in the map.
		for (int i = 0; list != null && i < list.length(); i++)
			sections.put(list.optJSONObject(i).optString("id"), new BookSection(list.optJSONObject(i)));
	}
	
	public BookSection getSection(String id)
	{
		return sections.get(id);
	}
	
	public Features getFeatures()
	{
		return features;
	}
	
	/**
	 * The fonts offered for a section are those of the configuration.
	 */
	public FontCollection getFontCollection(BookSection section)
	{
		return config.getFonts();
	}
	
	/**
	 * The section's own font, else the book's; null when neither names one.
	 */
	public String getFontPath(BookSection section)
	{
		return (section.getFont() != null) ? section.getFont() : font;
	}
	
	public AudioSource getAudioSource(String id)
	{
		return config.getAudioSource(id);
	}
}
