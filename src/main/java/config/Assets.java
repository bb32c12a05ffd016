package config;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The asset lists of the data file by category, such as "background" and "watermark".
 */
public class Assets
{
	private final JSONObject lists;
	
	public Assets(JSONObject lists)
	{
		this.lists = lists;
	}
	
	public AssetList getAssetList(String category)
	{
		AssetList list = new AssetList();
		JSONArray paths = lists.optJSONArray(category);
		for (int i = 0; paths != null && i < paths.length(); i++)
			list.add(new AssetItem(paths.optString(i)));
		return list;
	}
}
