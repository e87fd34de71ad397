/*
 * Static Twitter tile: each constructor inflates tile_twitter into the card, and with no loading
 * step the card shows only what that layout holds.
 */
package nl.jalnedex.mmt.ui.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import nl.jalnedex.mmt.R;

public class OverviewTwitterCard extends FrameLayout {

    public OverviewTwitterCard(Context context) {
        super(context);
        setup();
    }

    public OverviewTwitterCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OverviewTwitterCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        View.inflate(getContext(), R.layout.tile_twitter, this);
    }


}
