/*
 * Checks TextRenderer's height, wrapping, reference line and placement through the ink of text
 * drawn into a transparent 400 by 400 bitmap.
 */
package styles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import config.TextAlignment;
import config.TextPosition;
import config.TextStyle;
import utils.FontLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TextRendererTest
{
	private final TextRenderer renderer = new TextRenderer();
	private final FontLoader font = new FontLoader(Typeface.DEFAULT);
	private final TextStyle style = new TextStyle();
	
	/**
	 * Returns the smallest and largest x and y of any pixel with alpha above zero, then the height
	 * drawText returned; with no ink the first four stay 400, 400, -1, -1.
	 */
	private int[] inkBounds(String text, String refText)
	{
		Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		int height = renderer.drawText(new Canvas(bitmap), style, font, text, refText);
		int[] bounds = { 400, 400, -1, -1, height };
		for (int y = 0; y < 400; y++)
			for (int x = 0; x < 400; x++)
				if (Color.alpha(bitmap.getPixel(x, y)) > 0)
				{
					bounds[0] = Math.min(bounds[0], x);
					bounds[1] = Math.min(bounds[1], y);
					bounds[2] = Math.max(bounds[2], x);
					bounds[3] = Math.max(bounds[3], y);
				}
		return bounds;
	}
	
	@Test
	public void wrapsToTheBoxAndPutsTheReferenceUnder()
	{
		style.setImageWidth(400);
		style.setImageHeight(400);
		style.setBoxWidth(25);
		int oneLine = renderer.measureText(style, font, "Word", null);
		// Box width 25 is narrow enough that eight words need at least four times one line's
		// height.
		int wrapped = renderer.measureText(style, font, "Word word word word word word word word", null);
		assertTrue(wrapped >= 4 * oneLine);
		int withReference = renderer.measureText(style, font, "Word", "John 3:16");
		assertTrue(withReference > oneLine);
		// drawText must report the same height as measureText for the same input.
		assertEquals(withReference, inkBounds("Word", "John 3:16")[4]);
	}
	
	@Test
	public void alignsInTheBoxAndCentresOrOffsets()
	{
		style.setImageWidth(400);
		style.setImageHeight(400);
		style.setX(10);
		style.setBoxWidth(50);
		style.setAlignment(TextAlignment.LEFT);
		int[] left = inkBounds("Hi", null);
		// The expected ink edges, just right of 40 and at most 240, follow from x 10 and box width
		// 50 on the 400-pixel image.
		assertTrue(left[0] >= 40 && left[0] < 50);
		style.setAlignment(TextAlignment.RIGHT);
		int[] right = inkBounds("Hi", null);
		assertTrue(right[2] <= 240 && right[2] > 225);
		// Alignment is still RIGHT here; only the vertical centre near 200 is checked.
		int[] centred = inkBounds("Hi", null);
		assertTrue(Math.abs((centred[1] + centred[3]) / 2 - 200) < 15);
		style.setPosition(TextPosition.NONE);
		style.setY(null, 50);
		assertTrue(inkBounds("Hi", null)[1] >= 200);
	}
}
