package download;

import callbacks.ResultCallback;
import config.OutputTarget;
import model.AudioPart;
import widgets.ExportStatusCallback;

/**
 * A request for an audio part's file. It is interactive once a status callback is set, and its
 * listener completes that callback when the file has been found.
 */
public class AudioRequest implements ResultCallback
{
	private final OutputTarget target;
	private ExportStatusCallback statusCallback;
	
	public AudioRequest(AudioPart part)
	{
		target = new OutputTarget(part != null ? part.getSourceId() + "/" + part.getFilename() : null);
	}
	
	public void setStatusCallback(ExportStatusCallback statusCallback)
	{
		this.statusCallback = statusCallback;
	}
	
	@Override
	public OutputTarget getTarget()
	{
		return target;
	}
	
	@Override
	public boolean isInteractive()
	{
		return statusCallback != null;
	}
	
	@Override
	public Listener getListener()
	{
		return () ->
		{
			if (target.isAvailable())
				statusCallback.onComplete();
		};
	}
}
