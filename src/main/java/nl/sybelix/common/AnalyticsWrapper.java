/*
 * Static front for a single Google Analytics tracker. init creates the tracker from a string
 * resource and must run before any send or screen report, because until then tracker is null.
 * Every event and screen hit is tagged with custom dimension 1, which holds the event id passed to
 * init. Each event send is also written to the log.
 */
package nl.sybelix.common;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsWrapper {

    private static GoogleAnalytics instance;
    private static Tracker tracker;

    /**
     * Event id stamped on every hit as custom dimension 1; it stays 0 until init sets it.
     */
    private static int mEventId = 0;

    public static void sendButtonPressEvent(String buttonName) {
        sendEvent("ui_action", "button_press", buttonName);
    }

    public static void sendButtonPressEvent(String buttonName, Long value) {
        sendEvent("ui_action", "button_press", buttonName, value);
    }

    public static void sendProfileEvent(String profileID) {
        sendEvent("profiel", "event", profileID);
    }

    public static void sendAppStateEvent(String state) {
        sendEvent("app", "app_state", state);
    }

    public static void sendSettingChangedEvent(String label) {
        sendEvent("ui_action", "setting_changed", label);
    }

    public static void init(Context context, int eventId) {
        instance = GoogleAnalytics.getInstance(context);
        mEventId = eventId;
        tracker = instance.newTracker(context.getString(R.string.analytics_code));
        tracker.enableExceptionReporting(true);
        Log.i("AnalyticsWrapper", "Init tracker with analytics id " + context.getString(R.string.analytics_code));
        // Records the app start with the platform level as its label, for example "android23" on
        // SDK 23.
        sendEvent("app", "start", "android" + Build.VERSION.SDK_INT);
    }

    // Send event
    public static void sendEvent(String eventCategory, String eventAction, String label) {
        Log.i("analytics", "Track event called. " + "Category: " +eventCategory+", action: "+eventAction+", label: "+label);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(eventCategory)
                .setAction(eventAction)
                .setLabel(label)
                .setCustomDimension(1, String.valueOf(mEventId))
                .build());
    }

    /**
     * A null value falls back to the three-argument form, so the hit is sent without a value
     * instead of failing when the Long is unboxed.
     */
    private static void sendEvent(String eventCategory, String eventAction, String label, Long value) {
        if (value == null) {
            sendEvent(eventCategory, eventAction, label);
            return;
        }
        Log.i("analytics", "Track event called. " + "Category: " +eventCategory+", action: "+eventAction+", label: "+label+", value: "+value);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(eventCategory)
                .setAction(eventAction)
                .setLabel(label)
                .setCustomDimension(1, String.valueOf(mEventId))
                .setValue(value)
                .build());
    }

    public static void reportStartScreen(String screenName) {
        // The screen name is set on the tracker itself, so later hits from this tracker carry that
        // name too.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, String.valueOf(mEventId)).build());
    }
}
