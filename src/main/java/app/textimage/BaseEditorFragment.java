/*
 * Gathers what editor fragments build on: accessors that reach the library and its configuration
 * through the host activity, builders for button and progress dialogs, output file naming, and
 * audio lookup and download. Most accessors go through requireContext, requireActivity or the cast
 * in getBaseActivity, so the fragment must be attached to a TextImageActivity. initialize must run
 * before getAudioManager, requestAudio or processAudioRequest are used, because it creates the
 * audio manager they read. Subclasses supply downloadFile, which processAudioRequest calls with
 * the path built by getDownloadPath.
 */
package app.textimage;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;

import audio.AudioManager;
import audio.ExportRequest;
import callbacks.ResultCallback;
import common.ExportSource;
import common.FileHelper;
import config.AudioFormat;
import config.Config;
import config.DialogButton;
import config.ProgressMode;
import config.ShareSettings;
import config.StyleProperties;
import dialogs.DialogConfig;
import dialogs.DialogListener;
import download.AudioRequest;
import download.AudioState;
import model.AudioPart;
import model.AudioSource;
import model.BookItem;
import model.BookSection;
import model.Library;
import model.ReferenceKey;
import platform.PermissionChecker;
import platform.Storage;
import styles.FontManager;
import styles.TextRenderer;
import utils.FileUtils;
import utils.MediaConverter;
import widgets.MediaSaveCallback;

/**
 * The base of the editor screens: what they share of the library, the host activity, storage,
 * dialogs and the audio of the items.
 */
public abstract class BaseEditorFragment extends Fragment
{
	/**
	 * The renderer and font manager are created once per fragment and shared by all calls.
	 * Storage, permission checker and media converter are built fresh on each call.
	 */
	private final TextRenderer textRenderer = new TextRenderer();
	private final FontManager fontManager = new FontManager();
	private AudioManager audioManager;
	/**
	 * Holds at most one progress dialog, since showProgress dismisses the previous one first. It
	 * is null when none is shown.
	 */
	private AlertDialog progressDialog;
	
	/**
	 * Called by processAudioRequest with the destination path inside the app's cache, per
	 * getDownloadPath.
	 */
	protected abstract void downloadFile(ExportSource request, String toPath, ResultCallback callback);
	
	/**
	 * The share of the screen width the editor takes where it is shown beside other content.
	 */
	public int getWidthPercent()
	{
		// 100 means full width. Subclasses override this to take a smaller share.
		return 100;
	}
	
	protected TextImageActivity getBaseActivity()
	{
		// The cast throws ClassCastException under any other activity. getActivity gives null
		// while the fragment is detached.
		return (TextImageActivity) getActivity();
	}
	
	protected TextImageActivity getHostActivity()
	{
		return getBaseActivity();
	}
	
	protected Library getLibrary()
	{
		return getBaseActivity().getLibrary();
	}
	
	protected Config getConfig()
	{
		return getLibrary().getConfig();
	}
	
	protected StyleProperties getStyleProperties()
	{
		return getConfig().getStyleProperties();
	}
	
	protected ShareSettings getShareSettings()
	{
		return getConfig().getShareSettings();
	}
	
	protected Context getAppContext()
	{
		// The application context, which outlives the activity, for helpers that are not tied to
		// the screen.
		return requireContext().getApplicationContext();
	}
	
	protected Context getActivityContext()
	{
		return requireActivity();
	}
	
	protected TextRenderer getTextRenderer()
	{
		return textRenderer;
	}
	
	protected FontManager getFontManager()
	{
		return fontManager;
	}
	
	protected Storage getStorage()
	{
		return new Storage(requireContext());
	}
	
	protected PermissionChecker getPermissionChecker()
	{
		return new PermissionChecker(requireActivity());
	}
	
	protected MediaConverter getMediaConverter()
	{
		return new MediaConverter(getAppContext());
	}
	
	/**
	 * Sets up what the editor's audio requests use: the state of the downloaded audio files.
	 */
	protected void initialize()
	{
		// Downloaded audio is tracked under the "audio" folder of the app cache. Calling this
		// again replaces the manager and its state.
		audioManager = new AudioManager(new AudioState(new File(getAppContext().getCacheDir(), "audio")));
	}
	
