package config;

import org.json.JSONObject;

/**
 * The colour scheme in use and the colours of each scheme.
 */
public class StyleSettings
{
	private final JSONObject root;
	
	public StyleSettings(JSONObject root)
	{
		this.root = root;
	}
	
	public String getColorScheme()
	{
		return root.optString("color-scheme");
	}
	
	public ColorSettings getColors()
	{
		return new ColorSettings(root.optJSONObject("colors"));
	}
}
