package com.sybelix.trainingplans.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.sybelix.trainingplans.R;

/**
 * Spinner of wizard choices, showing the labels. The callers look up the chosen value in their
 * own values array by the selected position, so the values given here are not read.
 */
public class WizardPlanSpinnerAdapter extends ArrayAdapter<String> {

    public WizardPlanSpinnerAdapter(Context context, String[] labels, int[] values) {
        super(context, R.layout.simple_spinner_item, labels);
        setDropDownViewResource(R.layout.shared_spinner_dropdown_item);
    }
}
