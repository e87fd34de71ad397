/*
 * Singleton that relays UI-level events to registered ActivityActivityListener subscribers, in
 * subscription order. On construction it subscribes itself to ActivityNotificationHub, turning
 * goal changes into prepareTraining calls and new interval buckets into createMapPin calls, and
 * ignoring the other two hub events. Each notify method calls one listener method on every
 * subscriber. It also keeps a map from a subscriber's runtime class to its most recent subscriber
 * of that class, and a measure string that starts empty and is only stored and returned here.
 */
package nl.jalnedex.core.activity;

import android.app.Activity;
import android.location.Location;

import java.util.HashMap;
import java.util.LinkedList;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.interfaces.ActivityActivityListener;

public class ActivitySubscriptionManager
{
    private static final ActivitySubscriptionManager instance = new ActivitySubscriptionManager();
    private LinkedList<ActivityActivityListener> subscribers;

    public static ActivitySubscriptionManager getInstance()
    {
        return instance;
    }

    private String measure;

    public String getMeasure()
    {
        return measure;
    }

    /**
     * Holds at most one listener per runtime class, whichever of that class subscribed last. The
     * subscribers list can still hold several instances of the same class.
     */
    private HashMap<Class, ActivityActivityListener> subscriptionMap;

    private ActivitySubscriptionManager()
    {
        measure = "";
        subscribers = new LinkedList<ActivityActivityListener>();
        subscriptionMap = new HashMap<Class, ActivityActivityListener>();

        // register with the hub
        ActivityNotificationHub.getInstance().subscribe(new ActivityNotificationHub.ActivityNotificationListener()
        {

            @Override
            public void onGoalChanged()
            {
                // The callback runs only after construction, once the static instance has been
                // assigned, so getInstance returns this same object.
                ActivitySubscriptionManager.getInstance().notifyPrepareTraining();
            }

            @Override
            public void onIntervalBucketCreated(IntervalBucket lastBucket)
            {
                ActivitySubscriptionManager.getInstance().notifyCreateMapPin(lastBucket);

            }

            @Override
            public void onLiveStatusUpdated()
            {
                // do nothing
            }

            @Override
            public void onActivityStateChanged()
            {
                // do nothing

            }
        });

    }

    public void subscribe(ActivityActivityListener activityActivity)
    {
        // Duplicate detection uses equals, so subscribing the same listener again changes neither
        // the list nor the map.
        if (!subscribers.contains(activityActivity))
        {
            subscribers.add(activityActivity);
            // A new instance of an already mapped class replaces the old one in the map only. For
            // example, subscribing A1 and then A2 of class A leaves both in subscribers, but the
            // map holds just A2.
            if (subscriptionMap.containsKey(activityActivity.getClass()))
            {
                subscriptionMap.remove(activityActivity.getClass());
            }
            subscriptionMap.put(activityActivity.getClass(), activityActivity);
        }
    }

    /**
     * The map entry is removed by class alone, so unsubscribing A1 also drops A2's entry when A2
     * is the mapped instance of that class.
     */
    public void unsubscribe(Object listener)
    {
        subscriptionMap.remove(listener.getClass());
        subscribers.remove(listener);
    }

    public void setMeasure(String measure)
    {
        this.measure = measure;
    }

    public void notifyUpdateDisplay()
    {
        for (ActivityActivityListener subscriber : subscribers)
        {
            subscriber.updateDisplay();
        }
    }

    public void notifyUpdateGpsSignal(BaseApplication app)
    {
        for (ActivityActivityListener subscriber : subscribers)
        {
            subscriber.updateGpsSignal(app);
        }
    }

    public void notifyStatusMessageChanged()
    {
        for (ActivityActivityListener subscriber : subscribers)
        {
            subscriber.onStatusMessageChanged();
        }
    }

    public void onSignalReceived(Location location)
    {
        for (ActivityActivityListener subscriber : subscribers)
        {
            subscriber.onSignalReceived(location);
        }
    }

    public void notifyLocationChanged(Location location)
    {
        for (ActivityActivityListener subscriber : subscribers)
        {
            subscriber.locationChanged(location);
        }
    }

    public void notifyResume()
    {
        for (ActivityActivityListener subscriber : subscribers)
        {
            subscriber.resume();
        }
    }

    public void notifyPause()
    {
        for (ActivityActivityListener subscriber : subscribers)
        {
            subscriber.pause();
        }
    }

    public void notifyUpdateLiveTab()
    {
        for (ActivityActivityListener subscriber : subscribers)
        {
            subscriber.updateLiveTab();
        }
    }

    /**
     * With a null activity no subscriber is called at all.
     */
    public void notifyPushTestData(Activity activity, String filename)
    {
        if (activity != null)
        {
            for (ActivityActivityListener subscriber : subscribers)
            {
                subscriber.pushTestData(activity, filename);
            }
        }
    }

    public void notifyRemoveRoute()
    {
        for (ActivityActivityListener subscriber : subscribers)
        {
            subscriber.clearAndRemoveAllSessionData();
        }
    }

    /**
     * Also reached from the hub whenever the goal changes.
     */
    public void notifyPrepareTraining()
    {
        for (ActivityActivityListener subscriber : subscribers)
        {
            subscriber.prepareTraining();
        }

    }

    /**
     * Also reached from the hub for every interval bucket it reports as created.
     */
    public void notifyCreateMapPin(IntervalBucket currentBucket)
    {
        for (ActivityActivityListener subscriber : subscribers)
        {
            subscriber.createMapPin(currentBucket);
        }

    }
}
