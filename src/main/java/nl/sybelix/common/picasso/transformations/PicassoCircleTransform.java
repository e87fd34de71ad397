package nl.sybelix.common.picasso.transformations;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Crops the centre square of the image to a circle. The circle is first filled with the background
 * colour, which shows through transparent parts of the image (such as a placeholder icon).
 */
public class PicassoCircleTransform implements Transformation {

    private final int backgroundColor;

    public PicassoCircleTransform(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * @param transparentBackground true leaves the circle without a fill, false fills it white
     */
    public PicassoCircleTransform(boolean transparentBackground) {
        this(transparentBackground ? Color.TRANSPARENT : Color.WHITE);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        if (squared != source) {
            source.recycle();
        }

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        float r = size / 2f;

        Paint background = new Paint();
        background.setAntiAlias(true);
        background.setColor(backgroundColor);
        canvas.drawCircle(r, r, r, background);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawCircle(r, r, r, paint);

        squared.recycle();
        return output;
    }

    @Override
    public String key() {
        return "circle(" + backgroundColor + ")";
    }
}
