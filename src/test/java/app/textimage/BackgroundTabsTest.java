/*
 * Robolectric tests of the editor's background controls. They reach the editor through
 * EditorTest's field lookups and check copies of the preview bitmap. They cover choosing a
 * built-in picture from the grid, and picking one from storage through a GET_CONTENT result. They
 * also cover the brightness, saturation, contrast and blur sliders, and where the watermark is
 * drawn.
 */
package app.textimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import config.ImageSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundTabsTest extends EditorTest
{
	/**
	 * Clicks the cell at that position in whichever RecyclerView uses the fragment's
	 * backgroundAdapter. In pickedPictureBecomesTheBackground, position 0 starts the picker.
	 */
	private void tapBackground(int position)
	{
		cell(activity.getWindow().getDecorView(), field("backgroundAdapter"), position).performClick();
	}
	
	@Test
	public void gridItemRedrawsOnThatPicture()
	{
		// Chooses a picture other than the current one, so the tap is a real change.
		String other = style().getBackgroundPath().equals("backgrounds/bg2.png") ? "backgrounds/bg3.png" : "backgrounds/bg2.png";
		// Strips the non-digits to get the grid position, e.g. backgrounds/bg3.png gives 3, so
		// picture bgN is expected at cell N.
		int position = Integer.parseInt(other.replaceAll("\\D", ""));
		assertTrue(change(() -> tapBackground(position)) > 0.5);
		assertEquals(other, style().getBackgroundPath());
	}
	
	@Test
	public void pickedPictureBecomesTheBackground() throws Exception
	{
		File picture = new File(activity.getCacheDir(), "picked.png");
		Bitmap red = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(picture))
		{
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		tapBackground(0);
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(2000, picker.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		// Hands the picker's result back as if the user had chosen the red file.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		idle(100);
		assertEquals(ImageSource.STORAGE, style().getBackgroundSource());
		assertEquals(200, shot().getWidth());
		assertEquals(Color.RED, shot().getPixel(1, 1));
		tapBackground(0);
		picker = shadowOf(activity).getNextStartedActivityForResult();
		// A Uri to a file that does not exist: the earlier red background must stay.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picture.getParent(), "missing.png"))));
		idle(100);
		assertEquals(Color.RED, shot().getPixel(1, 1));
	}
	
	@Test
	public void filtersChangeTheBackgroundColours()
	{
		for (String slider : new String[] { "brightnessSlider", "saturationSlider", "contrastSlider" })
		{
			int before = shot().getPixel(1, 1);
			assertTrue(slider, change(() -> slide(slider, 0.95f)) > 0.5);
			assertTrue(slider, before != shot().getPixel(1, 1));
			// Puts the slider back at mid-track before the next slider is tried.
			slide(slider, 0.5f);
		}
	}
	
	@Test
	public void blurBlursTheBackground()
	{
		Bitmap sharp = shot();
		slide("blurSlider", 0.95f);
		// Gives the blur time to reach the preview before the second shot.
		idle(1500);
		Bitmap blurred = shot();
		assertTrue(style().getBlur() >= 9);
		// the circle's edge on the middle row: a step before, a gradient after
		int w = sharp.getWidth();
		assertTrue(Color.red(sharp.getPixel(w / 2 - w * 70 / 270 - 3, w / 2)) != Color.red(blurred.getPixel(w / 2 - w * 70 / 270 - 3, w / 2)));
		// a new background waits for its blur, and the preview is drawn meanwhile
		tapBackground(1);
		((View) field("previewView")).draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		idle(1500);
		// After the wait the preview still has its full width, so drawing during the pending blur
		// left it whole.
		assertEquals(w, shot().getWidth());
	}
	
	@Test
	public void watermarkStandsBottomRight()
	{
		Bitmap shot = shot();
		int w = shot.getWidth();
		// 20% wide, 12 pixels from the right and bottom edges
		int pixel = shot.getPixel(w - 12 - w / 10, w - 12 - 3);
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) > 200);
		// A point 6 pixels in from the corner lies in the margin and must not be near white.
		assertTrue(Color.red(shot.getPixel(w - 6, w - 6)) < 200);
	}
}
