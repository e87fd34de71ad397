// Stand-in for Bindroid's TrackableField (com.bindroid.trackable): a tracked value of any type.
package com.bindroid.trackable;

public class TrackableField<T> extends Trackable {
    private T mValue;

    public T get() {
        track();
        return mValue;
    }

    public void set(T value) {
        mValue = value;
        updateTrackers();
    }
}
