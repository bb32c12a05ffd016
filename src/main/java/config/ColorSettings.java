package config;

import org.json.JSONObject;

public class ColorSettings
{
	private final JSONObject schemes;
	
	public ColorSettings(JSONObject schemes)
	{
		this.schemes = schemes;
	}
	
	/**
	 * The colour named property in the given scheme, or null when the scheme does not define it.
	 */
	public String getColor(String property, String scheme)
	{
		JSONObject colors = (schemes != null) ? schemes.optJSONObject(scheme) : null;
		return (colors != null) ? colors.optString(property, null) : null;
	}
}
