/*
 * Static helpers on path strings. createFolder is true when the folder exists or was made with its
 * parents, getFolder gives null for a path without a parent, and delete reports whether the file
 * was removed.
 */
package common;

import java.io.File;

public class FileHelper
{
	public static boolean createFolder(String path)
	{
		File folder = new File(path);
		return folder.isDirectory() || folder.mkdirs();
	}
	
	public static String getFolder(String path)
	{
		return new File(path).getParent();
	}
	
	public static boolean delete(String path)
	{
		return new File(path).delete();
	}
}
