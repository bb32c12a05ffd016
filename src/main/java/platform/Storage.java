package platform;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import common.FileHelper;
import utils.FileUtils;

/**
 * Where the editor's files go: the app's pictures folder, or, when the settings name a folder
 * content Uri ("document-folder-uri"), that document folder through the ContentResolver.
 */
public class Storage
{
	private final Context context;
	
	public Storage(Context context)
	{
		this.context = context;
	}
	
	public boolean usesDocumentStorage()
	{
		return getFolderUri(null) != null;
	}
	
	public String getFolderUri(String name)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString("document-folder-uri", null);
	}
	
	public String getPicturesFolder()
	{
		return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath();
	}
	
	public Uri getUriForFile(File file)
	{
		return FileProvider.getUriForFile(context, context.getPackageName() + ".files", file);
	}
	
	/**
	 * Copies a file into the document folder as name and returns the new document's Uri, or null.
	 */
	public Uri copyToFolder(String path, String folderUri, String name)
	{
		Uri uri = Uri.parse(FileUtils.combine(folderUri, Uri.encode(name)));
		try (InputStream in = new FileInputStream(path); OutputStream out = context.getContentResolver().openOutputStream(uri, "w"))
		{
			copy(in, out);
			return uri;
		}
		catch (Exception e)
		{
			Log.w("Storage", "Cannot copy " + path + " to " + uri, e);
			return null;
		}
	}
	
	private File getImportFolder()
	{
		return new File(context.getCacheDir(), "import");
	}
	
	/**
	 * Empties the import folder before a content Uri is brought in.
	 */
	public void prepareImport()
	{
		File folder = getImportFolder();
		File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			files[i].delete();
		FileHelper.createFolder(folder.getPath());
	}
	
	/**
	 * Copies the Uri's data into the import folder and returns the file's path, or an empty
	 * string on failure.
	 */
	public String copyToCache(Uri source)
	{
		String name = source.getLastPathSegment();
		File file = new File(getImportFolder(), (name != null) ? new File(name).getName() : "import");
		try (InputStream in = context.getContentResolver().openInputStream(source); OutputStream out = new FileOutputStream(file))
		{
			copy(in, out);
			return file.getPath();
		}
		catch (Exception e)
		{
			Log.w("Storage", "Cannot import " + source, e);
			return "";
		}
	}
	
	private static void copy(InputStream in, OutputStream out) throws java.io.IOException
	{
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
			out.write(buffer, 0, n);
	}
}
