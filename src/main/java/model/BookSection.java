/*
 * Parses a section's optional font and its items. The items are keyed by "id" in a LinkedHashMap,
 * so getItems returns them in JSON order. A repeated id replaces the earlier item but keeps its
 * first position.
 */
package model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class BookSection
{
	private final String font;
	private final Map<String, BookItem> items = new LinkedHashMap<>();
	
	public BookSection(JSONObject data)
	{
		font = data.optString("font", null);
		JSONArray list = data.optJSONArray("items");
		for (int i = 0; list != null && i < list.length(); i++)
			items.put(list.optJSONObject(i).optString("id"), new BookItem(list.optJSONObject(i)));
	}
	
	public String getFont()
	{
		return font;
	}
	
	public BookItem getItem(String id)
	{
		return items.get(id);
	}
	
	public Iterable<BookItem> getItems()
	{
		return items.values();
	}
}
