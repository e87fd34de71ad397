/*
 * A compound number input: a minus button, an EditText and a plus button in a row, or plus, text
 * and minus in a column. The Float field value holds the number. Button taps step it by one, and
 * long presses start a RepetetiveUpdater loop on a Handler that steps every REPEAT_DELAY ms until
 * the touch ends. Typed keys re-parse the text into it. getValue re-reads the text on each call,
 * so steps start from whatever the text box holds. Changes are reported through onValueChanged to
 * a RatingBar.OnRatingBarChangeListener.
 */
package nl.sybelix.common.ui;

import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import nl.sybelix.common.util.MathUtils;

public class NumberPicker extends LinearLayout {
    /**
     * Milliseconds between repeated steps while a button is held; passed to postDelayed.
     */
    private final long REPEAT_DELAY = 50;
    private final int ELEMENT_HEIGHT = 50;
    private final int ELEMENT_WIDTH = 300;
    /**
     * Lower bound applied only by setValue; MAXIMUM caps setValue, and MAXIMUM - 1 bounds
     * increment.
     */
    private final int MINIMUM = 0;
    private final int MAXIMUM = 999999;
    /**
     * When false, shown values go through MathUtils.round and getValue rounds its result; changed
     * by setAllowDecimalSeparator.
     */
    private boolean allowDecimalSeparator = false;

    Button increment;
    Button decrement;
    public EditText valueText;

    /**
     * Can hold an unrounded, unclamped number parsed from typed text, since only setValue clamps.
     */
    public Float value;
    /**
     * Created on the thread that constructs the view, so the repeat loop runs on that thread's
     * looper.
     */
    private Handler repeatUpdateHandler = new Handler();
    /**
     * Set by a long press and cleared on ACTION_UP; RepetetiveUpdater keeps rescheduling while
     * either flag is true.
     */
    private boolean autoIncrement = false;
    private boolean autoDecrement = false;

    private RatingBar.OnRatingBarChangeListener changeListener;

