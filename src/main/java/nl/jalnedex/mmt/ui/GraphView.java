package nl.jalnedex.mmt.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import nl.jalnedex.mmt.R;

/**
 * Bar graph of the last interval speeds, oldest on the left. The highest speed fills the height;
 * with no speed above 0 the graph is empty.
 */
public class GraphView extends View {

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double[] mSpeeds = new double[0];

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBarPaint.setColor(getResources().getColor(R.color.brand_contrast_main));
    }

    public void update(double[] speeds) {
        mSpeeds = speeds;
        invalidate();
    }

    public void clear() {
        mSpeeds = new double[0];
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double max = 0;
        for (double speed : mSpeeds) {
            max = Math.max(max, speed);
        }
        if (max <= 0) {
            return;
        }
        // Each bar gets an equal slot and leaves a fifth of it free as a gap.
        float slot = (float) getWidth() / mSpeeds.length;
        float gap = slot / 5;
        int height = getHeight();
        for (int i = 0; i < mSpeeds.length; i++) {
            float top = height - (float) (mSpeeds[i] / max * height);
            canvas.drawRect(i * slot + gap / 2, top, (i + 1) * slot - gap / 2, height, mBarPaint);
        }
    }
}
