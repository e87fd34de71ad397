package nl.sybelix.common.util;

import android.graphics.Color;

public class ColorUtil {

    /**
     * The same colour at 80% brightness, as used for a status bar above a coloured bar.
     */
    public static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
