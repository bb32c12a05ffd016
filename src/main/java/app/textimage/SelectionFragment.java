package app.textimage;

import model.BookProject;
import model.BookSection;

/**
 * The selection screen's contract with its host: the host is handed a selected text to work on.
 */
public class SelectionFragment
{
	public interface OnSelectedTextListener
	{
		void onTextSelected(BookProject book, BookSection section, String text, String refText);
	}
}
