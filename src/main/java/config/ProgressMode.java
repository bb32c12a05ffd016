/*
 * Progress bar modes. showProgress makes the bar indeterminate only for INDETERMINATE.
 */
package config;

public enum ProgressMode
{
	INDETERMINATE
}
