// Stand-in for Bindroid's TrackableLong (com.bindroid.trackable): a tracked long.
package com.bindroid.trackable;

public class TrackableLong extends Trackable {
    private long mValue;

    public long get() {
        track();
        return mValue;
    }

    public void set(long value) {
        mValue = value;
        updateTrackers();
    }
}
