/*
 * Boolean feature flags read from a JSON object; a missing flag, or a missing object, reads as
 * false.
 */
package model;

import org.json.JSONObject;

public class Features
{
	private final JSONObject features;
	
	public Features(JSONObject features)
	{
		this.features = (features != null) ? features : new JSONObject();
	}
	
	public boolean isEnabled(String name)
	{
		return features.optBoolean(name, false);
	}
}
