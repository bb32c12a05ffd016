/*
 * Only openFile does work, creating parent folders first; query, getType and insert give null, and
 * delete and update give zero.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for a device's document provider: a document folder whose documents are files under
 * the app's files folder, "documents/<path of the Uri>".
 */
public class DocumentProvider extends ContentProvider
{
	public static final String AUTHORITY = "stubs.documents";
	
	public File getFile(Uri uri)
	{
		return new File(new File(getContext().getFilesDir(), "documents"), uri.getPath());
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		File file = getFile(uri);
		file.getParentFile().mkdirs();
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}
	
	@Override
	public boolean onCreate()
	{
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
	{
		return null;
	}
	
	@Override
	public String getType(Uri uri)
	{
		return null;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] args)
	{
		return 0;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args)
	{
		return 0;
	}
}
