/*
 * Runs a download on a background thread while a horizontal progress dialog on the registered
 * activity shows its percentage. execute stores the url and path and shows the dialog if an
 * activity is still held. It then starts a thread that calls download, which returns an error text
 * or null. That result is posted to the main-thread handler, which dismisses the dialog, may toast
 * the error and calls onCompleted. With no live activity the download still runs, but with no
 * dialog or toast.
 */
package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import common.ExportSource;

/**
 * The dialog that shows a download's progress, on the activity that the app registers.
 */
public class DownloadDialog
{
	/**
	 * Held weakly, so get() may return null at any time; each use checks for that.
	 */
	private static WeakReference<Activity> host = new WeakReference<>(null);
	
	public static void setHost(Activity activity)
	{
		host = new WeakReference<>(activity);
	}
	
	/**
	 * Downloads a file off the main thread, after checking that the folder has room for the
	 * total size and the minimum free megabytes. onCompleted runs on the main thread whether or
	 * not the download succeeded; a failure is shown unless the download is optional.
	 */
	public abstract static class Task
	{
		private final ExportSource source;
		/**
		 * Bound to the main looper, so progress updates and completion run on the UI thread.
		 */
		private final Handler handler = new Handler(Looper.getMainLooper());
		private String url;
		private String path;
		
		public Task(ExportSource source)
		{
			this.source = source;
		}
		
		public ExportSource getSource()
		{
			return source;
		}
		
		protected String getUrl()
		{
			return url;
		}
		
		protected String getPath()
		{
			return path;
		}
		
		protected abstract long getTotalSize();
		
		protected abstract long getMinimumFree();
		
		protected abstract boolean isOptional();
		
		protected abstract void onCompleted();
		
		public void execute(String url, String path)
		{
			this.url = url;
			this.path = path;
			Activity activity = host.get();
			ProgressBar bar = null;
			AlertDialog dialog = null;
			if (activity != null)
			{
				bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
				bar.setMax(100);
				dialog = new AlertDialog.Builder(activity).setTitle(getUrl()).setView(bar).setCancelable(false).show();
			}
			final ProgressBar progressBar = bar;
			final AlertDialog progressDialog = dialog;
			new Thread(() ->
			{
				String error = download(progressBar);
				handler.post(() ->
				{
					if (progressDialog != null)
						progressDialog.dismiss();
					// host is read again because the activity may have gone while the download
					// ran.
					if (error != null && !isOptional() && host.get() != null)
						Toast.makeText(host.get(), error, Toast.LENGTH_LONG).show();
					onCompleted();
				});
			}).start();
		}
		
		private String download(ProgressBar bar)
		{
			File file = new File(getPath());
			File folder = file.getParentFile();
			folder.mkdirs();
			// The minimum free space is in megabytes: a total of 50,000,000 bytes with a minimum
			// of 10 needs 60,485,760 usable bytes.
			if (folder.getUsableSpace() < getTotalSize() + getMinimumFree() * 1024 * 1024)
				return "Not enough free space to download " + getUrl();
			// Data goes to a .part file and is renamed to the final name only after the whole body
			// is read without error.
			File part = new File(folder, file.getName() + ".part");
			try
			{
				HttpURLConnection connection = (HttpURLConnection) new URL(getUrl()).openConnection();
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return "Download failed: " + connection.getResponseCode() + " " + getUrl();
				long length = connection.getContentLengthLong();
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
				{
					byte[] buffer = new byte[8192];
					long done = 0;
					for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
					{
						out.write(buffer, 0, n);
						done += n;
						// Percent of the reported length, or 0 when the length is unknown; 4,096
						// of 16,384 bytes gives 25.
						int progress = (length > 0) ? (int) (100 * done / length) : 0;
						if (bar != null)
							handler.post(() -> bar.setProgress(progress));
					}
				}
				return part.renameTo(file) ? null : "Cannot write " + file;
			}
			catch (IOException e)
			{
				part.delete();
				return "Download failed: " + e.getMessage();
			}
		}
	}
}
