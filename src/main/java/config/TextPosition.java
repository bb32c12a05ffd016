/*
 * Text placement modes, with CENTER as the TextStyle default.
 */
package config;

public enum TextPosition
{
	NONE, CENTER
}
