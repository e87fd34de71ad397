package nl.sybelix.common.picasso.transformations;

import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;

import com.squareup.picasso.Transformation;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Leaves the bitmap as it is, but computes its Palette while Picasso is still on its worker
 * thread. Once the image is shown, getPalette gives that palette for the shown bitmap.
 */
public class PaletteTransformation implements Transformation {

    private static final PaletteTransformation INSTANCE = new PaletteTransformation();
    private static final Map<Bitmap, Palette> CACHE = new WeakHashMap<>();

    public static PaletteTransformation instance() {
        return INSTANCE;
    }

    /**
     * A bitmap that did not pass through this transformation gets its palette computed here.
     */
    public static Palette getPalette(Bitmap bitmap) {
        Palette palette;
        synchronized (CACHE) {
            palette = CACHE.get(bitmap);
        }
        return palette != null ? palette : Palette.from(bitmap).generate();
    }

    private PaletteTransformation() {
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Palette palette = Palette.from(source).generate();
        synchronized (CACHE) {
            CACHE.put(source, palette);
        }
        return source;
    }

    @Override
    public String key() {
        return "palette";
    }
}
