/*
 * Fills a RecyclerView grid with image cells. Position 0 is a fixed picker cell, and positions 1
 * onwards show the background list shifted by one, so an asset's index is its position minus one,
 * which getItem applies. Every cell's click goes to the one registered listener with the cell's
 * current adapter position. The accent colour is read when a cell is bound, so it must be set
 * before binding for the picker icon to use it.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import config.AssetItem;
import config.AssetList;
import model.Library;
import res.R;
import utils.ImageUtils;

/**
 * The background grid: the first cell picks a picture from the device, drawn as the image icon in
 * the accent colour; each other cell shows one background asset.
 */
public class BackgroundAdapter extends RecyclerView.Adapter<BackgroundAdapter.ViewHolder>
{
	public interface OnItemClickListener
	{
		void onItemClick(View view, int position);
	}
	
	static class ViewHolder extends RecyclerView.ViewHolder
	{
		ViewHolder(ImageView view)
		{
			super(view);
		}
	}
	
	private final Context context;
	private final AssetList backgrounds;
	private int accentColor;
	private OnItemClickListener listener;
	
	public BackgroundAdapter(Context context, Library library, AssetList backgrounds)
	{
		this.context = context;
		this.backgrounds = backgrounds;
	}
	
	public void setAccentColor(int accentColor)
	{
		this.accentColor = accentColor;
	}
	
	public void setListener(OnItemClickListener listener)
	{
		this.listener = listener;
	}
	
	public AssetItem getItem(int position)
	{
		// Position 1 maps to list index 0. Position 0 would ask for index -1, which ArrayList
		// rejects with an exception, so call this only for asset cells.
		return backgrounds.get(position - 1);
	}
	
	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		ImageView view = new ImageView(context);
		// The cell height is a quarter of the parent's width less its left padding, with a floor
		// of 48 pixels. For example, a 1080-pixel parent with 16 padding gives 270 - 16 = 254.
		// Before layout the parent's width is 0, so the floor applies.
		int size = parent.getWidth() / 4 - parent.getPaddingLeft();
		view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(size, 48)));
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		view.setPadding(2, 2, 2, 2);
		return new ViewHolder(view);
	}
	
	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, int position)
	{
		ImageView view = (ImageView) holder.itemView;
		if (position == 0)
		{
			// Recycled views move between the picker and asset cells, so each branch resets the
			// scale type and colour filter that the other branch may have set.
			view.setScaleType(ImageView.ScaleType.CENTER);
			view.setImageResource(R.drawable.ic_image);
			view.setColorFilter(accentColor);
		}
		else
		{
			Bitmap bitmap = ImageUtils.loadAssetBitmap(context, getItem(position).getPath());
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			view.clearColorFilter();
			view.setImageBitmap(bitmap);
		}
		// The listener is read at click time, so a listener set after binding still gets clicks.
		// getAdapterPosition reports where the cell is now, not where it was when bound.
		view.setOnClickListener(v ->
		{
			if (listener != null)
				listener.onItemClick(v, holder.getAdapterPosition());
		});
	}
	
	@Override
	public int getItemCount()
	{
		// One extra for the picker cell, so an empty background list still shows one cell.
		return backgrounds.size() + 1;
	}
}
