/*
 * main joins the arguments with newlines into a system property, runs the Device test through
 * JUnitCore, prints each failure's trace and exits with 0 on success, 1 otherwise. Device.run
 * splits the property back, keeping empty trailing arguments, and launches TextImageActivity with
 * the first three as the extras reference, text and ref-text. Each later argument is one step
 * whose first space-separated word picks the action; after it the run idles 500 ms and prints any
 * latest toast, every started activity and whether the activity is finishing. idle advances the
 * main looper in 20 ms slices, drawing the window after each once the activity exists, until the
 * wall-clock time has passed.
 */
package stubs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import app.textimage.TextImageActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device: starts the app's activity on Robolectric, as its launcher would, with
 * the audio server stand-in running and the document provider stand-in registered. Arguments:
 * reference, text, reference text, then the user's steps (see README), and the PNG is written last.
 */
public class AppHost
{
	public static void main(String[] args) throws Exception
	{
		// the test runs in Robolectric's own class loader, so the arguments travel as a property
		System.setProperty("apphost.args", String.join("\n", args));
		Result result = new JUnitCore().run(Device.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
	
	@RunWith(RobolectricTestRunner.class)
	public static class Device
	{
		private Activity activity;
		
		@Test
		public void run() throws Exception
		{
			String[] args = System.getProperty("apphost.args").split("\n", -1);
			AudioServer.start(8765, new File("stubs/audio"));
			Robolectric.setupContentProvider(DocumentProvider.class, DocumentProvider.AUTHORITY);
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextImageActivity.class);
			intent.putExtra("reference", args[0]).putExtra("text", args[1]).putExtra("ref-text", args[2]);
			activity = Robolectric.buildActivity(TextImageActivity.class, intent).setup().get();
			idle(1000);
			for (int i = 3; i < args.length; i++)
			{
				String step = args[i];
				String[] words = step.split(" ");
				System.out.println("step: " + step);
				switch (words[0])
				{
				case "tap":
					touch(new float[][] { { toFloat(words[1]), toFloat(words[2]) } });
					break;
				case "doubletap":
					touch(new float[][] { { toFloat(words[1]), toFloat(words[2]) } });
					touch(new float[][] { { toFloat(words[1]), toFloat(words[2]) } });
					break;
				case "drag":
					touch(new float[][] { { toFloat(words[1]), toFloat(words[2]) }, { toFloat(words[3]), toFloat(words[4]) } });
					break;
				case "pinch":
					pinch(toFloat(words[1]), toFloat(words[2]), toFloat(words[3]), toFloat(words[4]));
					break;
				case "menu":
					shadowOf(activity).clickMenuItem(Integer.parseInt(words[1]));
					break;
				case "pick":
					Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
					shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(words[1]).getAbsoluteFile())));
					break;
				case "button":
					Dialog dialog = ShadowDialog.getLatestDialog();
					if (dialog == null || !dialog.isShowing())
						throw new IllegalStateException("No dialog shows");
					((android.app.AlertDialog) dialog).getButton(words[1].equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
					break;
				case "type":
					find(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(step.substring(5));
					break;
				case "setting":
					android.content.SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(activity).edit();
					(words[2].matches("true|false") ? settings.putBoolean(words[1], Boolean.parseBoolean(words[2])) : settings.putString(words[1], words[2])).commit();
					break;
				case "offline":
					shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
					break;
				case "wait":
					idle((long) (toFloat(words[1]) * 1000));
					break;
				default:
					throw new IllegalArgumentException("Unknown step: " + step);
				}
				idle(500);
				report();
			}
			File png = new File("target/screen.png").getAbsoluteFile();
			try (FileOutputStream out = new FileOutputStream(png))
			{
				screenshot().compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen: " + png);
		}
		
		private static float toFloat(String value)
		{
			return Float.parseFloat(value);
		}
		
		private void idle(long millis) throws InterruptedException
		{
			long end = System.currentTimeMillis() + millis;
			do
			{
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
				// the display draws a frame, which moves scrolling views on
				if (activity != null)
					screenshot();
				Thread.sleep(5);
			}
			while (System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		
		private void report()
		{
			if (ShadowToast.shownToastCount() > 0)
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
			Intent started;
			while ((started = shadowOf(activity).getNextStartedActivity()) != null)
			{
				Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
				System.out.println("started: " + started.getAction() + (inner != null ? " " + inner + " " + inner.getExtras() : ""));
			}
			System.out.println("finishing: " + activity.isFinishing());
		}
		
		private EditText find(View view)
		{
			if (view instanceof EditText)
				return (EditText) view;
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			{
				EditText found = find(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
			return null;
		}
		
		/**
		 * One finger: down at the first point, moves in ten steps to the last, up.
		 */
		private void touch(float[][] points)
		{
			View root = activity.getWindow().getDecorView();
			long down = SystemClock.uptimeMillis();
			float[] from = points[0];
			float[] to = points[points.length - 1];
			root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
			for (int i = 1; points.length > 1 && i <= 10; i++)
				root.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * i / 10, from[1] + (to[1] - from[1]) * i / 10, 0));
			long up = down + (points.length > 1 ? 240 : 20);
			root.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, to[0], to[1], 0));
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
		
		/**
		 * Two fingers d pixels either side of (x, y), moved apart until they are factor times as far.
		 */
		private void pinch(float x, float y, float d, float factor)
		{
			View root = activity.getWindow().getDecorView();
			long t = SystemClock.uptimeMillis();
			root.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 1, x, y, d));
			root.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, d));
			for (int i = 1; i <= 10; i++)
				root.dispatchTouchEvent(event(t + i * 20, MotionEvent.ACTION_MOVE, 2, x, y, d * (1 + (factor - 1) * i / 10)));
			root.dispatchTouchEvent(event(t + 240, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, d * factor));
			root.dispatchTouchEvent(event(t + 260, MotionEvent.ACTION_UP, 1, x, y, d * factor));
		}
		
		private static MotionEvent event(long time, int action, int count, float x, float y, float d)
		{
			MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
			MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
			for (int i = 0; i < count; i++)
			{
				properties[i] = new MotionEvent.PointerProperties();
				properties[i].id = i;
				properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
				coords[i] = new MotionEvent.PointerCoords();
				coords[i].x = x + (i == 0 ? -d : d);
				coords[i].y = y;
				coords[i].pressure = 1;
				coords[i].size = 1;
			}
			return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		}
		
		/**
		 * The activity's window, with the dialog on top when one shows.
		 */
		private Bitmap screenshot()
		{
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			root.draw(canvas);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing())
			{
				View view = dialog.getWindow().getDecorView();
				canvas.drawARGB(96, 0, 0, 0);
				canvas.translate((root.getWidth() - view.getWidth()) / 2f, (root.getHeight() - view.getHeight()) / 2f);
				view.draw(canvas);
			}
			return bitmap;
		}
	}
}
