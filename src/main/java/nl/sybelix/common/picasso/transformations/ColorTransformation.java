/*
 * A Picasso Transformation that recolours an image. It draws the source into a new ARGB_8888
 * bitmap of the same size, then recycles the source. The colour is part of key, so each colour is
 * cached apart.
 */
package nl.sybelix.common.picasso.transformations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.squareup.picasso.Transformation;

/**
 * Paints every visible pixel in the one colour and keeps the alpha, so an icon takes that colour.
 */
public class ColorTransformation implements Transformation {

    private final int color;

    public ColorTransformation(int color) {
        this.color = color;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // SRC_IN keeps each source pixel's alpha and takes the colour from the filter, so a
        // half-transparent edge stays half-transparent in the new colour.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(output).drawBitmap(source, 0, 0, paint);
        // Picasso requires the source to be recycled when a different bitmap is returned.
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        return "color(" + color + ")";
    }
}
