/*
 * Tests the share and save menu items on the default JHN.3.16 editor. Saving writes JHN-3-16.jpg
 * under the app's external Pictures folder, or into a document folder when one is set in
 * preferences. Sharing sends that file through the chooser. The dots of the reference become
 * dashes in the file name. It also checks that on SDK 28 nothing is written until the write
 * permission is granted.
 */
package app.textimage;

import android.Manifest;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import stubs.DocumentProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareSaveImageTest extends EditorTest
{
	private File output()
	{
		// The path the saved image is expected at.
		return new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "TextOnImage/JHN-3-16.jpg");
	}
	
	@Test
	public void shareImageWritesAJpegAndStartsTheChooser()
	{
		// Menu item 200 shares the image.
		shadowOf(activity).clickMenuItem(200);
		// The saved JPEG has the same width as the preview.
		assertEquals(shot().getWidth(), BitmapFactory.decodeFile(output().getPath()).getWidth());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		assertEquals("JHN.3.16 (shared from Text on Image)", send.getStringExtra(Intent.EXTRA_TEXT));
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The file is shared through the app's FileProvider authority, not as a file Uri.
		assertEquals("app.textimage.files", stream.getAuthority());
		assertTrue(stream.getPath().endsWith("/Pictures/TextOnImage/JHN-3-16.jpg"));
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}
	
	@Test
	public void saveImageWritesTheJpegAndTellsWhere()
	{
		shadowOf(activity).clickMenuItem(202);
		assertTrue(output().isFile());
		assertEquals("Saved to " + output().getPath(), ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void documentStorageWritesIntoTheDocumentFolder()
	{
		// Registers a stub document provider, whose content folders are stored under
		// files/documents.
		Robolectric.setupContentProvider(DocumentProvider.class, DocumentProvider.AUTHORITY);
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("document-folder-uri", "content://stubs.documents/Pictures").commit();
		shadowOf(activity).clickMenuItem(202);
		// With a document folder set, nothing is written to the external Pictures folder.
		assertFalse(output().exists());
		File saved = new File(activity.getFilesDir(), "documents/Pictures/TextOnImage/JHN-3-16.jpg");
		assertTrue(BitmapFactory.decodeFile(saved.getPath()) != null);
		assertEquals("Saved to content://stubs.documents/Pictures/TextOnImage/JHN-3-16.jpg", ShadowToast.getTextOfLatestToast());
		shadowOf(activity).clickMenuItem(200);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Sharing then sends the document's own content Uri.
		assertEquals(Uri.parse("content://stubs.documents/Pictures/TextOnImage/JHN-3-16.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
	
	@Test
	public void refusedPermissionWritesNothing()
	{
		// Makes the app see API 28, so saving asks for WRITE_EXTERNAL_STORAGE, which has not yet
		// been granted.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
		shadowOf(activity).clickMenuItem(202);
		assertFalse(output().exists());
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// Once the permission is granted, the same menu item writes the file.
		shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(activity).clickMenuItem(202);
		assertTrue(output().isFile());
	}
}
