package nl.sybelix.common.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line TextView that shrinks its text size until the text fits its width. The size from the
 * layout is the largest it uses.
 */
public class FontFitTextView extends TextView {

    private final float mMaxTextSize;

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
        setSingleLine();
    }

    private void refitText(String text, int width) {
        int available = width - getPaddingLeft() - getPaddingRight();
        // Also true while TextView's constructor sets the first text, before this view is laid out.
        if (available <= 0) {
            return;
        }
        Paint paint = new Paint(getPaint());
        paint.setTextSize(mMaxTextSize);
        float textWidth = paint.measureText(text);
        // The width grows in step with the size, e.g. text 300 px wide at 40 px in 240 px gives 32 px.
        float size = textWidth > available ? mMaxTextSize * available / textWidth : mMaxTextSize;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refitText(text.toString(), getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            refitText(getText().toString(), w);
        }
    }
}
