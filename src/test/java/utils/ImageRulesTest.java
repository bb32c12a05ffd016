/*
 * Checks ImageUtils.adjustColors on a one-colour bitmap at zero and extreme settings, and the
 * watermark origin for each corner name.
 */
package utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import common.Coordinate;
import styles.WatermarkPosition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImageRulesTest
{
	/**
	 * Fills a 2 by 2 bitmap with one colour and reads back the top-left pixel of the result.
	 */
	private static int adjust(int color, int saturation, int brightness, int contrast)
	{
		Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return ImageUtils.adjustColors(bitmap, saturation, brightness, contrast).getPixel(0, 0);
	}
	
	@Test
	public void adjustColorsKeepsAtZeroAndMovesToTheEnds()
	{
		int color = Color.rgb(200, 100, 50);
		assertEquals(color, adjust(color, 0, 0, 0));
		assertEquals(Color.WHITE, adjust(color, 0, 100, 0));
		assertEquals(Color.BLACK, adjust(color, 0, -100, 0));
		assertEquals(Color.rgb(128, 128, 128), adjust(color, 0, 0, -100));
		// Contrast 100 moves each channel away from mid-grey: 200, 100, 50 become 255, 72, 0.
		assertEquals(Color.rgb(255, 72, 0), adjust(color, 0, 0, 100));
		int grey = adjust(color, -80, 0, 0);
		// The original red-blue spread is 150; desaturation must cut it below 50.
		assertTrue(Color.red(grey) - Color.blue(grey) < 150 / 3);
		int vivid = adjust(color, 80, 0, 0);
		assertTrue(Color.red(vivid) - Color.blue(vivid) > 200);
	}
	
	@Test
	public void watermarkOriginForEachCorner()
	{
		// Each corner keeps the 10-pixel margin: right-side x is 1080 - 200 - 10 = 870, bottom y
		// is 1080 - 50 - 10 = 1020.
		int[][] expected = { { 10, 10 }, { 1080 - 200 - 10, 10 }, { 10, 1080 - 50 - 10 }, { 1080 - 200 - 10, 1080 - 50 - 10 } };
		String[] names = { "top-left", "top-right", "bottom-left", "bottom-right" };
		for (int i = 0; i < 4; i++)
		{
			Coordinate origin = WatermarkPosition.computeOrigin(WatermarkPosition.fromString(names[i]), 1080, 1080, 200, 50, 10);
			assertEquals(names[i], expected[i][0], origin.getX());
			assertEquals(names[i], expected[i][1], origin.getY());
		}
		// A null name falls back to bottom-right.
		assertEquals(WatermarkPosition.BOTTOM_RIGHT, WatermarkPosition.fromString(null));
	}
}
