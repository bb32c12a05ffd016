package app.textimage;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import java.io.InputStream;

import dialogs.DownloadDialog;
import host.MediaHost;
import host.Navigator;
import model.BookProject;
import model.BookSection;
import model.Library;
import model.ReferenceKey;
import platform.Storage;
import res.R;

/**
 * The app's activity: it reads the library from the data file, opens the editor with the
 * reference, text and reference text of its intent (or of the data file) and serves as the
 * editor's host.
 */
public class TextImageActivity extends AppCompatActivity implements SelectionFragment.OnSelectedTextListener, MediaHost, Navigator
{
	private static final int[] ACTIONS = { 200, 201, 202, 203 };
	private static final String[] ACTION_NAMES = { "Share_Image", "Share_Video", "Text_On_Image_Save_Image", "Text_On_Image_Save_Video" };
	private Library library;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			library = Library.load(this);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot read the library", e);
		}
		super.onCreate(savedInstanceState);
		DownloadDialog.setHost(this);
		if (savedInstanceState == null)
		{
			Intent intent = getIntent();
			JSONObject start = library.getStart();
			String reference = intent.hasExtra("reference") ? intent.getStringExtra("reference") : start.optString("reference");
			String text = intent.hasExtra("text") ? intent.getStringExtra("text") : start.optString("text");
			String refText = intent.hasExtra("ref-text") ? intent.getStringExtra("ref-text") : start.optString("ref-text");
			TextImageFragment fragment = TextImageFragment.newInstance(new ReferenceKey(reference), text, refText);
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
		}
	}
	
	public Library getLibrary()
	{
		return library;
	}
	
	private TextImageFragment getEditor()
	{
		return (TextImageFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		for (int i = 0; i < ACTIONS.length; i++)
			menu.add(Menu.NONE, ACTIONS[i], i, getResources().getIdentifier(ACTION_NAMES[i], "string", getPackageName()));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		getEditor().onActionSelected(item.getItemId());
		return true;
	}
	
	/**
	 * The image picker's result (request 2000): the picture is copied into the cache and becomes
	 * the background.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2000 && resultCode == RESULT_OK && data != null && data.getData() != null)
		{
			Storage storage = new Storage(this);
			// Emptying the import folder deletes the current background's file, so a picture
			// that can't be read keeps it.
			try (InputStream in = getContentResolver().openInputStream(data.getData()))
			{
				storage.prepareImport();
			}
			catch (Exception e)
			{
				Log.w("TextImageActivity", "Cannot read " + data.getData(), e);
				return;
			}
			getEditor().onBackgroundSelected(storage.copyToCache(data.getData()));
		}
	}
	
	/**
	 * Lets the user edit the text; OK puts the new text on the image.
	 */
	@Override
	public void onTextSelected(BookProject book, BookSection section, String text, String refText)
	{
		EditText edit = new EditText(this);
		edit.setText(text);
		new AlertDialog.Builder(this).setView(edit)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> getEditor().setTexts(edit.getText().toString(), refText))
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
	
	@Override
	public void onImageSaved(String path, Uri documentUri)
	{
		showSaved(documentUri != null ? documentUri.toString() : path);
	}
	
	@Override
	public void onVideoSaved(String path, Uri uri, String imagePath)
	{
		showSaved(new java.io.File(path).exists() ? path : String.valueOf(uri));
	}
	
	private void showSaved(String location)
	{
		String message = getString(R.string.Saved_To, location);
		Log.i("Saved", message);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	public MediaHost getMediaHost()
	{
		return this;
	}
	
	public Navigator getNavigator()
	{
		return this;
	}
	
	@Override
	public void goBack()
	{
		finish();
	}
	
	public int getToolbarHeight()
	{
		TypedValue value = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true))
			return TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics());
		return 0;
	}
	
	/**
	 * This host shows no tab bar of its own above the editor.
	 */
	public int getTabsHeight()
	{
		return 0;
	}
}
