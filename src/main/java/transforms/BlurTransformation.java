package transforms;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Blurs by the given radius in pixels: a box blur across and then down, run three times, which
 * comes close to a Gaussian blur.
 */
public class BlurTransformation extends BitmapTransformation
{
	private final int radius;
	
	public BlurTransformation(int radius)
	{
		this.radius = Math.max(1, radius);
	}
	
	@Override
	protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight)
	{
		int width = toTransform.getWidth();
		int height = toTransform.getHeight();
		int[] pixels = new int[width * height];
		int[] buffer = new int[width * height];
		toTransform.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int pass = 0; pass < 3; pass++)
		{
			boxBlur(pixels, buffer, width, height, 1, width);
			boxBlur(buffer, pixels, height, width, width, 1);
		}
		Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, width, 0, 0, width, height);
		return result;
	}
	
	/**
	 * Averages each pixel with radius pixels on both sides along lines of the given length; step
	 * moves along a line and lineStep from one line to the next. Edges repeat the end pixel.
	 */
	private void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep)
	{
		int window = 2 * radius + 1;
		for (int line = 0; line < lines; line++)
		{
			int base = line * lineStep;
			int[] sum = new int[4];
			for (int i = -radius; i <= radius; i++)
				add(sum, in[base + clamp(i, length) * step], 1);
			for (int i = 0; i < length; i++)
			{
				out[base + i * step] = (sum[0] / window << 24) | (sum[1] / window << 16) | (sum[2] / window << 8) | sum[3] / window;
				add(sum, in[base + clamp(i + radius + 1, length) * step], 1);
				add(sum, in[base + clamp(i - radius, length) * step], -1);
			}
		}
	}
	
	private static int clamp(int index, int length)
	{
		return Math.max(0, Math.min(length - 1, index));
	}
	
	private static void add(int[] sum, int color, int sign)
	{
		sum[0] += sign * (color >>> 24);
		sum[1] += sign * ((color >> 16) & 0xFF);
		sum[2] += sign * ((color >> 8) & 0xFF);
		sum[3] += sign * (color & 0xFF);
	}
	
	@Override
	public void updateDiskCacheKey(@NonNull MessageDigest messageDigest)
	{
		messageDigest.update(("transforms.BlurTransformation" + radius).getBytes(StandardCharsets.UTF_8));
	}
	
	@Override
	public boolean equals(Object other)
	{
		return other instanceof BlurTransformation && ((BlurTransformation) other).radius == radius;
	}
	
	@Override
	public int hashCode()
	{
		return ("transforms.BlurTransformation" + radius).hashCode();
	}
}
