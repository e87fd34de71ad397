/*
 * Recolours a drawable with a single colour value through an SRC_IN filter, so only its opaque
 * shape is painted.
 */
package nl.jalnedex.mmt.util;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public class DrawableThemer {
   public static Drawable ThemedDrawable(Drawable input, int colorRecourse){
        input.mutate().setColorFilter(
                new PorterDuffColorFilter(colorRecourse, PorterDuff.Mode.SRC_IN));
        return input;
    }
}
