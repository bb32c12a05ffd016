/*
 * Holds the audio state that BaseEditorFragment creates in initialize, for its audio lookups.
 */
package audio;

import download.AudioState;

public class AudioManager
{
	private final AudioState audioState;
	
	public AudioManager(AudioState audioState)
	{
		this.audioState = audioState;
	}
	
	public AudioState getAudioState()
	{
		return audioState;
	}
}
