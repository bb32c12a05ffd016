/*
 * Declares one no-argument callback, onComplete, for a caller to be told of completion.
 */
package widgets;

public interface ExportStatusCallback
{
	void onComplete();
}
