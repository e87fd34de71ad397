/*
 * A plain FrameLayout subclass whose constructors only pass their arguments on. It inflates no
 * layout and loads no data.
 */
package nl.jalnedex.mmt.ui.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class OverviewProfileCard extends FrameLayout {
    public OverviewProfileCard(Context context) {
        super(context);
    }

    public OverviewProfileCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverviewProfileCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
