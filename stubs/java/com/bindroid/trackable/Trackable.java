// Stand-in for Bindroid's Trackable (com.bindroid.trackable): a value whose reads are recorded and whose changes reach the readers.
package com.bindroid.trackable;

import com.bindroid.utils.Function;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Trackable {
    private static final ThreadLocal<Runnable> sScope = new ThreadLocal<Runnable>();

    private final Set<Runnable> mTrackers = new LinkedHashSet<Runnable>();

    /**
     * Evaluates the function with the tracker as the current scope: every trackable read meanwhile
     * runs the tracker once, on its next change. The tracker reads again to keep following.
     */
    public static <T> T evaluate(Runnable tracker, Function<T> function) {
        Runnable outer = sScope.get();
        sScope.set(tracker);
        try {
            return function.evaluate();
        } finally {
            sScope.set(outer);
        }
    }

    /**
     * Records a read into the current scope, if any.
     */
    public void track() {
        Runnable tracker = sScope.get();
        if (tracker != null) {
            synchronized (mTrackers) {
                mTrackers.add(tracker);
            }
        }
    }

    /**
     * Runs, once, every tracker that read this trackable since the last change.
     */
    public void updateTrackers() {
        List<Runnable> trackers;
        synchronized (mTrackers) {
            trackers = new ArrayList<Runnable>(mTrackers);
            mTrackers.clear();
        }
        for (Runnable tracker : trackers) {
            tracker.run();
        }
    }
}
