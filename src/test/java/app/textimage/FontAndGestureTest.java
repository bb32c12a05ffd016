/*
 * Tests choosing a font from the font list, moving and widening the text box with touch gestures
 * on the preview, and editing the text by double tap. Gestures are built as raw multi-pointer
 * MotionEvents and sent straight to the preview view, with a short real sleep after each event.
 */
package app.textimage;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import config.TextPosition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FontAndGestureTest extends EditorTest
{
	@Test
	public void fontTabDrawsInTheChosenFont()
	{
		// the section names no font, so the default one is used
		assertEquals("fonts/DejaVuSans.ttf", style().getFont());
		View root = activity.getWindow().getDecorView();
		// Row 1 is expected to be the serif font, and a change above 0.1% of the pixels shows the
		// preview redrew.
		assertTrue(change(() -> cell(root, field("fontListAdapter"), 1).performClick()) > 0.001);
		assertEquals("fonts/DejaVuSerif.ttf", style().getFont());
		// Lets the rebind from setSelectedFont happen before the colours are read.
		idle(100);
		// The accent colour is on the chosen row and the plain text colour on the row that was
		// chosen before.
		assertEquals(Color.parseColor("#1E88E5"), ((TextView) cell(root, field("fontListAdapter"), 1)).getCurrentTextColor());
		assertEquals(Color.parseColor("#424242"), ((TextView) cell(root, field("fontListAdapter"), 0)).getCurrentTextColor());
	}
	
	private void gesture(int action, float... xy)
	{
		ImageView preview = field("previewView");
		// Coordinates come in x, y pairs, one pair per pointer, and pointer ids follow their order
		// from 0.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		preview.dispatchTouchEvent(MotionEvent.obtain(t, t, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// Real time passes between events, so each event of the gesture has its own time.
		SystemClock.sleep(20);
	}
	
	@Test
	public void dragMovesTheTextAndPinchWidensTheBox()
	{
		float width = style().getBoxWidth();
		gesture(MotionEvent.ACTION_DOWN, 80, 150);
		// The second finger goes down, with pointer index 1 shifted into the action's index bits.
		gesture(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 150, 280, 150);
		// The fingers spread 8 px each way per step, from 200 px apart to 280 after five steps.
		for (int i = 1; i <= 5; i++)
			gesture(MotionEvent.ACTION_MOVE, 80 - 8 * i, 150, 280 + 8 * i, 150);
		gesture(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 150, 320, 150);
		gesture(MotionEvent.ACTION_UP, 40, 150);
		assertTrue(style().getBoxWidth() > width);
		float x = style().getX();
		gesture(MotionEvent.ACTION_DOWN, 100, 100);
		// A one-finger drag of 20 px right and 40 px down.
		for (int i = 1; i <= 5; i++)
			gesture(MotionEvent.ACTION_MOVE, 100 + 4 * i, 100 + 8 * i);
		gesture(MotionEvent.ACTION_UP, 120, 140);
		// A drag is expected to leave a preset position for a free x and y.
		assertEquals(TextPosition.NONE, style().getPosition());
		assertTrue(style().getX() != x && style().getY() > 3);
	}
	
	private void doubleTap()
	{
		// Two down-up taps at the same point, with 60 ms of real time after each.
		for (int i = 0; i < 2; i++)
		{
			gesture(MotionEvent.ACTION_DOWN, 100, 100);
			gesture(MotionEvent.ACTION_UP, 100, 100);
			SystemClock.sleep(60);
		}
		idle(100);
	}
	
	@Test
	public void doubleTapEditsTheTextWhenTheBookAllowsIt()
	{
		doubleTap();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("For God so loved the world", find(dialog.getWindow().getDecorView()).getText().toString());
		find(dialog.getWindow().getDecorView()).setText("Jesus wept");
		assertTrue(change(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()) > 0.001);
		// The edited text is written back into the fragment's arguments.
		assertEquals("Jesus wept", editor.getArguments().getString("text"));
		ShadowDialog.reset();
		// Reopens on PSA.23.1, where a double tap must show no dialog.
		open("PSA.23.1", "The Lord is my shepherd", "Psalm 23:1");
		doubleTap();
		assertNull(ShadowDialog.getLatestDialog());
	}
	
	/**
	 * Depth-first search for the first EditText in the view tree, or null when there is none.
	 */
	private static android.widget.EditText find(View view)
	{
		if (view instanceof android.widget.EditText)
			return (android.widget.EditText) view;
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++)
		{
			android.widget.EditText found = find(((android.view.ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}
}
