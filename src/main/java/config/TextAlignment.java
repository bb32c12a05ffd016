/*
 * Horizontal alignment of the text lines within the text box.
 */
package config;

public enum TextAlignment
{
	LEFT, CENTER, RIGHT
}
