package callbacks;

import config.OutputTarget;

/**
 * Receives the result of a request for a file: the target is filled in when the file is found,
 * and an interactive callback's listener is told when the request has finished.
 */
public interface ResultCallback
{
	interface Listener
	{
		void onFinished();
	}
	
	OutputTarget getTarget();
	
	boolean isInteractive();
	
	Listener getListener();
}
