/*
 * The effect drawn behind the text: none, a shadow, or a glow.
 */
package config;

public enum ShadowStyle
{
	NONE, SHADOW, GLOW
}
