package utils;

import android.content.Context;
import android.media.MediaScannerConnection;

public class FileUtils
{
	public static String combine(String folder, String name)
	{
		if (folder == null || folder.isEmpty())
			return name;
		return folder.endsWith("/") ? folder + name : folder + "/" + name;
	}
	
	/**
	 * Has the media scanner add the file, so that the gallery shows it.
	 */
	public static void addToGallery(Context context, String path)
	{
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}
}
