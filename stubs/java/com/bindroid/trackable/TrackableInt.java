// Stand-in for Bindroid's TrackableInt (com.bindroid.trackable): a tracked int.
package com.bindroid.trackable;

public class TrackableInt extends Trackable {
    private int mValue;

    public int get() {
        track();
        return mValue;
    }

    public void set(int value) {
        mValue = value;
        updateTrackers();
    }
}
