/*
 * Handle passed to DialogListener callbacks, offering only a dismiss method.
 */
package dialogs;

public interface DialogHandle
{
	void dismiss();
}
