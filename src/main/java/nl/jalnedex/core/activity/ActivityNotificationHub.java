/*
 * Singleton hub that broadcasts four kinds of activity events to subscribed listeners on the
 * calling thread, in the order they subscribed. Callers get the one instance through getInstance
 * and register with subscribe. Each notify method then walks the listener list and invokes the
 * matching callback on every entry.
 */
package nl.jalnedex.core.activity;

import java.util.ArrayList;

public class ActivityNotificationHub
{
    public interface ActivityNotificationListener
    {
        void onGoalChanged();

        void onIntervalBucketCreated(IntervalBucket bucket);

        void onLiveStatusUpdated();

        void onActivityStateChanged();
    }

    private static final ActivityNotificationHub instance = new ActivityNotificationHub();
    /**
     * Duplicates are not rejected, so a listener subscribed twice is called twice per event.
     * Unsubscribe removes only the first matching entry.
     */
    private final ArrayList<ActivityNotificationListener> _listeners = new ArrayList<ActivityNotificationHub.ActivityNotificationListener>();

    public static ActivityNotificationHub getInstance()
    {
        return instance;
    }

    public void subscribe(ActivityNotificationListener listener)
    {
        _listeners.add(listener);
    }

    public void unsubscribe(ActivityNotificationListener listener)
    {
        _listeners.remove(listener);
    }

    public void notifyGoalChanged()
    {
        for (final ActivityNotificationListener listener : _listeners)
        {
            listener.onGoalChanged();
        }
    }

    public void notifyIntervalBucketCreated(IntervalBucket lastBucket)
    {
        for (final ActivityNotificationListener listener : _listeners)
        {
            listener.onIntervalBucketCreated(lastBucket);
        }
    }

    public void notifyLiveStatusUpdate()
    {
        for (final ActivityNotificationListener listener : _listeners)
        {
            listener.onLiveStatusUpdated();
        }

    }

    public void notifyActivityStateChanged()
    {
        for (final ActivityNotificationListener listener : _listeners)
        {
            listener.onActivityStateChanged();
        }

    }
}
