/*
 * Static bitmap helpers for parsing colours with a fallback, adjusting colours, loading asset
 * bitmaps, saving JPEGs to a path or a document folder, tinting drawables and converting dp to
 * pixels. The load and save helpers log a failure and return null or false instead of throwing.
 */
package utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils
{
	public static int parseColor(String value, int defaultColor)
	{
		try
		{
			// Any runtime exception from parsing, such as an unknown format, falls back to
			// defaultColor.
			return android.graphics.Color.parseColor(value);
		}
		catch (RuntimeException e)
		{
			return defaultColor;
		}
	}
	
	/**
	 * A new bitmap with the colours adjusted: saturation -80..80, brightness and contrast
	 * -100..100, each in percent. Zero for all three keeps the colours.
	 */
	public static Bitmap adjustColors(Bitmap source, int saturation, int brightness, int contrast)
	{
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(1 + saturation / 100f);
		float scale = 1 + contrast / 100f;
		// Contrast scales around mid-grey 128 and brightness adds a percent of 255. Contrast 20
		// with brightness 10 gives scale 1.2 and offset -25.6 + 25.5 = -0.1.
		float offset = 128 * (1 - scale) + brightness * 255 / 100f;
		// postConcat applies this after the saturation step, and alpha passes through unchanged.
		matrix.postConcat(new ColorMatrix(new float[] {
				scale, 0, 0, 0, offset,
				0, scale, 0, 0, offset,
				0, 0, scale, 0, offset,
				0, 0, 0, 1, 0 }));
		Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(result).drawBitmap(source, 0, 0, paint);
		return result;
	}
	
	public static Bitmap loadAssetBitmap(Context context, String path)
	{
		try (InputStream in = context.getAssets().open(path))
		{
			// decodeStream returns null for data it cannot decode, so callers get null then as
			// well as when the asset cannot be opened.
			return BitmapFactory.decodeStream(in);
		}
		catch (Exception e)
		{
			Log.w("ImageUtils", "Cannot load " + path, e);
			return null;
		}
	}
	
	public static boolean saveJpeg(Bitmap bitmap, String path, int quality)
	{
		try (OutputStream out = new FileOutputStream(path))
		{
			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		catch (Exception e)
		{
			Log.w("ImageUtils", "Cannot write " + path, e);
			return false;
		}
	}
	
	/**
	 * Writes the bitmap as a JPEG named name into the document folder (a content Uri) through the
	 * ContentResolver, and returns the new document's Uri, or null on failure.
	 */
	public static Uri saveToFolder(Context context, Bitmap bitmap, String name, int quality, String folderUri)
	{
		// The name is URI-encoded and joined to the folder Uri with a slash.
		Uri uri = Uri.parse(FileUtils.combine(folderUri, Uri.encode(name)));
		try (OutputStream out = context.getContentResolver().openOutputStream(uri, "w"))
		{
			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out) ? uri : null;
		}
		catch (Exception e)
		{
			Log.w("ImageUtils", "Cannot write " + uri, e);
			return null;
		}
	}
	
	public static Drawable tintDrawable(Drawable drawable, int color)
	{
		// mutate keeps the tint from reaching other drawables that share the same state.
		Drawable tinted = drawable.mutate();
		tinted.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		return tinted;
	}
	
	public static float toPixels(Context context, float dp)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
}
