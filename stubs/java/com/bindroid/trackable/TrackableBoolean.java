// Stand-in for Bindroid's TrackableBoolean (com.bindroid.trackable): a tracked boolean.
package com.bindroid.trackable;

public class TrackableBoolean extends Trackable {
    private boolean mValue;

    public boolean get() {
        track();
        return mValue;
    }

    public void set(boolean value) {
        mValue = value;
        updateTrackers();
    }
}
