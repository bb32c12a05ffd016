/*
 * drawText and measureText share render, which returns the combined pixel height of the text and
 * the reference text. measureText passes a null canvas, so nothing is drawn. Text size, box width
 * and x are percents of the image width, and y is a percent of the image height. drawLayout paints
 * each wrapped block with its outline, shadow or glow, and opacity.
 */
package styles;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import common.StringUtils;
import config.ShadowStyle;
import config.TextPosition;
import config.TextStyle;
import utils.FontLoader;
import utils.ImageUtils;

/**
 * Draws the text, wrapped to the box width, and the reference text under it. The box starts at x
 * percent of the image width and is centred vertically or put y percent from the top.
 */
public class TextRenderer
{
	public int drawText(Canvas canvas, TextStyle style, FontLoader font, String text, String refText)
	{
		return render(canvas, style, font, text, refText);
	}
	
	public int measureText(TextStyle style, FontLoader font, String text, String refText)
	{
		return render(null, style, font, text, refText);
	}
	
	private int render(Canvas canvas, TextStyle style, FontLoader font, String text, String refText)
	{
		int width = style.getImageWidth();
		// Text size 5 on a 1,080-pixel-wide image gives 54 pixels.
		float size = style.getTextSize() * width / 100f;
		StaticLayout textLayout = createLayout(style, font, text, size, style.isBold(), style.isItalic());
		StaticLayout refLayout = null;
		int height = textLayout.getHeight();
		if (StringUtils.isNotEmpty(refText))
		{
			// The reference size is a percent of the main size: 60 of 54 pixels gives 32.4.
			refLayout = createLayout(style, font, refText, size * style.getRefSize() / 100f, style.isRefBold(), style.isRefItalic());
			height += refLayout.getHeight();
		}
		if (canvas != null)
		{
			// Centred text of 400 pixels on a 1,920-pixel-high image starts at 760; otherwise the
			// top is y percent of the height.
			float top = (style.getPosition() == TextPosition.CENTER) ? (style.getImageHeight() - height) / 2f : style.getY() * style.getImageHeight() / 100f;
			canvas.save();
			canvas.translate(style.getX() * width / 100f, top);
			drawLayout(canvas, textLayout, style, size);
			if (refLayout != null)
			{
				// Moves down by the main text's height so the reference text sits directly under
				// it.
				canvas.translate(0, textLayout.getHeight());
				drawLayout(canvas, refLayout, style, size);
			}
			canvas.restore();
		}
		return height;
	}
	
	private StaticLayout createLayout(TextStyle style, FontLoader font, String text, float size, boolean bold, boolean italic)
	{
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		if (font != null)
			paint.setTypeface(font.getTypeface());
		paint.setTextSize(size);
		paint.setFakeBoldText(bold);
		paint.setTextSkewX(italic ? -0.25f : 0);
		paint.setLetterSpacing(style.getLetterSpacing());
		Layout.Alignment alignment;
		switch (style.getAlignment())
		{
		case LEFT:
			alignment = Layout.Alignment.ALIGN_NORMAL;
			break;
		case RIGHT:
			alignment = Layout.Alignment.ALIGN_OPPOSITE;
			break;
		default:
			alignment = Layout.Alignment.ALIGN_CENTER;
			break;
		}
		// Kept at least 1 pixel wide; a box width of 80 on a 1,080-pixel image gives 864.
		int boxWidth = Math.max(1, (int) (style.getBoxWidth() * style.getImageWidth() / 100f));
		String value = (text != null) ? text : "";
		return StaticLayout.Builder.obtain(value, 0, value.length(), paint, boxWidth).setAlignment(alignment).build();
	}
	
	/**
	 * The outline (above 50) is a black stroke drawn first; the fill goes over it in the text
	 * colour at the style's opacity, with the shadow or glow behind it.
	 */
	private void drawLayout(Canvas canvas, StaticLayout layout, TextStyle style, float size)
	{
		TextPaint paint = layout.getPaint();
		// Opacity is clamped to 0..100 and scaled to 0..255, so 50 gives 127.
		int opacity = Math.max(0, Math.min(100, style.getOpacity())) * 255 / 100;
		if (style.getOutline() > 50)
		{
			paint.setStyle(Paint.Style.STROKE);
			// The stroke grows from 0 at outline 50 to 15% of the text size at 100; outline 75 on
			// 54-pixel text gives 4.05.
			paint.setStrokeWidth((style.getOutline() - 50) / 50f * size * 0.15f);
			paint.setColor(Color.argb(opacity, 0, 0, 0));
			layout.draw(canvas);
		}
		int color = ImageUtils.parseColor(style.getColor(), Color.WHITE);
		// Shadow alpha reaches full at 0.2: 0.1 gives 127, and 0.2 or more gives 255.
		int alpha = (int) (255 * Math.min(1f, style.getShadowAlpha() / 0.2f));
		if (style.getShadowStyle() == ShadowStyle.SHADOW)
			paint.setShadowLayer(size / 8, size / 12, size / 12, Color.argb(alpha, 0, 0, 0));
		else if (style.getShadowStyle() == ShadowStyle.GLOW)
			paint.setShadowLayer(size / 3, 0, 0, (color & 0xFFFFFF) | (alpha << 24));
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		// The colour's own alpha is scaled by the opacity as well.
		paint.setAlpha(Color.alpha(color) * opacity / 255);
		layout.draw(canvas);
	}
}
