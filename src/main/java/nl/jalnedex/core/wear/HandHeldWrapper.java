/*
 * Keeps the watch in step with the running activity and turns watch commands into actions on the
 * app. Listeners on the activity view model post a start message after the start command and, on
 * every timer tick, a WearActivityDataEvent snapshot enriched with exercise or interval progress,
 * which HandHeldService picks up from the EventBus. In the other direction it handles start,
 * pause, stop, save and service start commands from the watch and keeps the latest heart rate. Bus
 * events only arrive after init, which also sets the application and view model the handlers use.
 */
package nl.jalnedex.core.wear;

import android.content.Intent;
import android.os.Bundle;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.NoSubscriberEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

import nl.jalnedex.bindroid.commands.CommandListener;
import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.activity.DataPointSafe;
import nl.jalnedex.core.activity.InschrijvingOefening;
import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.activity.IntervalCalculator;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.interfaces.events.WearActivityDataEvent;
import nl.jalnedex.core.interfaces.events.WearActivityHeartrateEvent;
import nl.jalnedex.core.interfaces.events.WearEnabledEvent;
import nl.jalnedex.core.interfaces.events.WearMessageEvent;
import nl.jalnedex.core.session.TrackActivityService;
import nl.jalnedex.core.viewmodels.ActivityDataViewModel;
import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.TijdOpslaanModel;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class HandHeldWrapper {
	private BaseApplication mApp;

    private ActivityViewModel mViewModel;
    private float mHeartRate;
    /**
     * Starts at the epoch so getHasHeartRate reports no heart rate until a first reading arrives.
     */
    private Date mLastHeartRateReceived = new Date(0);
    
    /**
     * Mirrors the last WearEnabledEvent received from the bus.
     */
    public boolean mWearEnabled = true;

    
    /**
     * Fires after the view model's start command, asking the watch to start timing; the true flag
     * makes HandHeldService forward it.
     */
    private CommandListener startCommandListener = new CommandListener() {
		@Override
		public void onAfterInvoke() {
		    EventBus.getDefault().post(new WearMessageEvent("startTijdMetenMesage", true));
		}
    };

    /**
     * Runs after each timer tick and posts a snapshot of the displayed activity values; it is
     * detached when the watch service goes away or a data event finds no subscriber.
     */
    private CommandListener commandListener = new CommandListener() {
		@Override
		public void onAfterInvoke() {
			// send to the wearable device          		
			ActivityDataViewModel dataViewModel = mViewModel.mDataViewModel;

			WearActivityDataEvent event = new WearActivityDataEvent();
			event.RunningTime = dataViewModel.getRunningTime();
			event.Speed = dataViewModel.getSpeed();
			event.SpeedUnit = dataViewModel.getSpeedUnit();
			event.Distance = dataViewModel.getDistance();
			event.DistanceUnit = dataViewModel.getDistanceUnit();
			event.State = dataViewModel.getState();
			event.PausedState = dataViewModel.getPausedState();
			event.HeartRate = dataViewModel.getHeartrate();
			
            // Fills the interval fields from run data, and may leave them at their defaults when
            // there are no interval buckets.
            addIntervalValuesToWearEvent(event);

			EventBus.getDefault().post(event);
		}  	
    };
    
    
	public void init(BaseApplication app) {
		
		mApp = app;

    	mViewModel = ActivityViewModel.getInstance();
		mViewModel.setResources(app.getResources());
		// Passing null rebinds to the singleton fetched just above and attaches both listeners to
		// it.
		setViewModelListeners(null);
    
		EventBus.getDefault().register(this); 		// bus listener
	}
	
    /**
     * Moves both listeners from the current view model to the given one, or to the singleton when
     * given null, so only the current view model drives the watch.
     */
    private void setViewModelListeners(ActivityViewModel viewModel) {

    	if (mViewModel != null) {
    		mViewModel.getStartCommand().removeCommandListener(startCommandListener);
    		mViewModel.getTimerTickCommand().removeCommandListener(commandListener);
    	}

    	if (viewModel == null)
    		mViewModel = ActivityViewModel.getInstance();
    	else
    		mViewModel = viewModel;

		 if (mViewModel != null) {
	    	mViewModel.getStartCommand().addCommandListener(startCommandListener);

	    	mViewModel.getTimerTickCommand().addCommandListener(commandListener);
	    }
	}

	/**
	 * A view model instance posted on the bus becomes the one whose commands feed the watch.
	 */
	public void onEvent(ActivityViewModel event) {
		setViewModelListeners(event);
	}
	
	public void onEvent(WearActivityHeartrateEvent event) { // handheld -> wear -> handheld
		// -1 marks a missing reading: the value drops to 0 and the timestamp is left unchanged, so
		// getHasHeartRate turns false once the last real reading is 60 seconds old.
		if (event.heartRate != -1) {
			mLastHeartRateReceived = new Date();
			mHeartRate = event.heartRate;
		}
		else
			mHeartRate = 0;
	}
	
	public void onEvent(WearMessageEvent event) {
		
		//////////////////////////////////////////
		// Wear commando's
		/////////////////////////////////////////
		String message = event.Message;
		if (message != null) {
			// Messages that match none of these commands, including the app's own outgoing start
			// message, are ignored here.
			if (message.equals("start")) {
				mApp.getRunData().unstop();
				mViewModel.startTijdFromWear(); // start or resume timer
			} else if (message.equals("pause")) {
				mViewModel.doPause(); //pause
			} else if (message.equals("stop")) {
				mViewModel.doStop(); // stop timer
			} else if (message.equals("saveActivityOnline")) {
				// The plain string is posted for other bus subscribers before the upload, which
				// uses the run data's backup id and a model built from the current run data.
				EventBus.getDefault().post("saveActivityOnline");
				mApp.getBackupManager().saveActivityOnline(
						mApp.getRunData().backupId, 
						mApp.getBackupManager().runDataToModel(false, false), new CancelableCallback<TijdOpslaanModel>() {
							
							@Override
							public void onFailure(RetrofitError error) {
								// TODO: handle error								
							}
							
							@Override
							public void onSuccess(TijdOpslaanModel model, Response response) {
								
						}});
				
			} else if (message.equals("startActivityService")) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The extras tell TrackActivityService that the start came from the watch and
				// which activity class to return to.
				bundle.putBoolean("KEY_STARTED_FROM_WEAR", true);
				bundle.putSerializable("KEY_RETURN_ACTIVITY", mApp.GetTijdMetenActivityClass()); // for when we press the event from the wearable
				intent.putExtras(bundle); 
				intent.setClass(mApp, TrackActivityService.class);
				mApp.startService(intent);
			}			
		}
		
	}

	/**
	 * Exercise mode is used when the run has a subscription with exercises and the training is not
	 * completed; otherwise the latest interval bucket is shown, and with no interval buckets the
	 * method returns and leaves the event's interval fields untouched.
	 */
	private void addIntervalValuesToWearEvent(WearActivityDataEvent event) {
							
			RunData runData = mApp.getRunData();
			long timeInSeconds = runData.getRunningTime();
			
			String smallCounterSubText = null;
			String bigCounterText = null;
			long intervalProgress = 0; // minimum value = 0;
			int intervalProgressMax = 0; // maximum value = X;
			String intervalOfOefeningText; // the current number, ex. current interval or current oefening otherwise
			
			if (runData.hasInschrijving() && runData.getInschrijving().hasOefeningen() && !runData.isTrainingVoltooid) { // aha, we moeten de oefeningen gebruiken!
				ArrayList<InschrijvingOefening> oefeningen = runData.getInschrijving().Oefeningen;
				
				int oefeningIndex = 1;
				InschrijvingOefening currentOefening = oefeningen.get(0);
				// Picks the last exercise whose start time has been reached, with the correction
				// offset added to the running time; the loop stops at the first later start, so
				// exercises are expected in start order. Example: starts 0, 120 and 300 with time
				// 150 and offset 0 give the exercise at 120 and index 2.
				for (int i=0; i < oefeningen.size(); i++) {
					InschrijvingOefening oefening = oefeningen.get(i);
					if (oefening.StartTijdInSecondes <= (timeInSeconds + runData.oefeningCorrectieOffsetTime)) {
						currentOefening = oefening;
						oefeningIndex = i+1;
					}
					else
						break;
				}
				
				// Progress is only filled while the chosen exercise is still running: with start
				// 120 and duration 90 that holds until 210 seconds, after which progress stays 0
				// and both counter texts stay null.
				if ((runData.oefeningCorrectieOffsetTime + timeInSeconds) < (currentOefening.StartTijdInSecondes + currentOefening.DuurInSecondes)) {
					LinkedList<IntervalBucket> oefeningBuckets  = DataPointSafe.getOefeningen();	
					if (oefeningBuckets != null && oefeningBuckets.size() != 0) // the buckets may not be filled yet
						intervalProgress = oefeningBuckets.get(oefeningIndex-1).timeInBucket;
					intervalProgressMax = currentOefening.DuurInSecondes;
					bigCounterText = "" + intervalProgress;
					smallCounterSubText = currentOefening.Titel;
					
				}
				
				
				// Example: the second of three exercises shows Oefening 2 / 3.
				intervalOfOefeningText = "Oefening " + oefeningIndex + " / " + oefeningen.size();
				
			} else {
				
				if (DataPointSafe.getIntervals() != null && DataPointSafe.getIntervals().size() != 0) {
						
					IntervalCalculator intervalCalculator = mApp.getRunData().getIntervalCalculator();
					LinkedList<IntervalBucket> intervals = DataPointSafe.getIntervals();
					// The last bucket is the interval still in progress.
					IntervalBucket currentValue =  intervals.getLast();
					
					// Type 0 counts time in seconds, any other type counts distance.
					if (mApp.getRunData().getIntervalCalculator().getIntervalType() == 0) { // time intervals, value is in seconds
						intervalProgress = currentValue.timeInBucket;
						bigCounterText = "" + currentValue.timeInBucket;
					} else {
						intervalProgress = currentValue.distanceInBucket;
						bigCounterText = currentValue.distanceInBucket + "";
					}

			        // Only these preset values get a label, and any other value leaves the sub
			        // text null. Example: distance type with value 1000 and a last bucket of 430
			        // gives progress 430, big text 430, sub text 1 km. and max 1000.
			        if (intervalCalculator.getIntervalType() == 1) { // distance intervals
			        	if (intervalCalculator.getIntervalValue() == 500)
			        		smallCounterSubText = "500 m.";
			        	else if (intervalCalculator.getIntervalValue() == 1000)
			        		smallCounterSubText = "1 km.";
			        	else if (intervalCalculator.getIntervalValue() == 5000)
			        		smallCounterSubText = "5 km.";
			        	else if (intervalCalculator.getIntervalValue() == 10000)
			        		smallCounterSubText = "10 km.";		        	
			        } else if (intervalCalculator.getIntervalType() == 0) { // time intervals
			        	if (intervalCalculator.getIntervalValue() == 60)
			        		smallCounterSubText = "1 min.";
			        	else if (intervalCalculator.getIntervalValue() == 300)
			        		smallCounterSubText = "5 min.";
			        	else if (intervalCalculator.getIntervalValue() == 600)
			        		smallCounterSubText = "10 min.";                		
			        }
			        
			        intervalOfOefeningText = "Interval";
			        // The interval value is cast to int to serve as the progress maximum.
			        intervalProgressMax = (int) mApp.getRunData().getIntervalCalculator().getIntervalValue();
				} else
					return;
				
			}
			
	        event.IntervalProgress = intervalProgress;
	        event.IntervalProgressMax = intervalProgressMax;
	        event.IntervalBigCounterText = bigCounterText;
	        event.IntervalSmallCounterSubText = smallCounterSubText;
	        event.IntervalOfOefeningText = intervalOfOefeningText;
	}
	
	public boolean getHasHeartRate() {
		// Integer division truncates: 59.9 seconds since the last reading counts as 59 and still
		// reports a heart rate, while 60 seconds does not.
		return (((new Date().getTime() - mLastHeartRateReceived.getTime())/1000) < 60 && mHeartRate != -1); // if we did receive a heartrate value in the last 60 seconds
	}
	
	public float getHeartRate() {
		return (mHeartRate == -1) ? 0 : mHeartRate;		
	}

	/**
	 * Attaches the tick listener while the watch service is up and detaches it when the service
	 * stops, so no data events are built with nobody to send them.
	 */
	public void onEvent(WearEnabledEvent event) {
		mWearEnabled = event.WearServiceEnabled;
		
		if (mWearEnabled)
			mViewModel.getTimerTickCommand().addCommandListener(commandListener);	// add CommandListener again
		else
			mViewModel.getTimerTickCommand().removeCommandListener(commandListener);	// remove CommandListener
	}
	
	public void onEvent(NoSubscriberEvent event) {
		// EventBus posts NoSubscriberEvent when an event had no subscriber; a data event without
		// one means nothing is forwarding to the watch, so ticks stop producing events until a
		// WearEnabledEvent with true reattaches the listener.
		if (event.originalEvent instanceof WearActivityDataEvent) 
			mViewModel.getTimerTickCommand().removeCommandListener(commandListener);	// remove CommandListener
	}
	
}
