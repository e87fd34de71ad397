/*
 * Exposes a NumberPicker's value as a bindable Float property. Reading it through the getter
 * registers a dependency on a private Trackable. The picker's change listener fires that
 * Trackable, so bound readers evaluate the getter again. The picker is held only through a weak
 * reference. The last value read or written is cached and returned once the picker is gone.
 */
package nl.jalnedex.mmt.ui.propertyBinders;

import android.widget.RatingBar;

import com.bindroid.trackable.Trackable;
import com.bindroid.utils.Action;
import com.bindroid.utils.Function;
import com.bindroid.utils.ObjectUtilities;
import com.bindroid.utils.Property;

import java.lang.ref.WeakReference;

import nl.sybelix.common.ui.NumberPicker;

public class NumberPickerValueProperty extends Property<Float> {

    private Trackable notifier = new Trackable();
    /**
     * Cached value that the getter returns once the picker has been collected; null until the
     * first read or write.
     */
    private Float lastValue = null;

    public NumberPickerValueProperty(final NumberPicker target) {
        final WeakReference<NumberPicker> weakTarget = new WeakReference<NumberPicker>(target);
        this.propertyType = Float.class;
        target.setOnValueChangedListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                notifier.updateTrackers();
            }
        });
        this.getter = new Function<Float>() {
            @Override
            public Float evaluate() {
                NumberPicker target = weakTarget.get();

                Float result = null;

                if (target != null) {
                    notifier.track();
                    result = lastValue = target.getValue();
                } else
                    result = lastValue;

                return result;
            }
        };

        this.setter = new Action<Float>() {
            @Override
            public void invoke(Float parameter) {
                NumberPicker target = weakTarget.get();

                if (target != null) {
                    // Writes only when the new value differs from what the picker already shows,
                    // and updates the cache together with the picker.
                    if (!ObjectUtilities.equals(parameter, target.getValue())) {
                        target.setValue(parameter);
                        lastValue = parameter;
                    }
                }
            }
        };
    }
}
