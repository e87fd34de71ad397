/*
 * Renders map marker bitmaps with text drawn over a graphic. writeOnDrawable copies and scales a
 * bitmap drawable, then prints a bold value above a smaller unit label. createDistanceBitmap
 * paints any drawable onto a new square bitmap and centres a label whose colour follows the
 * brightness of the given colour. Both size their text from the display density.
 */
package nl.jalnedex.core.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import nl.sybelix.common.converters.DpConverter;

public class MarkerUtil {

    /**
     * Precondition: drawable must be a BitmapDrawable, otherwise the cast throws
     * ClassCastException.
     */
    public static Bitmap writeOnDrawable(Context context, Drawable drawable, String textToWrite, String unit) {
        final float scale = context.getResources().getDisplayMetrics().density;

        Bitmap bm = ((BitmapDrawable)drawable).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        Bitmap b = Bitmap.createScaledBitmap(bm, DpConverter.dpToPx(40), DpConverter.dpToPx(50), false);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Style.FILL);
        paint.setColor(Color.WHITE);
        //bigTextSize = 12dp
        paint.setTextSize((float) (12 * scale + 0.5f));
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        Paint unitPaint = new Paint();
        unitPaint.setAntiAlias(true);
        unitPaint.setStyle(Style.FILL);
        unitPaint.setColor(Color.WHITE);
        //unitTextSize = 6dp
        unitPaint.setTextSize((float)(6 * scale + 0.5f));
        unitPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

        float textWidth = paint.measureText(textToWrite);
        float unitWidth = unitPaint.measureText(unit);
        Canvas canvas = new Canvas(b);

        // For a 100px-high bitmap, getHeight()/3 is the integer 33, so the value baseline lands at
        // 39.6px and the unit's at 56.1px, putting the unit under the value.
        canvas.drawText(textToWrite, b.getWidth()/2 - textWidth/2, b.getHeight()/3 * 1.2f, paint);
        canvas.drawText(unit, b.getWidth()/2 - unitWidth/2, b.getHeight()/3 * 1.7f, unitPaint);

        return b;
    }

    /**
     * The dot (already filled with the race colour) as a 20dp bitmap with the label centred on it.
     * The label is black on a light colour and white on a dark one.
     */
    public static Bitmap createDistanceBitmap(Context context, Drawable dot, String label, int color) {
        final float scale = context.getResources().getDisplayMetrics().density;
        int size = DpConverter.dpToPx(20);

        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        dot.setBounds(0, 0, size, size);
        dot.draw(canvas);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Style.FILL);
        // Perceived brightness weights the 0-255 channels 0.299/0.587/0.114, and a score above 186
        // counts as light. Pure yellow (255,255,0) scores 225.9 and gets black text; pure red
        // scores 76.2 and gets white.
        boolean light = Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114 > 186;
        paint.setColor(light ? Color.BLACK : Color.WHITE);
        //textSize = 10dp
        paint.setTextSize((float) (10 * scale + 0.5f));
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);

        // The baseline sits half the text height below the centre.
        canvas.drawText(label, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);

        return b;
    }
}
