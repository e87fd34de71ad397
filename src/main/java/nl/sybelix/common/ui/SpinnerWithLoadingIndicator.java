/*
 * A vertical layout that first shows a loading label and an indeterminate progress bar, with a
 * hidden Spinner below them. When a caller passes an adapter to loadSpinnerData, the label and bar
 * are hidden and the spinner is shown; isLoaded reads that spinner's visibility. The other methods
 * pass selection, adapter and listener calls through to the inner Spinner, and setText changes the
 * loading label.
 */
package nl.sybelix.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import nl.sybelix.common.R;
import nl.sybelix.common.ui.adapters.GenericArrayAdapter;

/***
 * Spinner wrapper that shows a loading indicator before it is initiated.
 *
 */
public class SpinnerWithLoadingIndicator extends LinearLayout{
    private TextView waitingLabel;
    private ProgressBar loadingIndicator;
    private Spinner spinner;

    /**
     * Field initializers run after the superclass constructor, so getContext already returns the
     * constructor's context here.
     */
    CharSequence _text = getContext().getString(R.string.loading);
    CharSequence _noConnectionText = getContext().getString(R.string.dialog_no_internet_connection);

    public SpinnerWithLoadingIndicator(Context context) {
        this(context, null);
    }

    public SpinnerWithLoadingIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * defStyle is accepted but not passed on; the superclass gets only context and attrs.
     */
    public SpinnerWithLoadingIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        //Create interface elements
        createInterface(context);
    }

    private void createInterface(Context context){
        setOrientation(LinearLayout.VERTICAL);

        LayoutParams waitingLabelLayout = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        waitingLabelLayout.weight = 1;


        // The label takes the platform spinnerStyle attribute as its default style.
        waitingLabel = new TextView(context, null, android.R.attr.spinnerStyle);
        waitingLabel.setLayoutParams(waitingLabelLayout);
        waitingLabel.setText(_text);
        addView(waitingLabel);

        LayoutParams loadingIndicatorLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        loadingIndicatorLayout.gravity = Gravity.CENTER_VERTICAL;

        loadingIndicator = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        loadingIndicator.setIndeterminate(true);
        loadingIndicator.setLayoutParams(loadingIndicatorLayout);
        addView(loadingIndicator);

        LayoutParams spinnerLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        spinner = new Spinner(context);
        spinner.setLayoutParams(spinnerLayout);
        // GONE takes no layout space until loadSpinnerData makes the spinner visible.
        spinner.setVisibility(GONE);
        addView(spinner);
    }

    /***
     * Sets a listener for selection of the items in a spinner. Can be called any time after initialization.
     *
     * @param listener
     */
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener){
        spinner.setOnItemSelectedListener(listener);
    }

    /***
     * Load a spinnerAdapter in the corresponding spinner. Also changes visibility to notify that spinner has finished loading.
     * @param spinnerAdapter
     * @param selectedOption position of item that must be selected
     */
    public void loadSpinnerData(GenericArrayAdapter spinnerAdapter, int selectedOption){

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        // With three items, position 2 is selected and 3 is skipped; with an empty adapter even 0
        // is skipped.
        if (selectedOption < spinnerAdapter.getCount()) {
            //Only select the option if it lies below the adapter's item count
            spinner.setSelection(selectedOption);
        }
        // isLoaded checks these visibility changes; calling again swaps in the new adapter with
        // the same visible state.
        waitingLabel.setVisibility(GONE);
        loadingIndicator.setVisibility(GONE);
        spinner.setVisibility(VISIBLE);
    }

    public SpinnerAdapter getAdapter(){
        return spinner.getAdapter();
    }

    /**
     * Exposing the spinner lets callers change its visibility, which isLoaded reads.
     */
    public Spinner getSpinner(){
        return spinner;
    }

    public int getSelectedItemPosition(){
        return spinner.getSelectedItemPosition();
    }

    public void setSelectedItemPosition(int position){
        spinner.setSelection(position);
    }

    public void setText(CharSequence text){

        // getText returns this stored value, not the label's current text.
        _text =  text;

        if (waitingLabel != null){
            waitingLabel.setText(text);
        }
    }
    public CharSequence getText(){
        return _text;
    }

    public boolean isLoaded(){
        return (spinner.getVisibility() == VISIBLE);
    }
}
