// Stand-in for Bindroid's EditTextTextProperty (com.bindroid.ui): the text of a view, followed through a text watcher.
package com.bindroid.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.bindroid.trackable.Trackable;
import com.bindroid.utils.Action;
import com.bindroid.utils.Function;
import com.bindroid.utils.Property;

import java.lang.ref.WeakReference;

public class EditTextTextProperty extends Property<String> {
    private final Trackable mTrackable = new Trackable();

    public EditTextTextProperty(EditText editText) {
        this((TextView) editText);
    }

    /**
     * UiBinder's "Text" on any TextView. The view is held weakly; once it is gone, reads give null
     * and writes are dropped.
     */
    EditTextTextProperty(TextView textView) {
        final WeakReference<TextView> weakView = new WeakReference<TextView>(textView);
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mTrackable.updateTrackers();
            }
        });
        this.getter = new Function<String>() {
            @Override
            public String evaluate() {
                TextView view = weakView.get();
                if (view == null) {
                    return null;
                }
                mTrackable.track();
                return view.getText().toString();
            }
        };
        this.setter = new Action<String>() {
            @Override
            public void invoke(String parameter) {
                TextView view = weakView.get();
                if (view != null) {
                    view.setText(parameter);
                }
            }
        };
        this.propertyType = String.class;
    }
}