    /**
     * orientation takes LinearLayout.HORIZONTAL or VERTICAL; the two-argument constructor passes
     * 0, which is HORIZONTAL.
     */
    public NumberPicker(Context context, AttributeSet attrs, int orientation) {
        super(context, attrs);
        setOrientation(orientation);
        float densityMultiplier = context.getResources().getDisplayMetrics().density;

        // Buttons are 40dp wide in a row, converted to pixels with the display density; in a
        // column they are replaced below by full-size params. The text field's weight of 1 makes
        // it take the remaining space.
        LayoutParams buttonLayout = new LayoutParams((int)(40*densityMultiplier), LayoutParams.MATCH_PARENT);
        LayoutParams mainLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mainLayout.weight = 1f;


        // The three views must exist before the addView calls below; initValueEditText also sets
        // value to 0.
        initDecrementButton(context);
        initValueEditText(context);
        initIncrementButton(context);



        if (getOrientation() == VERTICAL){
            buttonLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(increment, buttonLayout);
            addView(valueText, mainLayout);
            addView(decrement, buttonLayout);
        }
        else {
            addView(decrement,buttonLayout);
            addView(valueText, mainLayout);
            addView(increment, buttonLayout);

        }
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initIncrementButton(Context context) {
        increment = new Button(context);
        increment.setText("+");

        increment.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                NumberPicker.this.increment();
            }
        });

        increment.setOnLongClickListener(new OnLongClickListener(){
            public boolean onLongClick(View v) {
                autoIncrement = true;
                // Starts the repeat loop at once; it posts itself again every REPEAT_DELAY ms
                // while autoIncrement stays true.
                repeatUpdateHandler.post( new RepetetiveUpdater() );
                return false;
            }
        });

        // Returning false leaves the event to the button, so click and long-click detection still
        // run; only the release clears the repeat flag.
        increment.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if( (event.getAction() == MotionEvent.ACTION_UP) && autoIncrement ){
                    autoIncrement = false;
                }
                return false;
            }
        });
    }

    private void initValueEditText(Context context){
        value =  new Float(0);

        valueText = new EditText(context);
        valueText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Enter or the search key only hides the keyboard and re-applies the
                // stored value. Any other key re-parses the text.
                boolean doneAction = (
                        keyCode == KeyEvent.KEYCODE_SEARCH ||
                        ((event.getAction()==KeyEvent.ACTION_DOWN) && event.getKeyCode()==KeyEvent.KEYCODE_ENTER));

                // The listener gets both key-down and key-up events; search matches either, but
                // enter only matches key-down, so an enter key-up falls to the re-parse branch.
                float backupVal = value;
                if (doneAction){

                    hideKeyboard();
                    //Refresh value
                    setValue(value, true);
                }
                else{
                    try{
                        Log.v("KEY", "Parsing new value...");
                        // Empty or non-numeric text throws, so value keeps backupVal and the
                        // listener is not called. A parsed number is stored and reported as is,
                        // without the MAXIMUM clamp that setValue applies.
                        value = Float.parseFloat(((EditText) v).getText().toString());
                        onValueChanged(value, true);
                    }
                    catch (NumberFormatException ex){
                        Log.v("KEY", "Invalid new value..." + ((EditText) v).getText());
                        value =  backupVal;
                    }
                }
                // Returning false lets the EditText still apply the key.
                return false;
            }
        });
        valueText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A done or search action hides the keyboard and re-applies the stored value.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH){
                    hideKeyboard();
                    setValue(value, true);
                }
                return false;
            }
        });
        valueText.setOnFocusChangeListener(new OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        valueText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Shows Float.toString of 0, that is 0.0, until a value is set or stepped.
        valueText.setText(value.toString());
        //Enable number field for points

        valueText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

    }
    /**
     * Hides the soft keyboard for the window holding valueText.
     */
    public void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(valueText.getWindowToken(), 0);
    }
    private void initDecrementButton(Context context){
        decrement = new Button(context);
        decrement.setText("-");
        decrement.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                decrement();
            }
        });
        decrement.setOnLongClickListener(new OnLongClickListener(){
            public boolean onLongClick(View v) {
                autoDecrement = true;
                repeatUpdateHandler.post( new RepetetiveUpdater() );
                return false;
            }
        });
        decrement.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if( (event.getAction() == MotionEvent.ACTION_UP) && autoDecrement ){
                    autoDecrement = false;
                }
                return false;
            }
        });
    }

    public void increment(){
        // The guard reads the stored value, while the new value comes from getValue, which
        // re-parses the text first. From 999997 it steps to 999998 and then stops.
        if (this.value < MAXIMUM - 1){
            this.value = getValue() + 1;
            if (allowDecimalSeparator){
                DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
                // At most two fraction digits with default-locale symbols, e.g. 2.5 gives "2.5"
                // and 3.0 gives "3".
                DecimalFormat df = new DecimalFormat("#.##", otherSymbols);
                valueText.setText(df.format(this.value));
            }
            else{
                valueText.setText("" + MathUtils.round(this.value));
            }

            // Unlike setValue, the step writes the text itself, skips the clamp and reports a user
            // action.
            onValueChanged(value, true);
        }
    }
    public void decrement(){
        // Only values above 1 step down: 2 becomes 1 and then stops, while 1.5 becomes 0.5.
        if (this.value > 1){
            this.value = getValue() - 1;
            Log.v("PAD", "komma: " + allowDecimalSeparator + ", val : " + this.value);
            if (allowDecimalSeparator){
                DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
                DecimalFormat df = new DecimalFormat("#.##", otherSymbols);
                valueText.setText(df.format(this.value));
            }
            else{
                valueText.setText("" + MathUtils.round(this.value));
            }
            onValueChanged(value, true);
        }
    }

    /**
     * Side effect: re-parses the text into value and keeps the old value if the text is empty or
     * not a number. The field keeps the parsed number, while the return is passed through
     * MathUtils.round when decimals are off.
     */
    public float getValue(){
        float backupVal = value;
        try{
            value = Float.parseFloat(valueText.getText().toString());
        }
        catch (NumberFormatException ex){
            value = backupVal;
        }

        return allowDecimalSeparator ?  value : MathUtils.round(value);
    }
    public void setValue(float val){
        setValue(val, false);
    }

    /**
     * Values above MAXIMUM are clamped, e.g. 1234567 becomes 999999. A negative val leaves value
     * and the text unchanged, yet the listener is still called with that val.
     */
    public void setValue(float val, boolean userAction){
        if (val > MAXIMUM){
            val = MAXIMUM;
        }
        if (val >= MINIMUM){
            this.value = val;
            valueText.setText(allowDecimalSeparator ? value.toString() : "" +MathUtils.round(val));
        }
        onValueChanged(val, userAction);
    }

    /**
     * Each run does one step and posts a fresh instance after REPEAT_DELAY, so the loop ends on
     * the first run after both flags are cleared. At a bound the step does nothing, but posting
     * continues until release.
     */
    class RepetetiveUpdater implements Runnable {
        public void run() {
            // autoIncrement is checked first, so it wins whenever both flags are true; both start
            // false.
            if( autoIncrement ){
                increment();
                repeatUpdateHandler.postDelayed( new RepetetiveUpdater(), REPEAT_DELAY );
            }
            else if( autoDecrement ){
                decrement();
                repeatUpdateHandler.postDelayed( new RepetetiveUpdater(), REPEAT_DELAY );
            }
        }
    }


    /**
     * The RatingBar argument passed to the listener is always null.
     */
    private void onValueChanged(float vNew, boolean fromUser){
        if (changeListener != null){
            changeListener.onRatingChanged(null, vNew, fromUser);
        }
    }

    /***
     * Manual setting of keyboard type
     *
     * @param allow
     */
    public void setAllowDecimalSeparator(boolean allow){
        // Only the input type changes here; the current text is not reformatted until the next
        // step or setValue.
        this.allowDecimalSeparator = allow;

        if (valueText != null){
            if (allowDecimalSeparator){
                valueText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            else{
                valueText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            }
        }

    }
    public boolean getAllowDecimalSeparator(){
        return allowDecimalSeparator;
    }

    public EditText getTextEditor(){
        return valueText;
    }

    /***
     * Add listener for value changes.
     *
     * @param listener
     */
    public void setOnValueChangedListener(RatingBar.OnRatingBarChangeListener listener){
        // Passing null stops reporting, since onValueChanged checks for null.
        changeListener = listener;
    }
}
