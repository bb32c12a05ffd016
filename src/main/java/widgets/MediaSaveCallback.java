package widgets;

import download.AudioRequest;

/**
 * The outcome of a request for an item's audio.
 */
public interface MediaSaveCallback
{
	void onAvailable(AudioRequest request);
	
	void onDownloadRequired(AudioRequest request);
	
	void onMissing(AudioRequest request);
	
	void onError(AudioRequest request);
}
