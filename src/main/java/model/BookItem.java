/*
 * Reads an item's audio parts from the JSON array "audio", keeping each entry's "src" and "file"
 * strings in order. getAudioPart returns the first part, or null when there are none.
 */
package model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BookItem
{
	private final List<AudioPart> audioParts = new ArrayList<>();
	
	public BookItem(JSONObject data)
	{
		JSONArray audio = data.optJSONArray("audio");
		for (int i = 0; audio != null && i < audio.length(); i++)
		{
			JSONObject part = audio.optJSONObject(i);
			audioParts.add(new AudioPart(part.optString("src"), part.optString("file")));
		}
	}
	
	public List<AudioPart> getAudioParts()
	{
		return audioParts;
	}
	
	public AudioPart getAudioPart()
	{
		return audioParts.isEmpty() ? null : audioParts.get(0);
	}
}