	protected AudioManager getAudioManager()
	{
		return audioManager;
	}
	
	protected boolean isActive()
	{
		// True only while attached and not being detached or removed. Check it before touching
		// views or dialogs after asynchronous work.
		return isAdded() && !isDetached() && !isRemoving();
	}
	
	protected int dpToPx(int dp)
	{
		// Scales by screen density and rounds to the nearest pixel. For example, 24 dp at density
		// 2.75 gives 66.
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}
	
	protected int getScreenHeight()
	{
		return getResources().getDisplayMetrics().heightPixels;
	}
	
	/**
	 * The editor's own height, 0 until it is laid out.
	 */
	protected int getHeight()
	{
		View view = getView();
		return (view != null) ? view.getHeight() : 0;
	}
	
	/**
	 * The string resource named key, or the key itself when there is none.
	 */
	protected String getLocalizedString(String key)
	{
		// getIdentifier returns 0 when no string resource has that name, so a missing key comes
		// back unchanged instead of failing.
		int id = getResources().getIdentifier(key, "string", requireContext().getPackageName());
		return (id != 0) ? getString(id) : key;
	}
	
	protected String getTempFolder()
	{
		// The cache's temp folder is created on each call when it does not exist yet.
		File folder = new File(getAppContext().getCacheDir(), "temp");
		FileHelper.createFolder(folder.getPath());
		return folder.getPath();
	}
	
	/**
	 * The file name for a reference, such as "JHN-3-16" for "JHN.3.16".
	 */
	protected String getOutputName(ReferenceKey reference)
	{
		return reference.toKeyString().replace('.', '-');
	}
	
	/**
	 * The file in the library's folder of the app's pictures folder.
	 */
	protected String getOutputPath(ReferenceKey reference, String extension)
	{
		// The path is pictures folder, then library folder name, then the file name. For example,
		// reference "JHN.3.16" with extension "png" ends in JHN-3-16.png.
		String folder = FileUtils.combine(getStorage().getPicturesFolder(), getLibrary().getFolderName());
		return FileUtils.combine(folder, getOutputName(reference) + "." + extension);
	}
	
	protected void logShare(String type, ReferenceKey reference)
	{
		Log.i("Share", type + " " + reference.toKeyString());
	}
	
	protected void showMessage(String message)
	{
		Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
	}
	
	protected void showError(String message)
	{
		showMessage(message);
	}
	
	/**
	 * Shows the dialog with its buttons; each button dismisses it and is passed to the listener.
	 */
	protected void showDialog(DialogConfig config)
	{
		createDialog(config, null).show();
	}
	
	protected void showProgress(DialogConfig config)
	{
		// Only one progress dialog is kept, so any earlier one is closed first.
		dismissProgress();
		ProgressBar bar = new ProgressBar(requireContext(), null, android.R.attr.progressBarStyleHorizontal);
		// A null mode leaves the bar determinate.
		bar.setIndeterminate(config.getProgressMode() == ProgressMode.INDETERMINATE);
		LinearLayout layout = new LinearLayout(requireContext());
		layout.setPadding(dpToPx(24), dpToPx(8), dpToPx(24), 0);
		layout.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Not cancellable, so it stays until dismissProgress is called.
		progressDialog = createDialog(config, layout).setCancelable(false).show();
	}
	
	protected void dismissProgress()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	private AlertDialog.Builder createDialog(DialogConfig config, View view)
	{
		// A null view leaves plain dialogs without a custom view.
		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setTitle(config.getTitle()).setMessage(config.getMessage()).setView(view);
		DialogListener listener = config.getListener();
		for (DialogButton button : config.getButtons())
		{
			// YES becomes the positive button and both NO and CANCEL become negative buttons. The
			// builder keeps one negative button, so if both appear, the one listed last wins.
			int label = (button == DialogButton.YES) ? android.R.string.yes : (button == DialogButton.NO) ? android.R.string.no : android.R.string.cancel;
			// The listener gets the button and a callback that dismisses the dialog. A null
			// listener leaves the click to the dialog's own handling.
			android.content.DialogInterface.OnClickListener click = (dialog, which) ->
			{
				if (listener != null)
					listener.onButtonClicked(dialog::dismiss, button);
			};
			if (button == DialogButton.YES)
				builder.setPositiveButton(label, click);
			else
				builder.setNegativeButton(label, click);
		}
		return builder;
	}
	
