package nl.jalnedex.core.audio;

import android.media.AudioManager;
import android.util.Log;

/**
 * State is static and shared by the whole process, so at most one focus request is outstanding at
 * a time.
 */
public class AudioDuckHelper
{

	private static int duckStackSize = 0;
	private static AudioManager.OnAudioFocusChangeListener audioFocusListener;
	
	public static void duck(AudioManager audioManager, int stream)
	{
		// The count only rises from 0 to 1, and a second duck while it is held is refused. Every
		// duck must be paired with one unduck.
		if (duckStackSize < 1)
		{
			duckStackSize++;
			
			 // Focus changes are ignored. The listener is kept so that unduck abandons focus with
			 // the same instance.
			 audioFocusListener = new AudioManager.OnAudioFocusChangeListener()
			 {
				 @Override
				 public void onAudioFocusChange(int focusChange)
				 {
				 }
			 };
			 
			Log.i("Audiocoach", "Duck! (stack:"+duckStackSize+")");
			
			audioManager.requestAudioFocus(audioFocusListener,
					stream, 
					// Request transient focus, letting others lower their volume.
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		}
		else
			Log.i("Audiocoach", "Cannot duck ducker (stack:"+duckStackSize+")");
	}

	public static void unduck(AudioManager audioManager)
	{
		// Focus is abandoned even when no duck is active; the count never drops below zero.
		audioManager.abandonAudioFocus(audioFocusListener);
		
		Log.i("Audiocoach", "Unducked! (stack:"+duckStackSize+")");
		if (duckStackSize > 0)
			duckStackSize--;
	}
}
