/*
 * Audio file formats. getAudioFormat maps a source's format name onto these after upper-casing it.
 */
package config;

public enum AudioFormat
{
	MP3, WAV, M4A, OGG
}
