package model;

/**
 * A reference such as "JHN.3.16": book, section and item ids joined by dots.
 */
public class ReferenceKey
{
	private final String[] parts;
	
	public ReferenceKey(String keyString)
	{
		parts = (keyString != null) ? keyString.split("\\.") : new String[0];
	}
	
	private String getPart(int index)
	{
		return (index < parts.length) ? parts[index] : null;
	}
	
	public String getBookId()
	{
		return getPart(0);
	}
	
	public String getSectionId()
	{
		return getPart(1);
	}
	
	public String getItemId()
	{
		return getPart(2);
	}
	
	public String toKeyString()
	{
		return String.join(".", parts);
	}
}
