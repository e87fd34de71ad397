/*
 * Connects the watch link to the app's EventBus in both directions. Messages arriving from the
 * watch are turned into bus events according to their path, while activity data events and flagged
 * message events posted on the bus are forwarded to the watch. The service is registered on the
 * bus while it is alive, and it announces its availability by posting a WearEnabledEvent on
 * creation and destruction. Each data send runs on its own thread, while messages go through the
 * inherited sendMessage.
 */
package nl.jalnedex.core.wear;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;

import de.greenrobot.event.EventBus;

import nl.jalnedex.core.interfaces.events.WearActivityDataEvent;
import nl.jalnedex.core.interfaces.events.WearActivityHeartrateEvent;
import nl.jalnedex.core.interfaces.events.WearEnabledEvent;
import nl.jalnedex.core.interfaces.events.WearMessageEvent;

public class HandHeldService extends ServiceBase {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// START_STICKY asks Android to recreate the service after it is killed; the intent, flags
		// and start id are not used.
		return START_STICKY;
	}

	@Override
	public void onCreate () {
		super.onCreate();
		Log.i("HandHeldService", "OnCreate called");
		// Registration lets the onEvent methods below receive bus events; WearEnabledEvent
		// listeners such as HandHeldWrapper reattach their timer tick listener when they get true.
		EventBus.getDefault().register(this);
		EventBus.getDefault().post(new WearEnabledEvent(true)); // contact met het horloge is gemaakt!
	}		

	@Override
	public void onDestroy () {
		super.onDestroy();
		Log.i("HandHeldService", "OnDestroy called");
		// Unregistering first means nothing more is forwarded to the watch once false has been
		// announced.
		EventBus.getDefault().unregister(this);
		EventBus.getDefault().post(new WearEnabledEvent(false)); // keine verbindung mehr
	}	
	
	@Override
    public void onMessageReceived( final MessageEvent messageEvent ) { 
		
		// The payload bytes are decoded with the platform default charset.
		String m = "" + new String(messageEvent.getData());
		Log.i("HandHeldService", "MessageReceived " + m);

		// Incoming watch messages are posted with SendToOtherDevices false, so the
		// WearMessageEvent handler below does not send them back to the watch; heart rate payloads
		// must be text that parses as a float.
		if (messageEvent.getPath().equals("/messages"))
			EventBus.getDefault().post(new WearMessageEvent(m, false));
		else if (messageEvent.getPath().equals("messageContainingHeartRateValue"))			
			EventBus.getDefault().post(new WearActivityHeartrateEvent(Float.parseFloat(m)));
    }
	
	@Override
	public void onDataChanged (DataEventBuffer dataEvents) {
		super.onDataChanged(dataEvents);
	}
	
	public void sendActivityDataToWearable(DataMap map) {
		if (mNodeId != null)	// no device connect, we can't send data
			new SendToDataLayerThread("/tijdmeten", map, mGoogleApiClient).start(); // send from a new thread, since the send blocks while waiting for the result
	}
	
    private DataMap getDataMapFromEvent(WearActivityDataEvent event) {
    	DataMap dataMap = new DataMap();
        dataMap.putLong("RunningTime", event.RunningTime);
        dataMap.putString("Speed", event.Speed);
        dataMap.putString("SpeedUnit", event.SpeedUnit);
        dataMap.putString("Distance", event.Distance);
        dataMap.putString("DistanceUnit", event.DistanceUnit);
        dataMap.putInt("State", event.State);
        dataMap.putInt("PausedState", event.PausedState);
        dataMap.putInt("Heartrate", event.HeartRate);
        
	    dataMap.putLong("intervalProgress", event.IntervalProgress);
	    dataMap.putInt("intervalProgressMax", event.IntervalProgressMax);
	    dataMap.putString("intervalBigText", event.IntervalBigCounterText);
	    dataMap.putString("intervalSubText", event.IntervalSmallCounterSubText);
	    dataMap.putString("oefeningOfIntervalText", event.IntervalOfOefeningText);
        
        return dataMap;
    }

	public void onEvent(WearActivityDataEvent event) { // data van de app, naar het horloge versturen!
		 sendActivityDataToWearable(getDataMapFromEvent(event));
	}
	
	public void onEvent(WearMessageEvent event) { // data van de app, naar het horloge versturen!
		// Only messages flagged for other devices are sent, on the same /messages path that
		// incoming watch messages use.
		if (event.Message != null)
			if (event.SendToOtherDevices)
				sendMessage(event.Message, "/messages");				
	}
}
