/*
 * Exposes an AdapterView's selected position as a bindable Integer property. The selection
 * listener marks the trackable as changed. The getter registers the current reader with that
 * trackable and reads the live position. The setter moves the selection. Both keep lastValue, so a
 * value is still returned once the view has been collected.
 */
package nl.jalnedex.bindroid.ui;

import android.view.View;
import android.widget.AdapterView;

import com.bindroid.trackable.Trackable;
import com.bindroid.utils.Action;
import com.bindroid.utils.Function;
import com.bindroid.utils.Property;

import java.lang.ref.WeakReference;

public class AdapterViewSelectionProperty extends Property<Integer> {
    private Trackable trackable = new Trackable();
    /**
     * Starts at 0, so a getter called after the view is gone and before any read or set returns 0.
     */
    private Integer lastValue = 0;

    public AdapterViewSelectionProperty(AdapterView adapterView) {
        final WeakReference<AdapterView> weakAdapterView = new WeakReference<AdapterView>(adapterView);

        // The reference is read right after it is created, while the caller still holds the view;
        // any earlier item-selected listener on the view is replaced.
        weakAdapterView.get().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Makes readers that tracked this property re-evaluate the getter and pick up the
                // new position.
                trackable.updateTrackers();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        this.getter = new Function<Integer>(){
            @Override
            public Integer evaluate() {
                AdapterView adapterView1 = weakAdapterView.get();
                if (adapterView1 != null) {
                    // Tracking happens only while the view exists, so a collected view no longer
                    // triggers re-evaluation.
                    trackable.track();

                    lastValue = adapterView1.getSelectedItemPosition();
                }
                return lastValue;
            }
        };

        this.setter = new Action<Integer>(){
            @Override
            public void invoke(Integer invokeParameter) {
                final AdapterView adapterView1 = weakAdapterView.get();
                if (adapterView1 != null) {
                    adapterView1.setSelection(invokeParameter);
                    // Cached only after setSelection has run on a live view; with no view the call
                    // does nothing and the old value stays.
                    lastValue = invokeParameter;
                }
            }
        };

        this.propertyType = int.class;
    }
}
