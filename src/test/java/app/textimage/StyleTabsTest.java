/*
 * Tests the style, align, colour, effect and reference tabs by working each control and checking
 * that the preview changes and the TextStyle fields follow. Buttons show their state through a
 * colour filter on their drawable: accent when on and grey when off.
 */
package app.textimage;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageButton;

import org.junit.Test;

import java.lang.reflect.Method;

import config.ShadowStyle;
import config.TextAlignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class StyleTabsTest extends EditorTest
{
	private void assertChanges(String... controls)
	{
		for (String control : controls)
		{
			// Controls whose field name ends in Slider are dragged to 90% and the others are
			// clicked. Each must change more than 0.1% of the preview.
			double changed = control.endsWith("Slider") ? change(() -> slide(control, 0.9f)) : change(() -> click(control));
			assertTrue(control, changed > 0.001);
		}
	}
	
	private void assertShows(String button, boolean on)
	{
		int color = on ? Color.parseColor("#1E88E5") : Color.GRAY;
		assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN), ((ImageButton) field(button)).getDrawable().getColorFilter());
	}
	
	@Test
	public void styleTabTogglesBoldAndItalicAndSizes()
	{
		assertShows("boldButton", false);
		assertChanges("boldButton", "italicButton", "textSizeSlider", "spacingSlider");
		assertTrue(style().isBold() && style().isItalic());
		assertShows("boldButton", true);
		assertShows("italicButton", true);
	}
	
	@Test
	public void alignTabAlignsAndSetsOpacityAndWidth()
	{
		assertChanges("alignLeftButton", "alignRightButton", "alignCenterButton", "opacitySlider", "boxWidthSlider");
		assertShows("alignCenterButton", true);
		assertShows("alignLeftButton", false);
	}
	
	@Test
	public void boxWidthKeepsTheAlignedEdge() throws Exception
	{
		// setBoxWidth is private on the fragment, so it is reached by reflection.
		Method setBoxWidth = TextImageFragment.class.getDeclaredMethod("setBoxWidth", float.class);
		setBoxWidth.setAccessible(true);
		style().setAlignment(TextAlignment.RIGHT);
		style().setX(30);
		style().setBoxWidth(50);
		// Right aligned, x 30 with width 50 puts the right edge at 80. Widening to 60 keeps that
		// edge, so x becomes 20.
		setBoxWidth.invoke(editor, 60f);
		assertEquals(20, style().getX(), 0.01);
		style().setAlignment(TextAlignment.CENTER);
		style().setX(10);
		style().setBoxWidth(60);
		// Centred, x 10 with width 60 has its centre at 40. Width 80 around that centre gives x 0.
		setBoxWidth.invoke(editor, 80f);
		assertEquals(0, style().getX(), 0.01);
		assertEquals(80, style().getBoxWidth(), 0.01);
		style().setAlignment(TextAlignment.LEFT);
		// Left aligned at x 0, a requested width of 99 is held to 97.
		setBoxWidth.invoke(editor, 99f);
		assertEquals(97, style().getBoxWidth(), 0.01);
		assertEquals(0, style().getX(), 0.01);
	}
	
	@Test
	public void colorTabSetsHueSaturationValueAndOutline()
	{
		String white = style().getColor();
		assertTrue(change(() -> touch(field("saturationView"), 0.8f, 0.2f)) > 0.001);
		assertNotEquals(white, style().getColor());
		float[] hsv = new float[3];
		Color.colorToHSV(Color.parseColor(style().getColor()), hsv);
		assertEquals(0.8f, hsv[1], 0.1f);
		// The middle of the hue view gives a hue near 180 degrees, half of 360.
		assertTrue(change(() -> touch(field("hueView"), 0.5f, 0.5f)) > 0.001);
		Color.colorToHSV(Color.parseColor(style().getColor()), hsv);
		assertEquals(180, hsv[0], 20);
		assertChanges("outlineSlider");
	}
	
	@Test
	public void effectTabDrawsShadowAndGlow()
	{
		// noShadowButton comes last, so the shadow style ends at NONE.
		assertChanges("shadowButton", "alphaSlider", "glowButton", "noShadowButton");
		assertEquals(ShadowStyle.NONE, style().getShadowStyle());
		assertShows("noShadowButton", true);
	}
	
	@Test
	public void referenceTabStylesTheReference()
	{
		assertChanges("refBoldButton", "refItalicButton", "refSizeSlider");
		assertTrue(style().isRefBold() && style().isRefItalic());
		// Making the reference bold leaves the main text's bold off.
		assertFalse(style().isBold());
	}
}
