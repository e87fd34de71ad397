/*
 * Exposes a RatingBar's rating as a bindable Float property. Rating-change callbacks mark the
 * trackable as changed. The getter tracks that trackable and reads the live rating, and the setter
 * applies a new rating. lastValue holds the latest rating, so it is still returned after the bar
 * has been collected.
 */
package nl.jalnedex.bindroid.ui;

import android.widget.RatingBar;

import com.bindroid.trackable.Trackable;
import com.bindroid.utils.Action;
import com.bindroid.utils.Function;
import com.bindroid.utils.Property;

import java.lang.ref.WeakReference;

public class RatingBarProperty extends Property<Float> {
    private Trackable trackable = new Trackable();
    private float lastValue = 0;

    public RatingBarProperty(RatingBar ratingBar) {
        final WeakReference<RatingBar> weakRatingBar = new WeakReference<RatingBar>(ratingBar);

        // The listener is called for programmatic rating changes as well as user ones, so setter
        // calls also update trackers; it replaces any earlier listener.
        weakRatingBar.get().setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean animate) {
                trackable.updateTrackers();
            }
        });

        this.getter = new Function<Float>(){
            @Override
            public Float evaluate() {
                RatingBar ratingBar1 = weakRatingBar.get();
                if (ratingBar1 != null) {
                    // Registers the caller as dependent only while the bar is alive; otherwise the
                    // cached rating is returned untracked.
                    trackable.track();

                    lastValue = ratingBar1.getRating();
                }
                // Returns 0 if the bar was collected before any read or set.
                return lastValue;
            }
        };

        this.setter = new Action<Float>(){
            @Override
            public void invoke(Float invokeParameter) {
                RatingBar ratingBar1 = weakRatingBar.get();
                if (ratingBar1 != null) {
                    ratingBar1.setRating(invokeParameter);
                    lastValue = invokeParameter;
                }
            }
        };

        this.propertyType = float.class;
    }
}
