/*
 * Lets a caller ask the host to navigate back through goBack.
 */
package host;

public interface Navigator
{
	void goBack();
}
