/*
 * Tells where a background path is to be resolved: the app's assets or device storage.
 */
package config;

public enum ImageSource
{
	ASSETS, STORAGE
}
