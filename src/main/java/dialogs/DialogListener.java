/*
 * Callbacks for a button click and for an item being checked or unchecked, each given the dialog's
 * handle.
 */
package dialogs;

import config.DialogButton;

public interface DialogListener
{
	void onButtonClicked(DialogHandle dialog, DialogButton result);
	
	void onItemChecked(DialogHandle dialog, int which, boolean isChecked);
}
