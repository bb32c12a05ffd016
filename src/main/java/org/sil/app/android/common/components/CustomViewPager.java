package org.sil.app.android.common.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose pages can be kept from being swiped, so that the sliders on them get the drags.
 */
public class CustomViewPager extends ViewPager
{
	private boolean swipeable = true;
	
	public CustomViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void setSwipeable(boolean swipeable)
	{
		this.swipeable = swipeable;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		return swipeable && super.onInterceptTouchEvent(event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return swipeable && super.onTouchEvent(event);
	}
}
