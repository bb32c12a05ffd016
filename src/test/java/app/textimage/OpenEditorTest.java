/*
 * Tests what the editor shows when it opens: a built-in background, white text drawn on it, and a
 * number of tabs that depends on whether reference text is given. It also checks opening without a
 * book.
 */
package app.textimage;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import res.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OpenEditorTest extends EditorTest
{
	@Test
	public void opensOnABackgroundWithTextAndTabs()
	{
		Bitmap shot = shot();
		assertTrue(style().getBackgroundPath().startsWith("backgrounds/"));
		// The corner is not black, so a background was drawn.
		assertNotEquals(Color.BLACK, shot.getPixel(2, 2));
		// the white text is drawn in the middle, fitted on the first draw
		int white = 0;
		for (int y = 0; y < shot.getHeight(); y++)
			for (int x = 0; x < shot.getWidth(); x++)
				if (shot.getPixel(x, y) == Color.WHITE)
					white++;
		assertTrue(white > 100);
		// A maxTextSize above 13 shows that a fitted size was worked out on the first draw.
		assertTrue((float) field("maxTextSize") > 13);
		TabLayout tabs = activity.findViewById(R.id.detail_tabs);
		assertEquals(9, tabs.getTabCount());
		for (int i = 0; i < 9; i++)
			assertNotNull(tabs.getTabAt(i).getIcon());
	}
	
	@Test
	public void leavesOutTheReferenceTabWithoutReferenceText()
	{
		open("JHN.3.16", "Text", "");
		TabLayout tabs = activity.findViewById(R.id.detail_tabs);
		// An empty reference text drops one of the nine tabs.
		assertEquals(8, tabs.getTabCount());
	}
	
	@Test
	public void opensWithoutABookOnTheConfiguredFonts()
	{
		open("", "Text", "Ref");
		assertEquals(3, ((RecyclerView.Adapter<?>) field("fontListAdapter")).getItemCount());
		// no item, so no audio: saving a video asks to download, as for missing audio
		shadowOf(activity).clickMenuItem(203);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
