/*
 * Draws a horizontal slider whose value, an int from 0 to 100, places a round handle on a track.
 * The track is inset by the handle's radius at both ends, so the handle stays inside the view.
 * onMeasure asks for the handle's height plus padding. onDraw and onTouchEvent share getTrackStart
 * and getTrackWidth to map between progress and x. A touch down or drag turns the finger's x into
 * a value and, only when the value changes, stores it and tells the listener; setProgress on its
 * own never calls the listener.
 */
package widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal slider from 0 to 100: a bar, the part up to the progress in the progress colour,
 * and a round handle. Dragging it reports each new progress to the listener.
 */
public class SliderView extends View
{
	public interface SliderChangeListener
	{
		void onProgressChanged(SliderView slider, int progress);
	}
	
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int barColor;
	private int progressColor;
	private int progress;
	private SliderChangeListener listener;
	
	public SliderView(Context context)
	{
		super(context);
	}
	
	public void setBarColor(int color)
	{
		barColor = color;
		invalidate();
	}
	
	public void setProgressColor(int color)
	{
		progressColor = color;
		invalidate();
	}
	
	public void setOnSeekBarChangeListener(SliderChangeListener listener)
	{
		this.listener = listener;
	}
	
	public void setProgress(int progress)
	{
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}
	
	private float getHandleRadius()
	{
		// 8 dp in pixels, e.g. 16 at density 2.
		return 8 * getResources().getDisplayMetrics().density;
	}
	
	/**
	 * As wide as it is given, and as high as the handle with the padding.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int height = (int) (2 * getHandleRadius()) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}
	
	private float getTrackStart()
	{
		return getPaddingLeft() + getHandleRadius();
	}
	
	private float getTrackWidth()
	{
		// At least 1, so drawing and touch never divide by zero on a view narrower than its
		// handle.
		return Math.max(1, getWidth() - getPaddingRight() - getHandleRadius() - getTrackStart());
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		float y = getHeight() / 2f;
		float x = getTrackStart() + getTrackWidth() * progress / 100f;
		paint.setStrokeWidth(getHandleRadius() / 2);
		paint.setColor(barColor);
		canvas.drawLine(getTrackStart(), y, getTrackStart() + getTrackWidth(), y, paint);
		paint.setColor(progressColor);
		canvas.drawLine(getTrackStart(), y, x, y, paint);
		canvas.drawCircle(x, y, getHandleRadius(), paint);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getActionMasked();
		// An up ends the gesture and is consumed. Any other action, such as cancel, is declined.
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE)
			return action == MotionEvent.ACTION_UP;
		// Keeps a scrolling parent from taking over the drag.
		getParent().requestDisallowInterceptTouchEvent(true);
		// E.g. with the track starting at 20 and 200 wide, a finger at x 120 gives 100 * 100 / 200
		// = 50.
		int value = Math.round(100 * (event.getX() - getTrackStart()) / getTrackWidth());
		value = Math.max(0, Math.min(100, value));
		if (value != progress)
		{
			setProgress(value);
			if (listener != null)
				listener.onProgressChanged(this, value);
		}
		return true;
	}
}
