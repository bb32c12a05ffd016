/*
 * Builds an editor screen that draws a passage and its reference text over a background picture,
 * lets the user style it, and then shares or saves the result as an image or as a video with
 * audio. Style edits from tab pages of buttons, sliders and color pickers, and drags or pinches on
 * the preview, all write into one TextStyle and then call refreshPreview. refreshPreview loads the
 * background when needed, blurs it through Glide when blur is on, and hands it to renderPreview.
 * renderPreview applies color adjustments, the watermark and the text into previewBitmap. The
 * rendering flag lets only one render run at a time, and lastStyle lets unchanged blur and color
 * work be reused. Saving as video first obtains the audio, downloading it if needed, converts it,
 * then combines it with the rendered JPEG.
 */
package app.textimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import org.sil.app.android.common.components.CustomViewPager;

import adapters.BackgroundAdapter;
import adapters.TabPage;
import adapters.TabPagerAdapter;
import audio.ExportRequest;
import callbacks.ResultCallback;
import common.Coordinate;
import common.ExportSource;
import common.FileHelper;
import common.StringUtils;
import config.AssetItem;
import config.AssetList;
import config.AudioFormat;
import config.DialogButton;
import config.ImageSource;
import config.OutputTarget;
import config.ProgressMode;
import config.ShadowStyle;
import config.StyleProperties;
import config.TextAlignment;
import config.TextPosition;
import config.TextStyle;
import config.UnitType;
import dialogs.DialogConfig;
import dialogs.DialogHandle;
import dialogs.DialogListener;
import dialogs.DownloadDialog;
import download.AudioRequest;
import download.AudioState;
import host.MediaHost;
import model.AudioPart;
import model.AudioSource;
import model.BookProject;
import model.BookSection;
import model.ReferenceKey;
import platform.NetworkUtils;
import platform.PermissionChecker;
import res.R;
import styles.FontCollection;
import styles.WatermarkPosition;
import transforms.BlurTransformation;
import utils.FileUtils;
import utils.FontLoader;
import utils.ImageUtils;
import utils.MediaConverter;
import widgets.ExportStatusCallback;
import widgets.FontListAdapter;
import widgets.MediaSaveCallback;
import widgets.ShareHelper;
import widgets.SliderView;

/**
 * The fragment keeps one mutable TextStyle for the whole session; every control changes it in
 * place and then requests a redraw through refreshPreview.
 */
public class TextImageFragment extends BaseEditorFragment
{
	/**
	 * A pinch resizes the text box by multiplying its width by the scale factor. For example,
	 * width 60 at factor 1.1 requests 66, which setBoxWidth then caps. The scaling flag blocks
	 * dragging while the pinch lasts.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			float size = getStyle().getBoxWidth();
			// setBoxWidth caps the request and, for center or right alignment, shifts x to keep
			// the box anchored; syncBoxWidthSlider then moves the slider to the new width so the
			// control and the style agree.
			setBoxWidth(size * detector.getScaleFactor());
			syncBoxWidthSlider();
			refreshPreview();
			return true;
		}
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			// While this is true, GestureListener.onScroll ignores movement, so a two-finger pinch
			// does not also drag the text.
			scaling = true;
			return true;
		}
		
		@Override
		public void onScaleEnd(ScaleGestureDetector detector)
		{
			scaling = false;
		}
	}
	
	private View rootView;
	/**
	 * True until the first renderPreview pass, which fits the text size to the image and centers
	 * it; onCreateView sets it again for each new view.
	 */
	private boolean firstDraw = true;
	/**
	 * Upper end of the text size slider in percent; the first render replaces this starting value
	 * with the size at which the text fills 90% of the image height.
	 */
	private float maxTextSize = 13; // percent
	/**
	 * Current hue in whole degrees from 0 to 360, set by the hue bar and used to draw both pickers
	 * and to build colors from the saturation square.
	 */
	private int hue = 0;
	/**
	 * Last saturation picked in the saturation square, kept so that a black color, whose HSV
	 * saturation reads as 0, still keeps the handle where the user left it.
	 */
	private float saturation = 0;
	/**
	 * Output of renderPreview, sized to the background or to half of it after an allocation
	 * failure; it is reused between renders and is also what gets saved or shared.
	 */
	private Bitmap previewBitmap;
	private boolean scaling = false;
	/**
	 * Set by refreshPreview and cleared at the end of renderPreview; while it is set, further
	 * refreshPreview calls return at once, which includes the time a Glide blur is pending.
	 */
	private boolean rendering = false;
	private GestureDetectorCompat gestureDetector;
	private ScaleGestureDetector scaleDetector;
	
	private ReferenceKey reference;
	private BookProject book;
	private BookSection section;
	private String text; // text to render on image
	private String refText; // reference text to render on image
	
	// UI Elements
	private ImageView previewView;
	private SliderView textSizeSlider;
	private SliderView spacingSlider;
	private SliderView opacitySlider;
	private SliderView outlineSlider;
	private SliderView brightnessSlider;
	private SliderView saturationSlider;
	private SliderView contrastSlider;
	private SliderView blurSlider;
	private SliderView boxWidthSlider;
	private SliderView alphaSlider;
	private SliderView refSizeSlider;
	private FontListAdapter fontListAdapter;
	private BackgroundAdapter backgroundAdapter;
	private ImageButton alignLeftButton;
	private ImageButton alignCenterButton;
	private ImageButton alignRightButton;
	private ImageButton boldButton;
	private ImageButton italicButton;
	private ImageButton shadowButton;
	private ImageButton noShadowButton;
	private ImageButton glowButton;
	private ImageButton refBoldButton;
	private ImageButton refItalicButton;
	private LoadTask loadTask;

	private SelectionFragment.OnSelectedTextListener selectionListener = null;
	
	// style properties
	private FontLoader fontFace;
	/**
	 * Height returned by the last drawText, used by onScroll to keep the bottom of the text inside
	 * the image.
	 */
	private int textHeight;
	private TextStyle textStyle;
	/**
	 * Copy of the style taken after each render; blur and color adjustment are skipped when their
	 * settings match it, and setting it to null forces both to be redone.
	 */
	private TextStyle lastStyle;
	/**
	 * Saved by saveImage so that onAudioRequest, reached later through the audio path, can show
	 * the matching dialog and produce the matching output.
	 */
	private int outputType;
	
	// drawn items
	private Bitmap baseImage; // background image without modifications
	private Bitmap blurredImage; // base background image with selected blur applied
	private Bitmap adjustedImage; // Bitmap after color adjustments
	private Bitmap watermarkImage;
	/**
	 * A 361 by 1 pixel strip, one pixel per degree, built once and stretched into the hue bar.
	 */
	private Bitmap hueStripImage;
	/**
	 * Hue bar with its handle, allocated on first use with the width passed then and redrawn in
	 * place afterwards.
	 */
	private Bitmap huePickerImage;
	/**
	 * A 101 by 101 gradient, one pixel per percent of saturation and value, refilled for each hue.
	 */
	private Bitmap saturationImage;
	/**
	 * The gradient stretched to the view size plus the handle; recreated only when the view size
	 * changes.
	 */
	private Bitmap saturationPickerImage;
	private ImageView saturationView;
	private ImageView hueView;
	
	private TextStyle getStyle()
	{
		return textStyle;
	}
	
	private int getDefaultTextColor()
	{
		// Reads the same setting as getTextColorSetting but with dark gray as the fallback instead
		// of black; it tints slider icons and the hue handle outline.
		return getColorSetting("TextColor", Color.DKGRAY);
	}
	
	private int getTextColor()
	{
		// Color of the text as stored in the style, with white passed as the default for
		// parseColor.
		return ImageUtils.parseColor(getStyle().getColor(), Color.WHITE);
	}
	
	private int getTextColorSetting()
	{
		return getColorSetting("TextColor", Color.BLACK);
	}
	
	private int getColorSetting(String property, int defaultColor)
	{
		// The color scheme name is passed as the lookup default, and the resulting selector is
		// parsed with defaultColor as the fallback.
		String defaultValue = getLibrary().getStyleSettings().getColorScheme();
		String colorSelector = getLibrary().getStyleSettings().getColors().getColor(property, defaultValue);
		return ImageUtils.parseColor(colorSelector, defaultColor);
	}
	
	private float getSliderMin()
	{
		// Lowest text size the size slider reaches, in percent; progress 0 maps here and progress
		// 100 maps to maxTextSize.
		return 3.0f;
	}
	
	private float getSliderMax()
	{
		return maxTextSize;
	}
	
	private float[] getHsvComponents()
	{
		float[] hsv = new float[3];
		int color = getTextColor();
		// For black, colorToHSV reports saturation 0, so the check below swaps in the remembered
		// value; without it the saturation handle and applyHue would fall back to the left edge
		// whenever value reaches 0.
		Color.colorToHSV(color, hsv);
		// black loses its saturation, so restore the last picked one
		if (hsv[2] == 0)
			hsv[1] = saturation;
		return hsv;
	}
	
	private int getSliderProgressColor()
	{
		return getColorSetting("SliderProgressColor", Color.GRAY);
	}
	
	private MediaHost getMediaHostInstance()
	{
		return getBaseActivity().getMediaHost();
	}
	
	private String getShareTextNow()
	{
		return getLibrary().getShareText(reference);
	}
	
	private String getWatermarkPath()
	{
		String path = null;
		// Only the first watermark asset is used; with none configured the path stays null and
		// drawWatermark draws nothing.
		AssetList watermarks = getConfig().getAssets().getAssetList("watermark");
		if (watermarks != null && !watermarks.isEmpty())
		{
			path = watermarks.get(0).getPath();
		}

		return path;
	}
	
