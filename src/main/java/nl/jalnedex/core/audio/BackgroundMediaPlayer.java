/*
 * Plays a list of sound assets in the background as one merged clip. playInBackground checks the
 * static priority, the playing flag and the last start time. If the request passes, it starts a
 * thread that takes the shared instance under the class lock and calls play. Getting the instance
 * first stops any clip still going, so a new clip replaces the old one. On completion, stopPlaying
 * releases the player, abandons audio focus and deletes the temp file.
 */
package nl.jalnedex.core.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.app.DefaultExceptionHandler;

public class BackgroundMediaPlayer
{
	/**
	 * Created lazily with the AudioManager of the first caller and reused afterwards.
	 */
	private static BackgroundMediaPlayer _instance;

	private MediaPlayer player;
	private AudioManager audioManager;

	private static boolean isPlaying = false;
	private static Calendar lastStartTime = null;
	private static int currentPriority = 0;

	private FileInputStream fileStream;
	private String fileName;
	private Context context;

	/**
	 * Every call also ends what the instance was doing: a live player or playing flag gets a full
	 * stop, otherwise resources are just released.
	 */
	public static synchronized BackgroundMediaPlayer getInstance(Context owner)
	{
		if (_instance != null)
		{
			if (_instance.player != null || isPlaying)
				_instance.stopPlaying();
			else
				_instance.release();
		}
		else
		{
			_instance = new BackgroundMediaPlayer();
			_instance.audioManager = (AudioManager) owner.getSystemService(Context.AUDIO_SERVICE);
		}

		return _instance;
	}

	/**
	 * Clears the gating state without touching the player, so the next request plays whatever its
	 * priority is.
	 */
	public static void resetState()
	{
		isPlaying = false;
		lastStartTime = null;
		currentPriority = 0;
	}

	public static void playInBackground(final BaseApplication app, final Context context, final String[] sounds, int priority)
	{
		boolean stoppedEarlier = !isPlaying;
		boolean hasHigherPriorityThanBefore = priority >= currentPriority;
		Calendar thresholdTime = Calendar.getInstance();
		thresholdTime.add(Calendar.SECOND, -50);
		boolean stoppedLongTimeAgo = lastStartTime == null || lastStartTime.before(thresholdTime);

		// A request plays when nothing is playing, when its priority is at least the current one,
		// or when the last start was over 50 seconds ago. For example, a priority 1 request during
		// a priority 3 clip that started 20 seconds earlier is skipped.
		if (stoppedEarlier || hasHigherPriorityThanBefore || stoppedLongTimeAgo)
		{
			currentPriority = priority;
			lastStartTime = Calendar.getInstance();
			
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					setUncaughtExceptionHandler(DefaultExceptionHandler.getInstance(app));
					try
					{
						// The completion callback takes the same lock, so a finishing clip's
						// cleanup cannot interleave with the start of the next clip.
						synchronized (BackgroundMediaPlayer.class)
						{
							getInstance(context).play(context, sounds);
						}
					}
					catch (Exception ex)
					{
						Log.e("Audiocoach", ex.getMessage(), ex);
					}
				}
			};

			thread.start();
		}
		else 
			Log.i("Audiocoach", "Prio " + priority + " is lower than current " + currentPriority + ", so skipping.");
	}

	private int getStreamType()
	{
		@SuppressWarnings("unused")
		boolean hasHeadSet = isHeadSetAttached();

		return AudioManager.STREAM_MUSIC;
	}
	
	private boolean isHeadSetAttached()
	{
		BaseApplication app = (BaseApplication) context.getApplicationContext();
		return app.isHeadsetPluggedIn();
	}

	private void duckSound()
	{
		AudioDuckHelper.duck(audioManager, getStreamType());
	}

	private void unduckSound()
	{
		AudioDuckHelper.unduck(audioManager);
	}

	/**
	 * If no asset could be read, combine returns null and nothing plays; the speakerphone is
	 * forced on only when there is no headset.
	 */
	public void play(final Context context, final String[] sounds)
	{
		this.context = context;
		fileName = Mp3Combiner.combine(context, sounds);
		if (fileName != null)
		{
			prepareMediaPlayer();
			duckSound();

			if (isHeadSetAttached())
				this.audioManager.setSpeakerphoneOn(false);
			else
				this.audioManager.setSpeakerphoneOn(true);

			try
			{
				isPlaying = true;
				playCurrent();
			}
			catch (Exception e)
			{
				// A failure while starting runs the same cleanup as a finished clip.
				this.stopPlaying();
			}
		}
	}

	private void stopPlaying()
	{
		isPlaying = false;

		release();
		unduckSound();

		if (isHeadSetAttached())
			audioManager.setMode(AudioManager.MODE_NORMAL);

		audioManager.setSpeakerphoneOn(false);
		if (fileName != null)
			Mp3Combiner.clearTempFile(context, fileName);
	}

	private void prepareMediaPlayer()
	{
		player = new MediaPlayer();

		File file = new File(fileName);

		if (!file.exists())
		{
			Log.i("Audiocoach", "Combined sound file NOT FOUND");
		}
		else
		{
			try
			{
				boolean hasHeadSet = isHeadSetAttached();
				Log.i("Audiocoach", "Headset: " + hasHeadSet);

				fileStream = new FileInputStream(file);
				player.setDataSource(fileStream.getFD());
				player.setAudioStreamType(getStreamType());
				player.setVolume(audioManager.getStreamMaxVolume(getStreamType()), audioManager.getStreamMaxVolume(getStreamType()));
				player.prepare();
			}
			catch (IllegalArgumentException e)
			{
				Log.e("Audiocoach", e.getMessage(), e);
			}
			catch (IllegalStateException e)
			{
				Log.e("Audiocoach", e.getMessage(), e);
			}
			catch (IOException e)
			{
				Log.e("Audiocoach", e.getMessage(), e);
			}
			catch (Exception e)
			{
				Log.e("Audiocoach", e.getMessage(), e);
			}
		}
	}

	private void playCurrent()
	{
		if (player == null)
			Log.w("Audiocoach", "Mediaplayer niet gevonden!");
		else
		{
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					synchronized (BackgroundMediaPlayer.class)
					{
						// A callback from a player that has since been replaced no longer matches
						// the field and is ignored.
						if (mp == player)
							stopPlaying();
					}
				}
			});

			player.setOnErrorListener(new MediaPlayer.OnErrorListener()
			{

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra)
				{
					Log.e("Audiocoach", "Error in MediaPlayer: (" + what + ") with extra (" + extra + ")");
					// Returning false makes MediaPlayer call the completion listener next, so an
					// error still ends in stopPlaying.
					return false;
				}
			});

			Log.i("Audiocoach", "Playing sound with prio " + currentPriority + ".");

			player.start();
		}
	}

	public void release()
	{
		releaseMediaPlayer();
		releaseFileStream();
		isPlaying = false;
	}

	private void releaseFileStream()
	{
		if (fileStream != null)
		{
			try
			{
				fileStream.close();
			}
			catch (IOException e)
			{
				Log.e("Audiocoach", e.getMessage(), e);
			}
			fileStream = null;
		}
	}

	private void releaseMediaPlayer()
	{
		// The file stream is closed before reset and release, and any failure there is swallowed,
		// so player is always cleared.
		if (player != null)
		{
			if (player.isPlaying())
				player.stop();

			releaseFileStream();

			try
			{
				player.reset();
				player.release();
			}
			catch (Throwable e)
			{
				// Nothing to do here.
			}

			player = null;
		}
	}

}
