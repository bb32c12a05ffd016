/*
 * Builds an ACTION_SEND intent carrying a Uri, a MIME type, the given text and the subject from
 * ShareSettings. It grants the receiving app read access to the Uri and starts it through the
 * system chooser under the given title.
 */
package widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import config.ShareSettings;

/**
 * Starts the share chooser for a file.
 */
public class ShareHelper
{
	private final Context context;
	private final ShareSettings settings;
	
	public ShareHelper(Context context, ShareSettings settings)
	{
		this.context = context;
		this.settings = settings;
	}
	
	public void shareImage(String title, Uri uri, String text)
	{
		share(title, uri, "image/jpeg", text);
	}
	
	public void shareVideo(String title, Uri uri, String text)
	{
		share(title, uri, "video/mp4", text);
	}
	
	private void share(String title, Uri uri, String type, String text)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(type);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_SUBJECT, settings.getSubject());
		// Without this flag the chosen app could not read a content Uri that this app's provider
		// serves.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(Intent.createChooser(intent, title));
	}
}
