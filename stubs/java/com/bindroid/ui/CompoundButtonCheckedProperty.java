// Stand-in for Bindroid's CompoundButtonCheckedProperty (com.bindroid.ui): the checked state of a button, followed through its listener.
package com.bindroid.ui;

import android.widget.CompoundButton;

import com.bindroid.trackable.Trackable;
import com.bindroid.utils.Action;
import com.bindroid.utils.Function;
import com.bindroid.utils.Property;

import java.lang.ref.WeakReference;

/**
 * Replaces any checked-change listener of the button. The button is held weakly; once it is gone,
 * reads give false and writes are dropped.
 */
public class CompoundButtonCheckedProperty extends Property<Boolean> {
    private final Trackable mTrackable = new Trackable();

    public CompoundButtonCheckedProperty(CompoundButton button) {
        final WeakReference<CompoundButton> weakButton = new WeakReference<CompoundButton>(button);
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mTrackable.updateTrackers();
            }
        });
        this.getter = new Function<Boolean>() {
            @Override
            public Boolean evaluate() {
                CompoundButton view = weakButton.get();
                if (view == null) {
                    return false;
                }
                mTrackable.track();
                return view.isChecked();
            }
        };
        this.setter = new Action<Boolean>() {
            @Override
            public void invoke(Boolean parameter) {
                CompoundButton view = weakButton.get();
                if (view != null) {
                    view.setChecked(parameter);
                }
            }
        };
        this.propertyType = boolean.class;
    }
}
