// Stand-in for Bindroid's TrackableFloat (com.bindroid.trackable): a tracked float.
package com.bindroid.trackable;

public class TrackableFloat extends Trackable {
    private float mValue;

    public float get() {
        track();
        return mValue;
    }

    public void set(float value) {
        mValue = value;
        updateTrackers();
    }
}