	private int getSliderBarColor()
	{
		return getColorSetting("SliderBarColor", Color.LTGRAY);
	}
	
	private int getInactiveIconColor()
	{
		return Color.parseColor("#909090");
	}
	
	private int getActiveColor()
	{
		// Active tab icons, selected buttons and list accents all use the slider progress color.
		return getAccentColor();
	}
	
	private int getAccentColor()
	{
		return getSliderProgressColor();
	}
	
	private AssetList getBackgroundEntries()
	{
		// The same list feeds the background grid and the random pick in getBackgroundImagePath.
		return getLibrary().getConfig().getAssets().getAssetList("background");
	}
	
	public void setTexts(String text, String refText)
	{
		this.text = text;
		this.refText = refText;
		
		// Writing the texts back into the arguments keeps them for a recreated view, because
		// onCreateView reads text and ref-text from there.
		Bundle args = getArguments();
		if (args != null)
		{
			args.putString("text", this.text);
			args.putString("ref-text", this.refText);
		}
		
		refreshPreview();
	}
	
	@Override
	protected void downloadFile(ExportSource request, String toPath, ResultCallback callback)
	{
		// The task is kept in a field; its onCompleted resolves the downloaded audio file into the
		// callback's output target.
		loadTask = new LoadTask(request, callback);
		loadTask.execute(request.getUrl(), toPath);
	}
	
	public void onBackgroundSelected(String fullPath)
	{
		// An empty path keeps the current background, but the bitmaps are still dropped, so the
		// same background is reloaded from its source.
		if (StringUtils.isNotEmpty(fullPath))
		{
			getStyle().setBackground(ImageSource.STORAGE, fullPath);
		}

		recycleBitmaps();
		refreshPreview();
	}
	
	/**
	 * Download task whose size and URL come from the configuration and the base class; on
	 * completion it marks the audio state active and fills in the callback's target.
	 */
	private class LoadTask extends DownloadDialog.Task
	{
		private final ResultCallback callback;
		
		public LoadTask(ExportSource request, ResultCallback callback)
		{
			super(request);
			this.callback = callback;
		}
		
		@Override
		protected void onCompleted()
		{
			AudioState state = getAudioManager().getAudioState();
			
			getAudioManager().getAudioState().setActive(true);
			if (callback != null)
			{
				OutputTarget target = callback.getTarget();
				// If a file is found, the target gets its path and is marked available; otherwise
				// the target is left as it was, and an interactive callback's listener is told the
				// download finished either way.
				String audioPath = state.findAudioFile(callback, null);
				if (StringUtils.isNotEmpty(audioPath))
				{
					target.setPath(audioPath);
					target.setAvailable(true);
				}
				if (callback.isInteractive())
					callback.getListener().onFinished();
			}
		}
		
		@Override
		protected long getTotalSize()
		{
			return getConfig().getDownloadSize();
		}
		
		@Override
		protected long getMinimumFree()
		{
			return 512L;
		}
		
		@Override
		protected String getUrl()
		{
			return getDownloadUrl(getSource());
		}
		
		@Override
		protected String getPath()
		{
			return getDownloadPath(getSource());
		}
		
		@Override
		protected boolean isOptional()
		{
			return false;
		}
	}
	
	/**
	 * Create a new instance of the fragment.
	 * @param reference The reference of the text.
	 * @param text The text to place on the image.
	 * @param refText The reference string to place on the image.
	 * @return the new fragment
	 */
	public static TextImageFragment newInstance(ReferenceKey reference, String text, String refText)
	{
		// The reference key is stored only when a reference is given; hasReferenceArgument checks
		// for exactly this entry.
		TextImageFragment frag = new TextImageFragment();
		Bundle args = new Bundle();
		args.putString("text", text);
		args.putString("ref-text", refText);
		if (reference != null)
			args.putString("reference", reference.toKeyString());
		frag.setArguments(args);
		return frag;
	}
	
	public TextImageFragment()
	{
		super();
	}
	
