package styles;

import common.Coordinate;

public enum WatermarkPosition
{
	TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT;
	
	/**
	 * Reads names such as "bottom-right"; anything else is the bottom right corner.
	 */
	public static WatermarkPosition fromString(String value)
	{
		for (WatermarkPosition position : values())
		{
			if (position.name().replace('_', '-').equalsIgnoreCase(value))
				return position;
		}
		return BOTTOM_RIGHT;
	}
	
	/**
	 * The top left corner of a width by height watermark placed in the given corner of the image,
	 * margin pixels from both edges.
	 */
	public static Coordinate computeOrigin(WatermarkPosition position, int imageWidth, int imageHeight, int width, int height, int margin)
	{
		boolean left = position == TOP_LEFT || position == BOTTOM_LEFT;
		boolean top = position == TOP_LEFT || position == TOP_RIGHT;
		int x = left ? margin : imageWidth - width - margin;
		int y = top ? margin : imageHeight - height - margin;
		return new Coordinate(x, y);
	}
}
