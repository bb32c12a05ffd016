/*
 * The path of one asset, as Assets reads it from an asset list of the data file.
 */
package config;

public class AssetItem
{
	private final String path;
	
	public AssetItem(String path)
	{
		this.path = path;
	}
	
	public String getPath()
	{
		return path;
	}
}
