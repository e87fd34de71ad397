/*
 * Listens for headset plug broadcasts and stores on the application object whether the state extra
 * is non-zero. BackgroundMediaPlayer reads that value to choose speaker or headset output.
 */
package nl.jalnedex.core.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import nl.jalnedex.core.BaseApplication;

public class HeadSetBroadCastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		Log.i("Broadcast Receiver", action);

		if (action.compareTo(Intent.ACTION_HEADSET_PLUG) == 0)
		{
			int headSetState = intent.getIntExtra("state", 0);
			intent.getIntExtra("microphone", 0);

			BaseApplication app = (BaseApplication) context.getApplicationContext();
			app.setHeadsetIsPluggedIn(headSetState != 0);
		}
	}

}
