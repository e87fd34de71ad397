package nl.sybelix.common.converters;

import android.content.res.Resources;

/**
 * Uses the system display metrics, so no Context is needed.
 */
public class DpConverter {

    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
