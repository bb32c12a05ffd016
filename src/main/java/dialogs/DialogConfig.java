/*
 * Holds a dialog's title and message, fixed at construction, plus a progress mode, button set and
 * listener that callers set later. Buttons start as an empty EnumSet, so getButtons returns null
 * only if setButtons was given null. The progress mode and listener stay null until set.
 */
package dialogs;

import java.util.EnumSet;

import config.DialogButton;
import config.ProgressMode;

/**
 * What a dialog shows: title, message, buttons and, for a progress dialog, its mode.
 */
public class DialogConfig
{
	private final String title;
	private final String message;
	private ProgressMode progressMode;
	private EnumSet<DialogButton> buttons = EnumSet.noneOf(DialogButton.class);
	private DialogListener listener;
	
	public DialogConfig(String title, String message)
	{
		this.title = title;
		this.message = message;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public ProgressMode getProgressMode()
	{
		return progressMode;
	}
	
	public void setProgressMode(ProgressMode progressMode)
	{
		this.progressMode = progressMode;
	}
	
	public EnumSet<DialogButton> getButtons()
	{
		return buttons;
	}
	
	public void setButtons(EnumSet<DialogButton> buttons)
	{
		this.buttons = buttons;
	}
	
	public DialogListener getListener()
	{
		return listener;
	}
	
	public void setListener(DialogListener listener)
	{
		this.listener = listener;
	}
}
