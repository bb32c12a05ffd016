/*
 * Base class for the editor tests. Before each test it starts TextImageActivity with a reference,
 * text and reference text as extras, as the app would. It then finds TextImageFragment in the
 * content frame and lets the main looper run. Helpers read private fragment fields by reflection,
 * copy the preview bitmap, measure how much an action changes it, and send taps or slides to
 * views. A test may call open again to restart with other extras, and the helpers always read the
 * current editor.
 */
package app.textimage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.locks.LockSupport;

import config.TextStyle;

import static org.robolectric.Shadows.shadowOf;

/**
 * Opens the editor as the app does and works it through its views.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EditorTest
{
	protected TextImageActivity activity;
	protected TextImageFragment editor;
	
	@Before
	public void open()
	{
		// Most tests rely on these extras, e.g. the saved file name JHN-3-16.jpg.
		open("JHN.3.16", "For God so loved the world", "John 3:16");
	}
	
	protected void open(String reference, String text, String refText)
	{
		// FileProvider keeps the folders of the first test's app in a static cache
		ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextImageActivity.class)
				.putExtra("reference", reference).putExtra("text", text).putExtra("ref-text", refText);
		activity = Robolectric.buildActivity(TextImageActivity.class, intent).setup().get();
		// The fragment is placed straight into android.R.id.content, so looking up that id finds
		// it.
		editor = (TextImageFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// Lets posted work, such as the first draw, run before a test looks at the preview.
		idle(300);
	}
	
	protected void idle(long millis)
	{
		// Advances the looper in 10 ms steps and sleeps 5 ms of real time between steps, so work
		// on other threads can finish and post back. The loop runs at least once, even for 0.
		long end = System.currentTimeMillis() + millis;
		do
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			LockSupport.parkNanos(5_000_000);
		}
		while (System.currentTimeMillis() < end);
	}
	
	@SuppressWarnings("unchecked")
	protected <T> T field(String name)
	{
		try
		{
			// getDeclaredField sees only fields declared on TextImageFragment itself, not
			// inherited ones.
			Field field = TextImageFragment.class.getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(editor);
		}
		catch (ReflectiveOperationException e)
		{
			// A missing field fails the test instead of yielding null.
			throw new AssertionError(e);
		}
	}
	
	protected TextStyle style()
	{
		return field("textStyle");
	}
	
	protected Bitmap shot()
	{
		ImageView preview = field("previewView");
		// A copy, so later redraws can't alter a bitmap a test keeps for comparison.
		return ((BitmapDrawable) preview.getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
	}
	
	/**
	 * The share of pixels that differ between two shots of the same size.
	 */
	protected static double diff(Bitmap a, Bitmap b)
	{
		int count = 0;
		// Samples every second pixel in each direction, one in four, so the count is scaled by 4.
		// E.g. 100x100 bitmaps with 50 differing samples give 50 * 4 / 10000 = 0.02. Both bitmaps
		// must have the same size.
		for (int y = 0; y < a.getHeight(); y += 2)
			for (int x = 0; x < a.getWidth(); x += 2)
				if (a.getPixel(x, y) != b.getPixel(x, y))
					count++;
		return count * 4.0 / (a.getWidth() * a.getHeight());
	}
	
	/**
	 * Does the action and returns how much of the preview it changed.
	 */
	protected double change(Runnable action)
	{
		Bitmap before = shot();
		action.run();
		// Waits 100 ms so the redraw caused by the action reaches the preview.
		idle(100);
		return diff(before, shot());
	}
	
	protected void click(String button)
	{
		((View) field(button)).performClick();
	}
	
	/**
	 * A finger put down at the fraction of the view's width and height, then lifted.
	 */
	protected void touch(View view, float fx, float fy)
	{
		long t = SystemClock.uptimeMillis();
		// Fractions of the view's size, e.g. 0.9 on a view 300 px wide puts the finger at x 270.
		// The up follows the down 10 ms later.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() * fx, view.getHeight() * fy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, view.getWidth() * fx, view.getHeight() * fy, 0));
	}
	
	/**
	 * The view of an item of the list that the adapter fills.
	 */
	protected View cell(View root, Object adapter, int position)
	{
		// Depth-first search for the RecyclerView holding this very adapter object. The row must
		// be laid out at that position, or findViewHolderForAdapterPosition returns null.
		if (root instanceof RecyclerView && ((RecyclerView) root).getAdapter() == adapter)
			return ((RecyclerView) root).findViewHolderForAdapterPosition(position).itemView;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
		{
			View found = cell(((ViewGroup) root).getChildAt(i), adapter, position);
			if (found != null)
				return found;
		}
		return null;
	}
	
	protected void slide(String slider, float fraction)
	{
		touch(field(slider), fraction, 0.5f);
	}
}