	@Override
	public void onAttach(@NonNull Context context)
	{
		super.onAttach(context);
		
		if (context instanceof Activity)
		{
			Activity activity = (Activity) context;
			try
			{
				// The hosting activity must implement OnSelectedTextListener; a double tap on the
				// preview calls it through editTextOnImage, and a host without it fails here at
				// attach time instead.
				selectionListener = (SelectionFragment.OnSelectedTextListener)activity;
			}
			catch (ClassCastException e)
			{
				throw new ClassCastException(activity + " must implement OnSelectedTextListener");
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.tabview_image_text, container, false);
		
		// gather arguments
		Bundle args = getArguments();
		if (args != null)
		{
			text = args.getString("text");
			refText = args.getString("ref-text");
			
			// The reference string is turned back into a key; book and section are looked up from
			// it and stay null when the book is not found.
			String keyString = args.getString("reference");
			reference = new ReferenceKey(keyString);
			book = getLibrary().getBook(reference.getBookId());
			if (book != null)
				section = book.getSection(reference.getSectionId());
		}
		
		// load the text style
		loadTextStyle();
		// loadTextStyle created a new style object, so any earlier snapshot is dropped and the
		// first render computes blur and colors afresh.
		lastStyle = null;
		// Must follow loadTextStyle, because it writes the font into the new style object and
		// loads the matching face.
		applyTextFont();
		initialize();
		
		// setup renderer
		previewView = rootView.findViewById(R.id.preview);
		previewView.setAdjustViewBounds(true);
		// Both detectors see every event: the tap detector handles drags and double taps, the
		// scale detector handles pinches. Returning true keeps the rest of the event stream coming
		// to this view.
		previewView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				gestureDetector.onTouchEvent(event);
				scaleDetector.onTouchEvent(event);
				return true;
			}
		});
		
		// add gesture manager
		gestureDetector = new GestureDetectorCompat(previewView.getContext(), new GestureListener());

		// add scale manager
		scaleDetector = new ScaleGestureDetector(previewView.getContext(), new ScaleListener());

		// Tabs must exist before refreshViews, which pushes the style into their sliders and
		// buttons; the preview height is then set before the first render.
		setupTabs();
		refreshViews();
		firstDraw = true;
		layoutPreviewHeight();
		refreshPreview();

		return rootView;
	}
	
	private void setupTabs()
	{
		TabLayout tabLayout = rootView.findViewById(R.id.detail_tabs);
		CustomViewPager viewPager = rootView.findViewById(R.id.trans_container);
		// Pages change only through the tab strip, not by swiping across the pager.
		viewPager.setSwipeable(false);
		
		if (tabLayout != null)
		{
			tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
			tabLayout.setSelectedTabIndicatorHeight(dpToPx(4));
			tabLayout.setSelectedTabIndicatorColor(getAccentColor());
			tabLayout.setBackgroundColor(getColorSetting("ImageTabsBackgroundColor", Color.WHITE));
			
			List<TabPage> tabs = new ArrayList<>();
			
			// Tab order decides the icon index used below, with the background tab at index 0. The
			// font tab is added only when more than one font exists, and the reference tab only
			// when there is reference text.
			tabs.add(createBackgroundTab());
			if (hasMultipleFonts())
			{
				tabs.add(createFontTab());
			}
			tabs.add(createStyleTab());
			tabs.add(createAlignTab());
			tabs.add(createColorTab());
			tabs.add(createEffectTab());
			tabs.add(createFilterTab());
			tabs.add(createBlurTab());
			if (StringUtils.isNotEmpty(refText))
			{
				tabs.add(createReferenceTab());
			}
			
			TabPagerAdapter adapter = new TabPagerAdapter(tabs);
			viewPager.setAdapter(adapter);
			// A limit of 10 keeps every page alive, as there are at most nine, so slider and
			// button fields created with the pages stay attached to live views.
			viewPager.setOffscreenPageLimit(10);
			tabLayout.setupWithViewPager(viewPager);
			for (int i = 0; i < tabLayout.getTabCount(); i++)
			{
				TabLayout.Tab tab = tabLayout.getTabAt(i);
				if (tab != null)
				{
					tab.setIcon(tabs.get(i).getIcon());
					Drawable icon = tab.getIcon();
					if (icon != null)
					{
						// Initial tint: only the first tab, which the pager shows first, gets the
						// active color; the listener below moves the tint as tabs change.
						icon.setColorFilter((i == 0)? getActiveColor() : getInactiveIconColor(), PorterDuff.Mode.SRC_IN);
					}
				}
			}
			
			tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
			{
				@Override
				public void onTabSelected(TabLayout.Tab tab)
				{
					Drawable icon = tab.getIcon();
					if (icon != null)
					{
						icon.setColorFilter(getActiveColor(), PorterDuff.Mode.SRC_IN);
					}
				}
				
				@Override
				public void onTabUnselected(TabLayout.Tab tab)
				{
					Drawable icon = tab.getIcon();
					if (icon != null)
					{
						icon.setColorFilter(getInactiveIconColor(), PorterDuff.Mode.SRC_IN);
					}
				}
				
				@Override
				public void onTabReselected(TabLayout.Tab tab)
				{
				}
			});
		}
	}
	
	private void refreshViews()
	{
		TextStyle style = getStyle();
		// Pushes the current style into every control; buttons and sliders on tabs that were not
		// created are null, and their helpers skip them.
		updateButtonStates();
		syncSliders(style);
		updateHueBitmap();
		updateSaturationBitmap();
		
		if (fontListAdapter != null)
			fontListAdapter.setSelectedFont(style.getFont());
	} 
	
	private TabPage createBackgroundTab()
	{
		// Zero top padding, unlike the other tabs, so the thumbnail grid starts at the top of the
		// page.
		ViewGroup container = createPaddedColumn(0);
		TabPage page = new TabPage(container);
		page.setIcon(R.drawable.ic_image);
		FragmentActivity activity = getActivity();
		if (activity != null)
		{
			RecyclerView recyclerView = new RecyclerView(activity);
			recyclerView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			recyclerView.setPadding(dpToPx(1), dpToPx(1), dpToPx(1), dpToPx(1));
			recyclerView.setHasFixedSize(true);
			// Four columns of background thumbnails.
			recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
			AssetList backgrounds = getBackgroundEntries();
			backgroundAdapter = new BackgroundAdapter(getActivity(), getLibrary(), backgrounds);
			backgroundAdapter.setAccentColor(getAccentColor());
			backgroundAdapter.setListener(new BackgroundAdapter.OnItemClickListener()
			{
				@Override
				public void onItemClick(View view, int position)
				{
					// Clearing the flag lets the next refreshPreview start even if an earlier
					// render or blur is still pending.
					rendering = false;
					if (position == 0)
					{
						// the first entry picks an image from the device
						launchImagePicker();
					}
					else
					{
						// Other positions are assets; the style takes the asset path and the
						// cached bitmaps are dropped so refreshPreview loads the new one.
						AssetItem item = backgroundAdapter.getItem(position);
						getStyle().setBackground(ImageSource.ASSETS, item.getPath());
						recycleBitmaps();
						refreshPreview();
					}
				}
			});
			recyclerView.setAdapter(backgroundAdapter);
			container.addView(recyclerView);
		}
		return page;
	}
	
	private TabPage createFontTab()
	{
		ViewGroup container = createTabContainer();
		TabPage page = new TabPage(container);
		page.setIcon(R.drawable.ic_font);
		FragmentActivity activity = getActivity();
		if (activity != null)
		{
			RecyclerView recyclerView = new RecyclerView(activity);
			recyclerView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			recyclerView.setHasFixedSize(true);
			recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
			// Fonts come from the book's collection for the section when a book is known, else
			// from the app configuration; a null collection gives the adapter a null list.
			FontCollection collection = (book != null) ? book.getFontCollection(section) : getLibrary().getConfig().getFonts();
			List fonts = collection != null ? collection.getFonts() : null;
			fontListAdapter = new FontListAdapter(recyclerView, getActivity(), getLibrary(), fonts);
			fontListAdapter.setTextColor(getTextColorSetting());
			fontListAdapter.setAccentColor(getAccentColor());
			fontListAdapter.setListener(new FontListAdapter.OnFontSelectedListener()
			{
				@Override
				public void onFontSelected(View view, String font)
				{
					// The font is stored in the style first, then loadFont resolves it into the
					// fontFace the renderer uses.
					getStyle().setFont(font);
					loadFont();
					refreshPreview();
				}
			});
			recyclerView.setAdapter(fontListAdapter);
			container.addView(recyclerView);
		}
		return page;
	}
	
	private TabPage createStyleTab()
	{
		LinearLayout layout = createTabContainer();
		TabPage page = new TabPage(layout);
		int icon = R.drawable.ic_text_size;
		page.setIcon(icon);
		addBoldItalicRow(layout);
		textSizeSlider = addSlider(layout, icon);
		// Letter spacing gets a slider only on API 21 and above, where Paint gained letter
		// spacing; elsewhere spacingSlider stays null and syncSliders skips it.
		if (isSdkAtLeast21())
		{
			spacingSlider = addSlider(layout, R.drawable.ic_letter_spacing);
		}
		return page;
	}
	
	private TabPage createAlignTab()
	{
		LinearLayout layout = createTabContainer();
		TabPage page = new TabPage(layout);
		page.setIcon(R.drawable.ic_align_center);
		addAlignRow(layout);
		opacitySlider = addSlider(layout, R.drawable.ic_opacity);
		boxWidthSlider = addSlider(layout, R.drawable.ic_text_width);
		return page;
	}
	
	private TabPage createColorTab()
	{
		LinearLayout layout = createTabContainer();
		// Horizontal: the saturation square on the left, the hue bar and outline slider on the
		// right, sharing the width by weights 0.9 and 1.1.
		layout.setOrientation(LinearLayout.HORIZONTAL);
		TabPage page = new TabPage(layout);
		page.setIcon(R.drawable.ic_color);
		
		// saturation and value picker
		LinearLayout pickerColumn = new LinearLayout(getActivity());
		pickerColumn.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.9f));
		pickerColumn.setPadding(dpToPx(18), dpToPx(6), dpToPx(6), dpToPx(12));
		pickerColumn.setOrientation(LinearLayout.VERTICAL);
		layout.addView(pickerColumn);
		// The square is redrawn on every layout change because its bitmap must match the view's
		// pixel size, which is 0 until the first layout.
		pickerColumn.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				updateSaturationBitmap();
			}
		});
		saturationView = new ImageView(getActivity());
		LinearLayout.LayoutParams pickerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		saturationView.setLayoutParams(pickerParams);
		saturationView.setScaleType(ImageView.ScaleType.FIT_XY);
		pickerColumn.addView(saturationView);
		saturationView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Only touch-down and move pick a color; other actions return false and fall
				// through.
				if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE)
				{
					return false;
				}
				// The point becomes a color in the current hue; colorFromSaturationPoint also
				// stores the picked saturation in the field.
				int color = colorFromSaturationPoint((int) event.getX(), (int) event.getY());
				getStyle().setColor(color);
				updateSaturationBitmap();
				refreshPreview();
				return true;
			}
		});
		
		// hue bar and outline slider
		LinearLayout hueColumn = new LinearLayout(getActivity());
		hueColumn.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.1f));
		hueColumn.setPadding(0, dpToPx(8), dpToPx(10), 0);
		hueColumn.setOrientation(LinearLayout.VERTICAL);
		layout.addView(hueColumn);
		hueColumn.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				updateHueBitmap();
			}
		});
		hueView = new ImageView(getActivity());
		LinearLayout.LayoutParams hueParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		hueView.setLayoutParams(hueParams);
		hueView.setScaleType(ImageView.ScaleType.FIT_XY);
		hueColumn.addView(hueView);
		hueView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE)
				{
					return false;
				}
				// Only the H part of the current color changes, so saturation and value stay; both
				// pickers are redrawn because the square shows the chosen hue.
				hue = hueFromPosition((int) event.getX());
				applyHue(hue);
				updateHueBitmap();
				updateSaturationBitmap();
				refreshPreview();
				return true;
			}
		});
		// Smaller left and top padding than other slider rows, since this row sits in the narrower
		// right column.
		outlineSlider = addSliderRow(hueColumn, R.drawable.ic_outline, dpToPx(4), dpToPx(12));
		return page;
	}
	
	private TabPage createEffectTab()
	{
		LinearLayout layout = createTabContainer();
		TabPage page = new TabPage(layout);
		page.setIcon(R.drawable.ic_shadow);
		addShadowRow(layout);
		alphaSlider = addSlider(layout, R.drawable.ic_shadow_alpha);
		return page;
	}
	
	private TabPage createFilterTab()
	{
		LinearLayout layout = createTabContainer();
		TabPage page = new TabPage(layout);
		int icon = R.drawable.ic_brightness;
		page.setIcon(icon);
		brightnessSlider = addSlider(layout, icon);
		saturationSlider = addSlider(layout, R.drawable.ic_saturation);
		contrastSlider = addSlider(layout, R.drawable.ic_contrast);
		return page;
	}
	
	private TabPage createBlurTab()
	{
		LinearLayout layout = createTabContainer();
		TabPage page = new TabPage(layout);
		int icon = R.drawable.ic_blur;
		page.setIcon(icon);
		blurSlider = addSlider(layout, icon);
		return page;
	}
	
	private TabPage createReferenceTab()
	{
		LinearLayout layout = createTabContainer();
		TabPage page = new TabPage(layout);
		page.setIcon(R.drawable.ic_reference);
		addReferenceStyleRow(layout);
		refSizeSlider = addSlider(layout, R.drawable.ic_text_size);
		return page;
	}
	
	private void launchImagePicker()
	{
		// The picker opens only when permission check 210 passes; startActivityForResult is called
		// on the activity, not on the fragment, so the result with request code 2000 goes to the
		// activity.
		if (getPermissionChecker().isAllowed(210))
		{
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			String [] mimeTypes = {"image/jpeg", "image/png"};
			intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
			// begin the process of choosing an external image
			Activity activity = getActivity();
			if (activity != null)
			{
				activity.startActivityForResult(intent, 2000);
			}
		}
	}
	
	@Override
	public int getWidthPercent()
	{
		return 75;
	}
	
	public boolean hasReferenceArgument()
	{
		boolean hasRef = false;
		Bundle args = getArguments();
		if (args != null)
		   hasRef = StringUtils.isNotEmpty(args.getString("reference"));
		
	   return hasRef;
	}
	
	private boolean hasMultipleFonts()
	{
		// Counts fonts in the app configuration, not in the book collection that the font tab
		// lists.
		return getLibrary().getConfig().getFonts().getCount() > 1;
	}
	
	@NonNull
	private SliderView addSlider(ViewGroup container, int iconResource)
	{
		// Standard slider row with 18 dp left and 6 dp top padding.
		return addSliderRow(container, iconResource, dpToPx(18), dpToPx(6));
	}
	
	@NonNull
	private SliderView addSliderRow(ViewGroup container, int iconResource, int padLeft, int padTop)
	{
		LinearLayout layout;
		
		layout = new LinearLayout(getActivity());
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layout.setPadding(padLeft, padTop, dpToPx(18), 0);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		ImageView imageView = new ImageView(getActivity());
		imageView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(36), LayoutParams.MATCH_PARENT));
		imageView.setPadding(dpToPx(6), 0, dpToPx(6), 0);
		imageView.setImageResource(iconResource);
		imageView.setColorFilter(getDefaultTextColor());
		layout.addView(imageView);
		
		SliderView slider = new SliderView(getActivity());
		LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		lps.weight = 1;
		lps.setMargins(0, 0, 0, 0);
		slider.setLayoutParams(lps);
		slider.setPadding(dpToPx(4), dpToPx(8), 0, dpToPx(8));
		slider.setBarColor(getSliderBarColor());
		slider.setProgressColor(getSliderProgressColor());
		// Every slider shares this listener; applySliderChange identifies the slider by reference
		// and maps its 0 to 100 progress onto that setting's range.
		slider.setOnSeekBarChangeListener(new SliderView.SliderChangeListener()
		{
			@Override
			public void onProgressChanged(SliderView slider, int progress)
			{
				applySliderChange(slider, progress);
				refreshPreview();
			}
		});
		layout.addView(slider);

		container.addView(layout);
		
		return slider;
	}

	/**
	 * Ranges here must match those in applySliderChange, or slider positions and stored values
	 * drift apart when a style is pushed back. For example, opacity 50 in the range -20 to 100
	 * gives progress 100 * 70 / 120 = 58.
	 */
	private void syncSliders(TextStyle style)
	{
		if (textSizeSlider != null)
			setSliderFromValue(textSizeSlider, style.getTextSize(), getSliderMin(), getSliderMax());
		if (spacingSlider != null)
			setSliderFromValue(spacingSlider, style.getLetterSpacing(), 0, 0.2f);
		if (opacitySlider != null)
			setSliderFromValue(opacitySlider, style.getOpacity(), -20, 100);
		syncBoxWidthSlider();
		if (outlineSlider != null)
			setSliderFromValue(outlineSlider, style.getOutline(), 50, 100);
		if (brightnessSlider != null)
			setSliderFromValue(brightnessSlider, style.getBrightness(), -100, 100);
		if (saturationSlider != null)
			setSliderFromValue(saturationSlider, style.getSaturation(), -80, 80);
		if (contrastSlider != null)
			setSliderFromValue(contrastSlider, style.getContrast(), -100, 100);
		if (blurSlider != null)
			setSliderFromValue(blurSlider, style.getBlur(), 0, 10);
		if (alphaSlider != null)
			setSliderFromValue(alphaSlider, style.getShadowAlpha(), 0, 0.2f);
		if (refSizeSlider != null)
			setSliderFromValue(refSizeSlider, style.getRefSize(), 40, 100);
	}
	
	private void setSliderFromValue(SliderView slider, float value, float min, float max)
	{
		// Converts a value to 0 to 100 progress within min to max; the cast truncates, so 58.33
		// becomes 58, and values outside the range give progress below 0 or above 100.
		slider.setProgress((int)(100 * (value - min)/(max - min)));
	}
	
	private void applyHue(int hue)
	{
		// Starts from the current color so only the hue changes.
		float[] hsv = getHsvComponents();
		hsv[0] = hue;
		int newColor = Color.HSVToColor(hsv);
		getStyle().setColor(newColor);
	}
	
	private Uri buildImageUri(String newName)
	{
		String path = FileUtils.combine(getStorage().getFolderUri(newName), getLibrary().getFolderName());
		// Saves previewBitmap under newName in the library folder below the storage folder and
		// returns the URI of the saved file.
		return ImageUtils.saveToFolder(getActivityContext(), previewBitmap, newName, 90, path);
	}
	
	/**
	 * Called whenever the background changes. Clearing baseImage makes refreshPreview reload it,
	 * and clearing previewBitmap makes renderPreview allocate one sized to the new image. The
	 * blurred bitmap comes from the Glide listener and is only dereferenced here. The view lets go
	 * of the preview before it is recycled, as a blur renders the next one later.
	 */
	private void recycleBitmaps()
	{
		if (baseImage != null)
		{
			baseImage.recycle();
			baseImage = null;
		}
		blurredImage = null;
		recycleAdjusted();
		if (previewBitmap != null)
		{
			previewView.setImageBitmap(null);
			previewBitmap.recycle();
			previewBitmap = null;
		}
	}
	
	private void recycleAdjusted()
	{
		if (adjustedImage != null)
		{
			adjustedImage.recycle();
			adjustedImage = null;
		}
	}
	
	private Bitmap createHueStrip()
	{
		// One pixel per whole degree from 0 to 360 inclusive at full saturation and value, so both
		// ends are red.
		int[] pixels = new int[361];
		Bitmap image = Bitmap.createBitmap(361, 1, Bitmap.Config.ARGB_8888);
		int pos = 0;
		float[] hsv = new float[3];
		hsv[1] = 1f;
		hsv[2] = 1f;
		
		for (int x = 0; x <= 360; ++x)
		{
			hsv[0] = x;
			pixels[pos++] = Color.HSVToColor(hsv);
		}
		image.setPixels(pixels, 0, 361, 0, 0, 361, 1);
		return image;
	}
	
	private void renderPreview(Bitmap displayBitmap)
	{
		// Draws only while refreshPreview's claim is active; a Glide callback arriving after a
		// background click cleared the flag draws nothing.
		if (!rendering)
			return;
		
		Canvas canvas;
		TextStyle style = getStyle();
		Bitmap bitmap;
		// see if we need to adjust colors of displayed bitmap
		if (getStyle().hasColorEffects())
		{
			// check if we already have done this due to prior adjustments
			if (lastStyle == null ||
					style.getBlur() != lastStyle.getBlur() ||
					style.getBrightness() != lastStyle.getBrightness() ||
					style.getSaturation() != lastStyle.getSaturation() ||
					style.getContrast() != lastStyle.getContrast())
			{
				// Blur is part of the check because adjustColors works on displayBitmap, which is
				// the blurred image when blur is on.
				recycleAdjusted();
				adjustedImage = ImageUtils.adjustColors(displayBitmap, style.getSaturation(), style.getBrightness(), style.getContrast());
			}
			
			// When nothing changed since lastStyle, the adjusted bitmap from the previous render
			// is reused.
			bitmap = adjustedImage;
		}
		else
		{
			// use image as is
			bitmap = baseImage;
		}
		
		// Allocated once per background, because recycleBitmaps clears it on every background
		// change.
		if (previewBitmap == null)
		{
			Bitmap.Config config = bitmap.getConfig();
			if (config == null)
				config = Bitmap.Config.ARGB_8888;
			try
			{
				// If a full-size bitmap does not fit in memory, a half-width and half-height
				// RGB_565 bitmap is used and the drawing below scales into it; a 1080 square
				// background then gives 540 by 540.
				previewBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
			}
			catch (@NonNull final OutOfMemoryError e)
			{
				previewBitmap = Bitmap.createBitmap(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
						Bitmap.Config.RGB_565);
			}
		}
		
		canvas = new Canvas(previewBitmap);
		// Equal widths mean a full-size preview, copied at 0,0; otherwise the source is scaled
		// into the smaller preview.
		if (bitmap.getWidth() == previewBitmap.getWidth())
		{
			// copy base image onto image
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
		else
		{
			// create rectangle scaled to new image
			Rect rect = new Rect();
			rect.set(
					0, 
					0, 
					previewBitmap.getWidth() - 1, 
					previewBitmap.getHeight() - 1
					);
			// copy base image onto image
			canvas.drawBitmap(bitmap, null, rect, null);
		}
		int previewHeight = previewBitmap.getHeight();
		
		// draw watermark
		drawWatermark(canvas);
		
		if (StringUtils.isNotEmpty(text))
		{
			// Example of the fitting pass: text at 10% that measures 60% of the height needs no
			// shrinking, so 10 is kept; growth tries 12, 14 and 16, and if 16 reaches 90% the
			// slider spans 3 to 16 while the text stays at 10.
			if (firstDraw)
			{
				// shrink the text until it takes at most 80% of the image height
				float textHeightPercent = 100.0f * measureTextHeight() / previewHeight;
				while (textHeightPercent > 80)
				{
					style.setTextSize(UnitType.PERCENT, style.getTextSize() - 0.5f);
					textHeightPercent = 100.0f * measureTextHeight() / previewHeight;
				}
				float fittedSize = style.getTextSize();
				// grow the text until it fills 90% of the height; that size is the slider maximum
				while (textHeightPercent < 90)
				{
					style.setTextSize(UnitType.PERCENT, style.getTextSize() + 2);
					textHeightPercent = 100.0f * measureTextHeight() / previewHeight;
				}
				maxTextSize = style.getTextSize();
				style.setTextSize(UnitType.PERCENT, fittedSize);
				// Synced here because maxTextSize just changed the scale of this slider.
				setSliderFromValue(textSizeSlider, style.getTextSize(), getSliderMin(), getSliderMax());
				// reset the vertical offset
				style.setY(UnitType.PERCENT, 0);
				// center the text
				style.setPosition(TextPosition.CENTER);
			}

			// The image size is stored in the style before drawing, as measureTextHeight does
			// before measuring.
			getStyle().setImageWidth(previewBitmap.getWidth());
			getStyle().setImageHeight(previewBitmap.getHeight());

			// drawText returns the drawn text height, which onScroll uses to clamp vertical drags.
			textHeight = getTextRenderer().drawText(canvas, getStyle(), fontFace, text, refText);
		}
		// Cleared even when there is no text, so fitting is attempted only on the first render
		// after the view is created.
		firstDraw = false;
		
		rendering = false;
		// This snapshot is what later renders compare blur and color settings against.
		if (lastStyle == null)
			lastStyle = new TextStyle();
		lastStyle.copyFrom(style);
		Activity activity = getActivity();
		if (activity != null)
		{
			// renderPreview can be reached from a Glide listener, so the bitmap is handed to the
			// view on the UI thread.
			activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					previewView.setImageBitmap(previewBitmap);
					previewView.requestLayout();
				}
			});
		}
	}
	
	private int measureTextHeight()
	{
		// The current preview size is set first so the measurement matches the bitmap the text
		// will be drawn on.
		getStyle().setImageWidth(previewBitmap.getWidth());
		getStyle().setImageHeight(previewBitmap.getHeight());

		return getTextRenderer().measureText(getStyle(), fontFace, text, refText);
	}
	
	private void drawWatermark(Canvas canvas)
	{
		String path = getWatermarkPath();
		if (StringUtils.isNotEmpty(path))
		{
			// The watermark bitmap is loaded once and cached for later renders.
			if (watermarkImage == null)
				watermarkImage = ImageUtils.loadAssetBitmap(getAppContext(), path);
			StyleProperties properties = getStyleProperties();
			// Margin, width percent and position all come from the style properties.
			int margin = properties.getInt("text-on-image-watermark-margin");
			int widthPercent = properties.getInt("text-on-image-watermark-width");
			WatermarkPosition position = WatermarkPosition.fromString(properties.getString("text-on-image-watermark-position"));
			// Width is a percent of the preview and height keeps the watermark's aspect ratio: a
			// 1080 px preview at 20 percent gives 216, and a 400 by 100 watermark then gets height
			// 54.
			int width = previewBitmap.getWidth() * widthPercent / 100;
			// keep the aspect ratio of the watermark
			int height = (int)((double) watermarkImage.getHeight() / watermarkImage.getWidth() * width);
			Coordinate origin = WatermarkPosition.computeOrigin(position, previewBitmap.getWidth(), previewBitmap.getHeight(), width, height, margin);
			Rect rect = new Rect();
			rect.set(origin.getX(), origin.getY(), origin.getX() + width, origin.getY() + height);
			canvas.drawBitmap(watermarkImage, null, rect, null);
		}
	}
	
	private void addAlignRow(@NonNull LinearLayout layout)
	{
		LinearLayout row = new LinearLayout(getActivity());
		row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER);
		// Forced left-to-right so the left, center and right buttons keep that order in
		// right-to-left layouts.
		row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		
		// add buttons
		row.addView(alignLeftButton = createIconButton(R.drawable.ic_align_left));
		row.addView(alignCenterButton = createIconButton(R.drawable.ic_align_center));
		row.addView(alignRightButton = createIconButton(R.drawable.ic_align_right));
		
		alignLeftButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getStyle().setAlignment(TextAlignment.LEFT);
				updateButtonStates();
				refreshPreview();
			}
		});
		
		alignCenterButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getStyle().setAlignment(TextAlignment.CENTER);
				updateButtonStates();
				refreshPreview();
			}
		});
		
		alignRightButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getStyle().setAlignment(TextAlignment.RIGHT);
				updateButtonStates();
				refreshPreview();
			}
		});
		
		layout.addView(row);
	}
	
	@NonNull
	private ImageButton createIconButton(int iconResource)
	{
		ImageButton button;
		button = new ImageButton(getActivity());
		button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		button.setImageResource(iconResource);
		return button;
	}
	
	private void addBoldItalicRow(@NonNull LinearLayout layout)
	{
		LinearLayout row = new LinearLayout(getActivity());
		row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER);

		row.addView(boldButton = createIconButton(R.drawable.ic_bold));
		row.addView(italicButton = createIconButton(R.drawable.ic_italic));
		boldButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getStyle().setBold(!getStyle().isBold());
				updateButtonStates();
				refreshPreview();
			}
		});
		italicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getStyle().setItalic(!getStyle().isItalic());
				updateButtonStates();
				refreshPreview();
			}
		});
		layout.addView(row);
	}
	
	private void addReferenceStyleRow(@NonNull LinearLayout layout)
	{
		LinearLayout row = new LinearLayout(getActivity());
		row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER);

		row.addView(refBoldButton = createIconButton(R.drawable.ic_bold));
		row.addView(refItalicButton = createIconButton(R.drawable.ic_italic));
		refBoldButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getStyle().setRefBold(!getStyle().isRefBold());
				updateButtonStates();
				refreshPreview();
			}
		});
		refItalicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getStyle().setRefItalic(!getStyle().isRefItalic());
				updateButtonStates();
				refreshPreview();
			}
		});
		layout.addView(row);
	}
	
	/**
	 * Each button is tinted with the accent color when its setting is on and gray otherwise;
	 * buttons on tabs that were not created are null and skipped.
	 */
	private void updateButtonStates()
	{
		TextStyle style = getStyle();
		// set visual status of keys
		if (alignLeftButton != null)
			setButtonState(alignLeftButton, R.drawable.ic_align_left, style.getAlignment() == TextAlignment.LEFT);
		if (alignCenterButton != null)
			setButtonState(alignCenterButton, R.drawable.ic_align_center, style.getAlignment() == TextAlignment.CENTER);
		if (alignRightButton != null)
			setButtonState(alignRightButton, R.drawable.ic_align_right, style.getAlignment() == TextAlignment.RIGHT);
		if (boldButton != null)
			setButtonState(boldButton, R.drawable.ic_bold, style.isBold());
		if (italicButton != null)
			setButtonState(italicButton, R.drawable.ic_italic, style.isItalic());
		if (noShadowButton != null)
			setButtonState(noShadowButton, R.drawable.ic_shadow_none, style.getShadowStyle() == ShadowStyle.NONE);
		if (shadowButton != null)
			setButtonState(shadowButton, R.drawable.ic_shadow, style.getShadowStyle() == ShadowStyle.SHADOW);
		if (glowButton != null)
			setButtonState(glowButton, R.drawable.ic_glow, style.getShadowStyle() == ShadowStyle.GLOW);
		if (refBoldButton != null)
			setButtonState(refBoldButton, R.drawable.ic_bold, style.isRefBold());
		if (refItalicButton != null)
			setButtonState(refItalicButton, R.drawable.ic_italic, style.isRefItalic());
	}
	
	private void setButtonState(ImageButton button, int imageResource, boolean enabled)
	{
		Drawable drawable = ImageUtils.tintDrawable(ResourcesCompat.getDrawable(getResources(), imageResource, null), enabled ? getAccentColor() : Color.GRAY);
		button.setImageDrawable(drawable);
	}

	private void addShadowRow(@NonNull LinearLayout layout)
	{
		LinearLayout row = new LinearLayout(getActivity());
		row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER);

		// The three shadow buttons act as one choice: each sets a single ShadowStyle, and
		// updateButtonStates highlights only the match.
		row.addView(noShadowButton = createIconButton(R.drawable.ic_shadow_none));
		row.addView(shadowButton = createIconButton(R.drawable.ic_shadow));
		row.addView(glowButton = createIconButton(R.drawable.ic_glow));
		noShadowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getStyle().setShadowStyle(ShadowStyle.NONE);
				updateButtonStates();
				refreshPreview();
			}
		});
		shadowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getStyle().setShadowStyle(ShadowStyle.SHADOW);
				updateButtonStates();
				refreshPreview();
			}
		});
		glowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getStyle().setShadowStyle(ShadowStyle.GLOW);
				updateButtonStates();
				refreshPreview();
			}
		});
		layout.addView(row);
	}

	private void updateSaturationBitmap()
	{
		// Both sizes must be positive; before layout the view is 0 by 0 and the layout change
		// listener redraws it later.
		if (saturationView.getWidth() > 0 && saturationView.getHeight() > 0)
		{
			Bitmap bitmap = drawSaturationPicker(saturationView.getWidth(), saturationView.getHeight());
			saturationView.setImageBitmap(bitmap);
		}
	}
	
	private void updateHueBitmap()
	{
		// Only the width is checked because the bar height is a fixed 36 dp.
		if (hueView.getWidth() > 0)
		{
			Bitmap bitmap = drawHueBar(hueView.getWidth());
			hueView.setImageBitmap(bitmap);
		}
	}
	
	private Bitmap drawSaturationPicker(int fullWidth, int fullHeight)
	{
		// The 101 by 101 source is allocated once and refilled for the current hue on every call.
		if (saturationImage == null)
			saturationImage = Bitmap.createBitmap(101, 101, Bitmap.Config.ARGB_8888);
		
		float[] hsv = getHsvComponents();
		int padding = dpToPx(8);
		int[] pixels = new int[10201];
		int pos = 0;
		float[] hsvs = new float[3];
		
		// Rows run from value 1 at the top to 0 at the bottom, columns from saturation 0 at the
		// left to 1 at the right; 10201 is 101 times 101 pixels.
		for (int y = 100; y >= 0; --y)
		{
			for (int x = 0; x <= 100; ++x)
			{
				hsvs[0] = hue;
				hsvs[1] = x / 100.0f;
				hsvs[2] = y / 100.0f;
				pixels[pos++] = Color.HSVToColor(hsvs);
			}
		}
		saturationImage.setPixels(pixels, 0, 101, 0, 0, 101, 101);
		// The stretched picker is recreated only when the view size changes; otherwise it is
		// cleared and redrawn in place.
		if (saturationPickerImage != null && (saturationPickerImage.getWidth() != fullWidth || saturationPickerImage.getHeight() != fullHeight))
		{
			saturationPickerImage.recycle();
			saturationPickerImage = null;
		}
		if (saturationPickerImage == null)
			saturationPickerImage = Bitmap.createBitmap(fullWidth, fullHeight, Bitmap.Config.ARGB_8888);
		// Create canvas to draw on the bitmap
		Canvas canvas = new Canvas(saturationPickerImage);
		// Clear any existing content
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		// Create rectangle to stretch the saturation picker
		Rect scaledRect = new Rect(padding, padding, fullWidth - padding, fullHeight - padding);
		// Copy saturation gradient onto image
		canvas.drawBitmap(saturationImage, null, scaledRect, null);

		// The handle position inverts colorFromSaturationPoint: with 20 px padding on a 220 px
		// wide view, saturation 0.5 gives x = 0.5 * 180 + 20 = 110.
		int x = (int)(hsv[1] * (fullWidth - (2 * padding)) + padding);
		int y = (int)((1 - hsv[2]) * (fullHeight - (2 * padding)) + padding);

	    int handleRadius = dpToPx(6);

	    Paint handlePaint = new Paint();
	    handlePaint.setStyle(Paint.Style.FILL);
	    handlePaint.setColor(getTextColor());
	    canvas.drawCircle(x, y, handleRadius, handlePaint);
	    // stroke
	    int outlineColor;
		// A light, weakly saturated color gets a black outline so the handle stays visible in the
		// pale upper-left corner; all other colors get white.
		if (hsv[1] < 0.4 && hsv[2] > 0.6)
	    	outlineColor = Color.BLACK;
	    else
	    	outlineColor = Color.WHITE;
	    handlePaint.setStyle(Paint.Style.STROKE);
	    handlePaint.setColor(outlineColor);
	    handlePaint.setStrokeWidth(dpToPx(3));
	    canvas.drawCircle(x, y, handleRadius, handlePaint);
		
		return saturationPickerImage;
	}
	
	private Bitmap drawHueBar(int fullWidth)
	{
		// The bar is 36 dp tall; the strip is inset by a 6 dp gap top and bottom and by getPadding
		// at the sides, the same padding hueFromPosition subtracts.
		int fullHeight = dpToPx(36);
		
		if (hueStripImage == null)
			hueStripImage = createHueStrip();
		int gap = dpToPx(6);

		int padding = getPadding();

		// Allocated once with the first width it is asked for.
		if (huePickerImage == null)
			huePickerImage = Bitmap.createBitmap(fullWidth, fullHeight, Bitmap.Config.ARGB_8888);
		// Create canvas to draw on the bitmap
		Canvas canvas = new Canvas(huePickerImage);
		// Clear any existing content
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		// Create rectangle to stretch the hue strip
		Rect scaledRect = new Rect(padding, gap, fullWidth - padding, fullHeight - gap);
		// Copy hue strip onto image
		canvas.drawBitmap(hueStripImage, null, scaledRect, null);

		int graphicWidth = fullWidth - (padding * 2);

		// calculate x position of the handle
		float graphicHue = hue / 360f;
        // start on left side of area we use for the hue picker
		int x = (int) ((graphicHue * graphicWidth) + padding);

	    // The handle is a 12 dp wide rounded rectangle centered on x, inset 3 dp from top and
	    // bottom, filled with the pure hue and then stroked in the default text color.
	    RectF r = new RectF(
				x - dpToPx(6),
				dpToPx(3),
				x + dpToPx(6),
				fullHeight - dpToPx(3));

	    Paint p = new Paint();
	    float[] hsv = new float[] {hue, 1, 1};
	    int hueColor = Color.HSVToColor(hsv);
	    p.setStyle(Paint.Style.FILL);
		p.setColor(hueColor);
		// draw handle with current hue
		canvas.drawRoundRect(r, dpToPx(3), dpToPx(3), p);
		// stroke
		p.setStyle(Paint.Style.STROKE);
		p.setColor(getDefaultTextColor());
		p.setStrokeWidth(ImageUtils.toPixels(getContext(), 2.5f));
		canvas.drawRoundRect(r, dpToPx(3), dpToPx(3), p);

		return huePickerImage;
	}
	
	private int getPadding()
	{
		return dpToPx(16);
	}
	
	private int colorFromSaturationPoint(int x, int y)
	{
		int padding = dpToPx(8);
		float width = saturationView.getWidth();
		float doublePadding = padding * 2.0f;
		// Saturation is the horizontal position inside the 8 dp padding, clamped to 0 to 1: with
		// 20 px padding on a 220 px wide view, x = 110 gives (110 - 20) / 180 = 0.5. It is also
		// stored in the field for getHsvComponents.
		saturation = Math.min(1.0f, Math.max(0.0f, (x - padding) / (width - doublePadding)));
		// Value runs the other way: the top edge of the padded area gives 1 and the bottom edge
		// gives 0.
		float value = Math.max(0.0f, Math.min(1.0f, 1.0f - (y - padding) / (saturationView.getHeight() - doublePadding)));
		return Color.HSVToColor(new float[] {hue, saturation, value});
	}
	
	private int hueFromPosition(int x)
	{
		int width = hueView.getWidth() - getPadding() * 2;
		// Inverse of the handle position in drawHueBar, clamped to 0 to 360 with integer math:
		// with 40 px padding on a 400 px view, x = 200 gives (200 - 40) * 360 / 320 = 180.
		return Math.max(0, Math.min((x - getPadding()) * 360 / width, 360));
	}
	
	private int percentToPixels(float percent)
	{
		// Style percentages are relative to the preview bitmap, x to its width and y to its
		// height; the conversions to pixels truncate.
		return (int) (percent * previewBitmap.getWidth() / 100f);
	}
	
	public float pixelsToPercentX(int pixels)
	{
		return (float)((double)pixels * 100 / previewBitmap.getWidth());
	}
	
	public int percentToPixelsY(float percent)
	{
		return (int) (percent * previewBitmap.getHeight() / 100f);
	}
	
	public float pixelsToPercentY(int pixels)
	{
		return (float)((double) pixels * 100 / previewBitmap.getHeight());
	}
	
	private int toIntValue(int percent, float min, float max)
	{
		// Truncates toward zero: progress 58 on -20 to 100 interpolates to 49.6 and becomes 49.
		return (int)interpolate(percent, min, max);
	}
	
	private float interpolate(int percent, float min, float max)
	{
		// Linear map of 0 to 100 progress onto min to max, the inverse of setSliderFromValue;
		// progress 50 on 20 to 100 gives 60.
		return (min + (percent * (max - min) / 100f));
	}
	
	private boolean isSdkAtLeast21()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
	
	private void addToGallery(String path)
	{
		FileUtils.addToGallery(getBaseActivity(), path);
	}
	
	@NonNull
	private LinearLayout createTabContainer()
	{
		return createPaddedColumn(10);
	}
	
	@NonNull
	private LinearLayout createPaddedColumn(int padding)
	{
		LinearLayout layout;
		layout = new LinearLayout(getActivity());
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layout.setPadding(0, dpToPx(padding), 0, 0);
		layout.setOrientation(LinearLayout.VERTICAL);
		return layout;
	}
	
	private void editTextOnImage()
	{
		// Editing is offered only when a book exists and its feature flag allows it; the listener
		// receives the book, section and both texts.
		if (book != null && book.getFeatures().isEnabled("bc-allow-text-on-image-edit-text"))
		{
			selectionListener.onTextSelected(book, section, text, refText);
		}
	}
	
	/**
	 * Moves the text when the preview is dragged and edits it on double tap.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			// must be consumed to get the following gestures
			return true;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			// Drags are ignored while a pinch is running and before the first preview exists,
			// since the conversions below use its size.
			if (!scaling)
			{
				if (previewBitmap != null)
				{
					TextStyle style = getStyle();

					int pageX = percentToPixels(style.getX());
					// Scroll distances are in view pixels and ratio turns them into bitmap pixels.
					// distanceX is the previous minus the current position, so moving the finger
					// right increases pageX: with a 1080 px bitmap in a 360 px view, a 10 px drag
					// moves the text 30 px.
					float ratio = ((float)previewBitmap.getWidth()) / previewView.getWidth();
					pageX = Math.max(pageX - (int)(distanceX * ratio), percentToPixels(3.0f));
					float percentX = pixelsToPercentX(pageX);
					// The left edge stays at least 3 percent in and the box's right edge at most 3
					// percent from the right: with box width 60 the largest x is 37.
					float pctMaxX = 100 - style.getBoxWidth() - 3.0f;
					style.setX(Math.min(percentX, pctMaxX));
					
					int pageY = percentToPixelsY(style.getY());
					pageY = Math.max(pageY - (int)(distanceY * ratio), percentToPixelsY(3.0f));
					// The top stays at least 3 percent down; the bottom is at most the image
					// height minus the last drawn text height minus 3 percent, floored at 0 for
					// text taller than the image.
					pageY = Math.min(pageY, Math.max(0, previewBitmap.getHeight() - textHeight - percentToPixelsY(3.0f)));
					style.setY(UnitType.PERCENT, pixelsToPercentY(pageY));
					// Position becomes NONE, replacing the CENTER set by the first render.
					style.setPosition(TextPosition.NONE);
					refreshPreview();
				}
			}
			
			return true;
		}
		
		@Override
		public boolean onDoubleTapEvent(@NonNull final MotionEvent e)
		{
			return true;
		}
		
		@Override
		public boolean onDoubleTap(@NonNull final MotionEvent e)
		{
			editTextOnImage();
			return true;
		}
	}
	
	@Override
	protected void onAudioRequest(ExportRequest request, boolean showMenu, ResultCallback callback)
	{
		// if audio exists in cache use it
		AudioFormat format = getAudioFormat(request.getAudioFile());
		// Cached audio is looked up by file name, format and audio file id; when found, conversion
		// starts at once using the output type saved by saveImage.
		String destFile = getMediaConverter().findCachedAudio(request.getFilename(),
				format, request.getAudioFile().getId());
		if (StringUtils.isNotEmpty(destFile))
		{
			showProgressDialog(outputType);
			// The audio part is taken from the section item at the reference's item id.
			extractAudio(section.getItem(reference.getItemId()).getAudioPart(), destFile, outputType);
		}
		else
		{
			// Without a cached file the base class handles the request, with the same callback.
			processAudioRequest(request, true, callback);
		}
	}
	
	private void showProgressDialog(int outputType)
	{
		// Output type 2 gets the share title and any other value the save title; the dialog is
		// indeterminate with only a Cancel button.
		String title = (outputType == 2)? getLocalizedString("Share_Video") : getLocalizedString("Text_On_Image_Save_Video");
		String message = getLocalizedString("Video_Creating_Video");
		DialogConfig dlg = new DialogConfig(title, message);
		dlg.setProgressMode(ProgressMode.INDETERMINATE);
		dlg.setButtons(EnumSet.of(DialogButton.CANCEL));
		dlg.setListener(new DialogListener()
		{
			@Override
			public void onButtonClicked(DialogHandle dialog, DialogButton result)
			{
				if (result == DialogButton.CANCEL)
				{
					// Cancel closes the progress dialog and navigates back out of the editor.
					finishEditing();
				}
			}
			
			@Override
			public void onItemChecked(DialogHandle dialog, int which, boolean isChecked)
			{
			}
		});
		showProgress(dlg);
	}
	
	private void extractAudio(AudioPart part, String destFile, int outputType)
	{
		// Conversion always writes output.m4a in the temp folder, replacing any earlier output.
		final String outputPath = FileUtils.combine(getTempFolder(), "output.m4a");
		
		MediaConverter.DownloadCallback callback = new MediaConverter.DownloadCallback()
		{
			@Override
			public void onSuccess(String destFile)
			{
				// On success the converted audio is combined with the rendered image into a video;
				// on failure only the progress dialog is closed.
				saveMedia(outputPath, outputType);
			}
			
			@Override
			public void onProgress(String message, int progress)
			{
			}
			
			@Override
			public void onFailure(String errorMessage)
			{
				dismissProgress();
			}
		};
		// Content URIs are first copied to the cache so the converter receives a file path.
		if (destFile.startsWith("content://"))
		{
			Uri source = Uri.parse(destFile);
			
			getStorage().prepareImport();
			destFile = getStorage().copyToCache(source);
		}
		getMediaConverter().convertAudio(reference, part, destFile, outputPath, callback, false);
	}
	
	private void finishEditing()
	{
		dismissProgress();
		getBaseActivity().getNavigator().goBack();
	}
	
	private void saveMedia(final String audioPath, final int outputType)
	{
		String imagePath = FileUtils.combine(getTempFolder(), "image.jpg");
		// The current preview is written to image.jpg in the temp folder; if writing fails no
		// video is created.
		boolean ok = writeBitmapFile(imagePath);
		if (ok)
		{
			String path = getOutputPath(reference, "mp4");
			// The output folder is created before the converter writes the mp4 into it.
			FileHelper.createFolder(FileHelper.getFolder(path));
			MediaConverter.DownloadCallback callback = new MediaConverter.DownloadCallback()
			{
				@Override
				public void onSuccess(String destFile)
				{
					dismissProgress();
					Uri destUri;
					// With document storage the finished video is copied into the library folder
					// under the output name and the local file deleted; otherwise it stays in
					// place, is added to the gallery and gets a file URI.
					if (getStorage().usesDocumentStorage())
					{
						// StorageAccess Framework location
						String newName = getOutputName(reference) + ".mp4";
						String folderPath = FileUtils.combine(getStorage().getFolderUri(newName), getLibrary().getFolderName());
						destUri = getStorage().copyToFolder(path, folderPath, newName);
						FileHelper.delete(path);
					}
					else
					{
						// regular folder
						addToGallery(path);
						destUri = getStorage().getUriForFile(new File(path));
					}
					// Type 2 shares the video with the share text for the reference; other types
					// report the video path, its URI and the image path to the media host.
					if (outputType == 2)
					{
						ShareHelper helper = new ShareHelper(getActivity(), getShareSettings());
						logShare("image-video", reference);
						String text = getShareTextNow();
						helper.shareVideo(getLocalizedString("Share_Video"), destUri, text);
					}
					else
						getMediaHostInstance().onVideoSaved(path, destUri, imagePath);
				}
				
				@Override
				public void onProgress(String message, int progress)
				{
					Log.d("Video", message + " " + progress);
				}
				
				@Override
				public void onFailure(String errorMessage)
				{
					dismissProgress();
				}
			};
			getMediaConverter().createVideo(imagePath, audioPath, path, callback);
		}
	}
	
	private void loadFont()
	{
		// load the font for the path we selected
		String relativePath = getStyle().getFont();
		fontFace = getFontManager().getFont(getContext(), getLibrary(), relativePath);
	}
	
	private void loadTextStyle()
	{
		String value;
		
		// A new style starts from TextStyle defaults; only bold, italic and color are taken from
		// the text-on-image style properties, each only when present.
		textStyle = new TextStyle();
		// get font weight
		value = getConfig().getStyleProperty("ui.text-on-image", "font-weight");
		if (StringUtils.isNotEmpty(value))
		{
			// Only the exact value bold turns bold on; any other value leaves the default.
			if (value.equals("bold"))
				textStyle.setBold(true);
		}
		// get font style
		value = getConfig().getStyleProperty("ui.text-on-image", "font-style");
		if (StringUtils.isNotEmpty(value))
		{
			if (value.equals("italic"))
				textStyle.setItalic(true);
		}
		// get font color
		value = getConfig().getStyleColor("ui.text-on-image", "color");
		if (StringUtils.isNotEmpty(value))
		{
			int color = ImageUtils.parseColor(value, Color.WHITE);
			textStyle.setColor(color);
		}
	}
	
	private void applyTextFont()
	{
		String fontPath;
		if (section != null && book != null)
			fontPath = book.getFontPath(section);
		else
			fontPath = null;
		// fall back to the default font
		String font = StringUtils.isEmpty(fontPath) ? getLibrary().getConfig().getFonts().getDefault().getPath() : fontPath;
		getStyle().setFont(font);
		loadFont();
	}

	private void layoutPreviewHeight()
	{
		int viewHeight = getHeight();
		int screenHeight = getScreenHeight();
		int spaceHeight = getHostActivity().getToolbarHeight();
		// Room for the preview is the screen minus toolbar, tabs and 220 dp; if that is at least
		// the fragment's height the preview just wraps its content. At a density where 220 dp is
		// 660 px, a 2000 px screen with 150 px toolbar and 150 px tabs leaves 1040 px.
		int maxHeight = screenHeight - spaceHeight - getHostActivity().getTabsHeight() - dpToPx(220);
		if (maxHeight >= viewHeight)
			maxHeight = LayoutParams.WRAP_CONTENT;
		LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, maxHeight );
		previewView.setLayoutParams(imageLayout);
	}
	
	private void syncBoxWidthSlider()
	{ 
		if (boxWidthSlider != null)
			setSliderFromValue(boxWidthSlider, getStyle().getBoxWidth(), 20, 100);
	}
	
	private void refreshPreview()
	{
		// A render already in progress, including a pending blur, makes this call return without
		// queuing anything.
		if (rendering)
			return;

		rendering = true;
			
		TextStyle style = getStyle();
		if (baseImage == null)
		{
			// The background is loaded only when baseImage is null, at start or after
			// recycleBitmaps: assets through the app context, storage paths by decoding the file.
			switch (style.getBackgroundSource())
			{
			case ASSETS:
				// getBackgroundImagePath may pick and store a random asset when the style has no
				// background yet.
				baseImage = ImageUtils.loadAssetBitmap(getAppContext(), getBackgroundImagePath());
				break;
			case STORAGE:
				baseImage = BitmapFactory.decodeFile(getBackgroundImagePath());
				break;
			default:
				break;
			}
			
			// A missing or undecodable image falls back to a black 1080 by 1080 square so text can
			// still be placed.
			if (baseImage == null)
			{
				// create a blank image to draw text on
				baseImage = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(baseImage);
				canvas.drawColor(Color.BLACK);
			}
			// A new background invalidates the cached blur and color work.
			lastStyle = null;
		}
		
		if (baseImage != null)
		{
			// see if blurring is required
			if (style.getBlur() > 0 && (lastStyle == null || style.getBlur() != lastStyle.getBlur()))
			{
				int radius = baseImage.getWidth() * style.getBlur() / 100;
				// The request runs asynchronously; rendering stays set until the listener calls
				// renderPreview, so further refreshPreview calls return early until then.
				Glide.with(getBaseActivity()).asBitmap()
						.load(baseImage)
						.transform(new BlurTransformation(radius))
						.listener(new RequestListener<Bitmap>()
						{
							@Override
							public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource)
							{
								// use newly blurred image for display
								blurredImage = resource;
								renderPreview(blurredImage);
								return false;
							}
							
							@Override
							public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource)
							{
								// leave background as is
								renderPreview(baseImage);
								return false;
							}
						}).submit();
			}
			else
			{
				// use previous blurred image; otherwise, show base image
				renderPreview(style.getBlur() > 0 ? blurredImage : baseImage);
			}
		}
	}
	
	private boolean writeBitmapFile(String path)
	{
		// The saved image is previewBitmap as last rendered, so it matches what the preview shows.
		return ImageUtils.saveJpeg(previewBitmap, path, 90);
	}
	
	public void shareImage(int outputType)
	{
		// The permission code depends on the output type; the action goes ahead only when
		// isAllowed passes and checkGranted then confirms it.
		int permission = 204;
		if (outputType == 2)
			permission = 205;
		PermissionChecker checker = getPermissionChecker();
		boolean ok = checker.isAllowed(permission);
		if (ok)
			ok = checker.checkGranted(permission);
		if (ok)
		{
			String path = getOutputPath(reference, "jpg");
			
			Uri shareUri;
			
			// With document storage the preview is saved through buildImageUri and path is reduced
			// to the file name passed to the media host; otherwise the image is written to the
			// output path, added to the gallery and given a file URI.
			if (getStorage().usesDocumentStorage())
			{
				String newName = getOutputName(reference) + ".jpg";
				path = newName;
				shareUri = buildImageUri(newName);
			}
			else
			{
				FileHelper.createFolder(FileHelper.getFolder(path));
				if (writeBitmapFile(path))
				{
					shareUri = getStorage().getUriForFile(new File(path));
					addToGallery(path);
				}
				else
					shareUri = null;
			}
			// A failed write leaves shareUri null, and then nothing is shared or reported.
			if (shareUri != null)
			{
				if (outputType == 2)
				{
					ShareHelper helper = new ShareHelper(getActivity(), getShareSettings());
					logShare("image", reference);
					String text = getShareTextNow();
					helper.shareImage(getLocalizedString("Share_Image"), shareUri, text);
				}
				else
				{
					// The media host gets the saved URI only for document storage; for file
					// storage it gets null and the path alone.
					Uri oldUri;
					if (getStorage().usesDocumentStorage())
						oldUri = shareUri;
					else
						oldUri = null;
					getMediaHostInstance().onImageSaved(path, oldUri);
				}
			}
		}
	}
	
	public void saveImage(final int outputType)
	{
		int permission = 209;
		if (outputType == 2)
			permission = 206;
		PermissionChecker checker = getPermissionChecker();
		boolean ok = checker.isAllowed(permission);
		// Stored before the permission check so onAudioRequest can use it later.
		this.outputType = outputType;
		if (ok)
			ok = checker.checkGranted(permission);
		if (ok)
		{
			showProgressDialog(outputType);
			// Audio part of the referenced item, or null when there is no section.
			final AudioPart audio = (section != null) ? section.getItem(reference.getItemId()).getAudioPart() : null;
			requestAudio(audio, new MediaSaveCallback()
			{
				@Override
				public void onDownloadRequired(AudioRequest request)
				{
					// The progress dialog is closed while the download runs, possibly behind a
					// confirmation, and shown again when the download completes, which then
					// continues as if the audio had been available.
					dismissProgress();
					request.setStatusCallback(new ExportStatusCallback()
					{
						@Override
						public void onComplete()
						{
							showProgressDialog(outputType);
							onAvailable(request);
						}
					});
					downloadAudio(request);
				}
				
				@Override
				public void onMissing(AudioRequest request)
				{
					// Missing audio is handled the same way as audio that needs downloading.
					onDownloadRequired(request);
				}
				
				@Override
				public void onError(AudioRequest request)
				{
					dismissProgress();
					String text = request.getTarget().getMessage();
					showError(text);
				}

				@Override
				public void onAvailable(AudioRequest request)
				{
					OutputTarget target = request.getTarget();
					String audioPath = target.getPath();
					// Available audio goes straight to conversion and then to video creation.
					extractAudio(audio, audioPath, outputType);
				}
			});
		}
	}
	
	private void applySliderChange(View slider, int progress)
	{
		TextStyle style = getStyle();
		// Sliders are matched by identity; one that was not created stays null and never matches.
		// Each branch uses the same range as syncSliders.
		if (slider == textSizeSlider)
		{
			float size = interpolate(progress, getSliderMin(), getSliderMax());
			style.setTextSize(UnitType.PERCENT, size);
		}
		else if (slider == spacingSlider)
			style.setLetterSpacing(interpolate(progress, 0, 0.2f));
		else if (slider == boxWidthSlider)
			setBoxWidth(interpolate(progress, 20, 100));
		else if (slider == opacitySlider)
			style.setOpacity(UnitType.PERCENT, toIntValue(progress, -20, 100));
		else if (slider == outlineSlider)
			style.setOutline(toIntValue(progress, 50, 100));
		else if (slider == brightnessSlider)
			style.setBrightness(toIntValue(progress, -100, 100));
		else if (slider == saturationSlider)
			style.setSaturation(toIntValue(progress, -80, 80));
		else if (slider == contrastSlider)
			style.setContrast(toIntValue(progress, -100, 100));
		else if (slider == blurSlider)
			style.setBlur(toIntValue(progress, 0, 10));
		else if (slider == alphaSlider)
			style.setShadowAlpha(interpolate(progress, 0, 0.2f));
		else if (slider == refSizeSlider)
			style.setRefSize(toIntValue(progress, 40, 100));
	}
	
	private void setBoxWidth(float width)
	{
		TextStyle style = getStyle();
		float ext;
		// The requested width is capped so the box ends inside the image and never exceeds 97
		// percent: for x = 30, a request of 80 becomes min(80, 70, 97) = 70.
		float newSize = style.getBoxWidth();
		// ensure size is not over max
		width = Math.min(width, Math.min(100 - style.getX(), 97.0f));
		// determine how much size is changing (this will be negative when zooming out)
		width -= newSize;
		// change the box width
		newSize += width;
		// By here width holds the change, 10 when going from 60 to 70. Left alignment keeps x and
		// returns; right moves x left by the full change, 30 to 20; center by half, 30 to 25, so
		// the box grows evenly on both sides.
		style.setBoxWidth(newSize);
		switch (style.getAlignment())
		{
		case RIGHT:
			// if aligned right, keep right margin same; move x position
			ext = width;
			// From here on, width holds the current x and ext holds the shift to subtract from
			// it.
			width = style.getX();
			break;
		case CENTER:
			// if aligned center, keep both sides same; move x position and adjust for 1/2 the change in extent
			ext = width / 2;
			width = style.getX();
			break;
		default:
			return;
		}
		// x never goes below 0.
		float value = Math.max(width - ext, 0f);
		style.setX(value);
	}
	
	private void downloadAudio(final AudioRequest request)
	{
		// Runs only while the fragment is active; without a network connection the user gets a
		// message and no download starts.
		if (isActive())
		{
			Context context = requireContext();
			if (NetworkUtils.isConnected(context))
	        {
		        // With background audio download allowed the download starts at once; otherwise
		        // the user is asked first.
		        if (isAudioDownloadAllowed())
		        {
			        // background audio download allowed
			        downloadAudioNow(request);
		        }
		        else 
		        {
					confirmAudioDownload(request);
		        }
	        }
			else
			{
				showMessage(getLocalizedString("Audio_Download_Connect"));
			}
		}
	}
	
	private String getBackgroundImagePath()
	{
		if (!getStyle().hasBackground())
		{
			// choose a random background image
			AssetList backgrounds = getBackgroundEntries();
			// The random pick is stored in the style, so later calls return the same background
			// until it changes; with no assets the style's own path is returned.
			if (!backgrounds.isEmpty())
			{
				Random rnd = new Random();
				int pos = rnd.nextInt(backgrounds.size());
				getStyle().setBackground(ImageSource.ASSETS, backgrounds.get(pos).getPath());
			}
		}
		return getStyle().getBackgroundPath();
	}
	
	public void onActionSelected(int action)
	{
		// Maps four action codes to share or save with output type 2 or 1; other codes are
		// ignored.
		switch (action)
		{
		case 200:
			shareImageAlt();
			break;
		case 201:
			saveImageAlt();
			break;
		case 202:
			shareImageDefault();
			break;
		case 203:
			saveImageDefault();
			break;
		default:
			break;
		}
	}
	
	public void shareImageDefault()
	{
		// With type 1, shareImage saves the image and reports it to the media host rather than
		// opening the share helper.
		shareImage(1);
	}
	
	public void shareImageAlt()
	{
		// With type 2, shareImage hands the image to the share helper.
		shareImage(2);
	}
	
	public void saveImageDefault()
	{
		// With type 1, the video is created and reported to the media host.
		saveImage(1);
	}
	
	public void saveImageAlt()
	{
		// With type 2, the created video is shared.
		saveImage(2);
	}
	
	private void confirmAudioDownload(final AudioRequest request)
	{
		String title = getLocalizedString("Audio_Download_Title");
		String message = getLocalizedString("Audio_Download_Confirm");
		EnumSet<DialogButton> buttons = EnumSet.of(DialogButton.YES, DialogButton.NO);
		DialogListener listener = new DialogListener()
		{
			@Override
			public void onButtonClicked(DialogHandle dialog, DialogButton result)
			{
				// Yes starts the download; any other answer dismisses progress.
				if (result == DialogButton.YES)
				{
					downloadAudioNow(request);
				}
				else
				{
					dismissProgress();
				}
			}
			
			@Override
			public void onItemChecked(DialogHandle dialog, int which, boolean isChecked)
			{
			}
		};
		DialogConfig dlg = new DialogConfig(title, message);
		dlg.setButtons(buttons);
		dlg.setListener(listener);
		showDialog(dlg);
	}
	
	private void downloadAudioNow(final AudioRequest request)
	{
		AudioSource source = getAudioSource();
		// The part is looked up for the section with the current audio source; if none is found
		// nothing starts.
		AudioPart part = findAudioPart(section, source);
		// The export request carries the book, section, the part's file name and its source id.
		if (part != null)
		{
			// The request is passed on as the result callback.
			startAudioRequest(new ExportRequest(book, section, part.getFilename(), part.getSourceId()), true, request);
		}
	}
}
