/*
 * Fills a RecyclerView with one TextView row per FontInfo, each showing the font's name drawn in
 * that font's own typeface, which FontManager loads with the Library. selectedFont holds the path
 * of the marked row. Binding compares each row's path with it to choose the accent or text colour
 * and a bold or normal weight. A tap tells the listener first and then calls setSelectedFont,
 * which rebinds every row and scrolls to the match. The colour setters don't refresh rows, so
 * colours set after the first bind show only on later binds.
 */
package widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import model.Library;
import styles.FontInfo;
import styles.FontManager;

/**
 * One row a font, its name shown in that font; the selected row is in the accent colour.
 */
public class FontListAdapter extends RecyclerView.Adapter<FontListAdapter.ViewHolder>
{
	public interface OnFontSelectedListener
	{
		void onFontSelected(View view, String font);
	}
	
	static class ViewHolder extends RecyclerView.ViewHolder
	{
		ViewHolder(TextView view)
		{
			super(view);
		}
	}
	
	private final RecyclerView recyclerView;
	private final Context context;
	private final Library library;
	private final List<FontInfo> fonts;
	private final FontManager fontManager = new FontManager();
	private int textColor;
	private int accentColor;
	/**
	 * Path of the marked font. While it is null no row is marked, since equals against null is
	 * false.
	 */
	private String selectedFont;
	private OnFontSelectedListener listener;
	
	public FontListAdapter(RecyclerView recyclerView, Context context, Library library, List<FontInfo> fonts)
	{
		this.recyclerView = recyclerView;
		this.context = context;
		this.library = library;
		this.fonts = fonts;
	}
	
	public void setTextColor(int textColor)
	{
		this.textColor = textColor;
	}
	
	public void setAccentColor(int accentColor)
	{
		this.accentColor = accentColor;
	}
	
	public void setListener(OnFontSelectedListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Marks the font's row and scrolls to it.
	 */
	public void setSelectedFont(String path)
	{
		selectedFont = path;
		// Rebinds every row, so the old selection loses its accent and bold and the new one gains
		// them.
		notifyDataSetChanged();
		// Scrolls to each row whose path matches, so with duplicate paths the last one wins. A
		// path not in the list marks nothing and scrolls nowhere.
		for (int i = 0; i < getItemCount(); i++)
		{
			if (fonts.get(i).getPath().equals(path))
				recyclerView.scrollToPosition(i);
		}
	}
	
	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		TextView view = new TextView(context);
		view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// 12 dp converted to pixels for this screen, e.g. 36 px at density 3.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
		view.setPadding(padding, padding, padding, padding);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		return new ViewHolder(view);
	}
	
	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, int position)
	{
		FontInfo font = fonts.get(position);
		TextView view = (TextView) holder.itemView;
		view.setText(font.getName());
		view.setTypeface(fontManager.getFont(context, library, font.getPath()).getTypeface());
		boolean selected = font.getPath().equals(selectedFont);
		view.setTextColor(selected ? accentColor : textColor);
		// Passing the current typeface with a style keeps the row's own font while making the
		// selected row bold.
		view.setTypeface(view.getTypeface(), selected ? Typeface.BOLD : Typeface.NORMAL);
		view.setOnClickListener(v ->
		{
			if (listener != null)
				listener.onFontSelected(v, font.getPath());
			// The listener runs before the selection moves, so it still sees the old selectedFont.
			setSelectedFont(font.getPath());
		});
	}
	
	@Override
	public int getItemCount()
	{
		// A null list shows as empty instead of failing.
		return (fonts != null) ? fonts.size() : 0;
	}
}