	protected boolean isAudioDownloadAllowed()
	{
		// False by default, so downloads stay off until this preference is set.
		return PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("audio-download-allowed", false);
	}
	
	protected AudioSource getAudioSource()
	{
		// Config matches any source to a null id, so this is the first configured audio source, or
		// null when none exist.
		return getConfig().getAudioSource(null);
	}
	
	/**
	 * The first audio part in the section that comes from the source.
	 */
	protected AudioPart findAudioPart(BookSection section, AudioSource source)
	{
		// A null section or source gives null, as does no match. Items are searched in order, then
		// each item's parts in order.
		if (section == null || source == null)
			return null;
		for (BookItem item : section.getItems())
		{
			for (AudioPart part : item.getAudioParts())
			{
				// equals is called on the source's id, so a part with a null source id simply does
				// not match.
				if (source.getId().equals(part.getSourceId()))
					return part;
			}
		}
		return null;
	}
	
	protected AudioFormat getAudioFormat(AudioSource source)
	{
		// The format is upper-cased first, so "mp3" maps to MP3. A name outside the enum makes
		// valueOf throw IllegalArgumentException.
		return AudioFormat.valueOf(source.getFormat().toUpperCase());
	}
	
	protected String getDownloadUrl(ExportSource source)
	{
		return source.getUrl();
	}
	
	protected String getDownloadPath(ExportSource source)
	{
		// Each audio file id gets its own folder from MediaConverter, and the file keeps the
		// request's file name.
		File folder = MediaConverter.getAudioFolder(getAppContext(), source.getAudioFile().getId());
		return new File(folder, source.getFilename()).getPath();
	}
	
	/**
	 * Looks for the part's audio: a downloaded file is available; a part whose source has a
	 * download address must be downloaded; without either the audio is missing.
	 */
	protected void requestAudio(AudioPart part, MediaSaveCallback callback)
	{
		// The request is built before the try so every outcome, including errors, hands the
		// callback the same request.
		AudioRequest request = new AudioRequest(part);
		try
		{
			AudioSource source = (part != null) ? getConfig().getAudioSource(part.getSourceId()) : null;
			String path = (part != null) ? getAudioManager().getAudioState().findAudioFile(request, null) : null;
			// The order is an existing file first, then a download when the source has a non-empty
			// address, else missing. A null part yields neither path nor source, so it ends in
			// onMissing.
			if (path != null)
			{
				// The target's path and availability are set before onAvailable so the callback
				// can read them.
				request.getTarget().setPath(path);
				request.getTarget().setAvailable(true);
				callback.onAvailable(request);
			}
			else if (source != null && !source.getUrl().isEmpty())
				callback.onDownloadRequired(request);
			else
				callback.onMissing(request);
		}
		catch (RuntimeException e)
		{
			request.getTarget().setMessage(e.getMessage());
			callback.onError(request);
		}
	}
	
	protected void startAudioRequest(ExportRequest request, boolean showMenu, ResultCallback callback)
	{
		// startAudioRequest passes to onAudioRequest, which passes to processAudioRequest. A
		// subclass can override either step to intercept the request before the download.
		onAudioRequest(request, showMenu, callback);
	}
	
	protected void onAudioRequest(ExportRequest request, boolean showMenu, ResultCallback callback)
	{
		processAudioRequest(request, showMenu, callback);
	}
	
	/**
	 * Downloads the requested file; the audio state finds no file until the download is done.
	 */
	protected void processAudioRequest(ExportRequest request, boolean showMenu, ResultCallback callback)
	{
		getAudioManager().getAudioState().setActive(false);
		downloadFile(request, getDownloadPath(request), callback);
	}
}
