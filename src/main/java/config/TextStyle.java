/*
 * Holds every setting of the text image as mutable fields with defaults, so a new instance is
 * already a usable style: white text 8 percent of the width high, centred in a box 80 percent wide
 * that starts 10 percent in. copyFrom overwrites all fields with those of another style, so any
 * new field must be added there too or copies will keep its old value.
 */
package config;

/**
 * How the text is drawn on the image. Sizes and positions are percentages of the image: x, y and
 * the box width of its width, the text size of its width, the reference size of the text size.
 */
public class TextStyle
{
	private float boxWidth = 80;
	private float x = 10;
	private float y = 0;
	private TextPosition position = TextPosition.CENTER;
	private TextAlignment alignment = TextAlignment.CENTER;
	private float textSize = 8;
	private float letterSpacing = 0;
	private int opacity = 100;
	private int outline = 50;
	/**
	 * Stored as a string. The default has six hex digits, while setColor writes eight with alpha
	 * first.
	 */
	private String color = "#FFFFFF";
	private boolean bold;
	private boolean italic;
	private ShadowStyle shadowStyle = ShadowStyle.NONE;
	private float shadowAlpha = 0.1f;
	/**
	 * Percent of the text size. With the default text size of 8, the reference is drawn at 5.6
	 * percent of the image width.
	 */
	private int refSize = 70;
	private boolean refBold;
	private boolean refItalic;
	/**
	 * These four are 0 for an untouched background, which is what hasColorEffects checks.
	 */
	private int blur;
	private int brightness;
	private int saturation;
	private int contrast;
	private ImageSource backgroundSource = ImageSource.ASSETS;
	/**
	 * Null or empty means no background, per hasBackground.
	 */
	private String backgroundPath;
	/**
	 * The image size stays 0 until set.
	 */
	private int imageWidth;
	private int imageHeight;
	private String font;
	
	/**
	 * Copies all fields one by one. Strings and enum values are immutable, so sharing them does
	 * not link later edits of the two styles. A null argument throws NullPointerException.
	 */
	public void copyFrom(TextStyle other)
	{
		boxWidth = other.boxWidth;
		x = other.x;
		y = other.y;
		position = other.position;
		alignment = other.alignment;
		textSize = other.textSize;
		letterSpacing = other.letterSpacing;
		opacity = other.opacity;
		outline = other.outline;
		color = other.color;
		bold = other.bold;
		italic = other.italic;
		shadowStyle = other.shadowStyle;
		shadowAlpha = other.shadowAlpha;
		refSize = other.refSize;
		refBold = other.refBold;
		refItalic = other.refItalic;
		blur = other.blur;
		brightness = other.brightness;
		saturation = other.saturation;
		contrast = other.contrast;
		backgroundSource = other.backgroundSource;
		backgroundPath = other.backgroundPath;
		imageWidth = other.imageWidth;
		imageHeight = other.imageHeight;
		font = other.font;
	}
	
	/**
	 * True when the background is blurred or its colours are adjusted.
	 */
	public boolean hasColorEffects()
	{
		// Any non-zero value counts, negative ones included.
		return blur != 0 || brightness != 0 || saturation != 0 || contrast != 0;
	}
	
	public boolean hasBackground()
	{
		// An empty path counts as no background, the same as null.
		return backgroundPath != null && !backgroundPath.isEmpty();
	}
	
	/**
	 * Source and path are set together so they always describe the same image.
	 */
	public void setBackground(ImageSource source, String path)
	{
		backgroundSource = source;
		backgroundPath = path;
	}
	
	public ImageSource getBackgroundSource()
	{
		return backgroundSource;
	}
	
	public String getBackgroundPath()
	{
		return backgroundPath;
	}
	
	public float getBoxWidth()
	{
		return boxWidth;
	}
	
	public void setBoxWidth(float boxWidth)
	{
		this.boxWidth = boxWidth;
	}
	
	public float getX()
	{
		return x;
	}
	
	public void setX(float x)
	{
		this.x = x;
	}
	
	public float getY()
	{
		return y;
	}
	
	public void setY(UnitType unit, float y)
	{
		this.y = y;
	}
	
	public TextPosition getPosition()
	{
		return position;
	}
	
	public void setPosition(TextPosition position)
	{
		this.position = position;
	}
	
	public TextAlignment getAlignment()
	{
		return alignment;
	}
	
	public void setAlignment(TextAlignment alignment)
	{
		this.alignment = alignment;
	}
	
	public float getTextSize()
	{
		return textSize;
	}
	
	public void setTextSize(UnitType unit, float textSize)
	{
		this.textSize = textSize;
	}
	
	public float getLetterSpacing()
	{
		return letterSpacing;
	}
	
	public void setLetterSpacing(float letterSpacing)
	{
		this.letterSpacing = letterSpacing;
	}
	
	public int getOpacity()
	{
		return opacity;
	}
	
	public void setOpacity(UnitType unit, int opacity)
	{
		this.opacity = opacity;
	}
	
	public int getOutline()
	{
		return outline;
	}
	
	public void setOutline(int outline)
	{
		this.outline = outline;
	}
	
	public String getColor()
	{
		return color;
	}
	
	public void setColor(int color)
	{
		// Writes eight upper-case hex digits with alpha first. For example, 0xFF336699 gives
		// "#FF336699", and a negative int prints as its unsigned bits.
		this.color = String.format("#%08X", color);
	}
	
	public boolean isBold()
	{
		return bold;
	}
	
	public void setBold(boolean bold)
	{
		this.bold = bold;
	}
	
	public boolean isItalic()
	{
		return italic;
	}
	
	public void setItalic(boolean italic)
	{
		this.italic = italic;
	}
	
	public ShadowStyle getShadowStyle()
	{
		return shadowStyle;
	}
	
	public void setShadowStyle(ShadowStyle shadowStyle)
	{
		this.shadowStyle = shadowStyle;
	}
	
	public float getShadowAlpha()
	{
		return shadowAlpha;
	}
	
	public void setShadowAlpha(float shadowAlpha)
	{
		this.shadowAlpha = shadowAlpha;
	}
	
	public int getRefSize()
	{
		return refSize;
	}
	
	public void setRefSize(int refSize)
	{
		this.refSize = refSize;
	}
	
	public boolean isRefBold()
	{
		return refBold;
	}
	
	public void setRefBold(boolean refBold)
	{
		this.refBold = refBold;
	}
	
	public boolean isRefItalic()
	{
		return refItalic;
	}
	
	public void setRefItalic(boolean refItalic)
	{
		this.refItalic = refItalic;
	}
	
	public int getBlur()
	{
		return blur;
	}
	
	public void setBlur(int blur)
	{
		this.blur = blur;
	}
	
	public int getBrightness()
	{
		return brightness;
	}
	
	public void setBrightness(int brightness)
	{
		this.brightness = brightness;
	}
	
	public int getSaturation()
	{
		return saturation;
	}
	
	public void setSaturation(int saturation)
	{
		this.saturation = saturation;
	}
	
	public int getContrast()
	{
		return contrast;
	}
	
	public void setContrast(int contrast)
	{
		this.contrast = contrast;
	}
	
	public int getImageWidth()
	{
		return imageWidth;
	}
	
	public void setImageWidth(int imageWidth)
	{
		this.imageWidth = imageWidth;
	}
	
	public int getImageHeight()
	{
		return imageHeight;
	}
	
	public void setImageHeight(int imageHeight)
	{
		this.imageHeight = imageHeight;
	}
	
	public String getFont()
	{
		return font;
	}
	
	public void setFont(String font)
	{
		this.font = font;
	}
}
