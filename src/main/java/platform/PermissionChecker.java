package platform;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;

/**
 * The permissions the editor's actions need on this device: 204 save image and 209 save video
 * write to storage, which needs a permission up to Android 9; 210 picks an image, which reads
 * images; 205 share image and 206 share video need none.
 */
public class PermissionChecker
{
	private final Activity activity;
	
	public PermissionChecker(Activity activity)
	{
		this.activity = activity;
	}
	
	private String getPermission(int action)
	{
		switch (action)
		{
		case 204:
		case 209:
			return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) ? Manifest.permission.WRITE_EXTERNAL_STORAGE : null;
		case 210:
			return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
		default:
			return null;
		}
	}
	
	/**
	 * True when the action needs no permission or the app declares the one it needs.
	 */
	public boolean isAllowed(int action)
	{
		String permission = getPermission(action);
		if (permission == null)
			return true;
		try
		{
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
			return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
	
	/**
	 * True when the permission is granted; otherwise the user is asked for it and the action
	 * stops.
	 */
	public boolean checkGranted(int action)
	{
		String permission = getPermission(action);
		if (permission == null || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
			return true;
		ActivityCompat.requestPermissions(activity, new String[] { permission }, action);
		return false;
	}
}
