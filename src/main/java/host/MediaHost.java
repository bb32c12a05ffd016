package host;

import android.net.Uri;

/**
 * Told when the editor has saved an image or a video.
 */
public interface MediaHost
{
	void onImageSaved(String path, Uri documentUri);
	
	void onVideoSaved(String path, Uri uri, String imagePath);
}
