/*
 * Typed reads from a JSON object of style properties. A missing string gives null and a missing
 * int gives 0.
 */
package config;

import org.json.JSONObject;

public class StyleProperties
{
	private final JSONObject properties;
	
	public StyleProperties(JSONObject properties)
	{
		this.properties = properties;
	}
	
	public String getString(String name)
	{
		return properties.optString(name, null);
	}
	
	public int getInt(String name)
	{
		return properties.optInt(name, 0);
	}
}
