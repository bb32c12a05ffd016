/*
 * Shows a fixed list of prebuilt views as ViewPager pages. Each page's own view is the key object:
 * it is added to the container when instantiated and removed when destroyed.
 */
package adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class TabPagerAdapter extends PagerAdapter
{
	private final List<TabPage> pages;
	
	public TabPagerAdapter(List<TabPage> pages)
	{
		this.pages = pages;
	}
	
	@Override
	public int getCount()
	{
		return pages.size();
	}
	
	@NonNull
	@Override
	public Object instantiateItem(@NonNull ViewGroup container, int position)
	{
		View view = pages.get(position).getView();
		container.addView(view);
		return view;
	}
	
	@Override
	public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
	{
		container.removeView((View) object);
	}
	
	@Override
	public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
	{
		// instantiateItem returns the view itself as the key, so an identity check is enough.
		return view == object;
	}
}
