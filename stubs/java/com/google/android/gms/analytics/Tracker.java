// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics): logs each hit instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";
    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enable) {
        Log.i(TAG, mTrackingId + " exception reporting " + enable);
    }

    /**
     * Every later hit carries this screen name.
     */
    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.i(TAG, mTrackingId + " hit screen=" + mScreenName + " " + params);
    }
}
