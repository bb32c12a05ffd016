/*
 * Buttons a dialog can show. showDialog makes YES the positive button and the others negative.
 */
package config;

public enum DialogButton
{
	YES, NO, CANCEL
}
