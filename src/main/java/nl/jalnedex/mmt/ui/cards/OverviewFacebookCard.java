/*
 * Inflates a fixed layout into the card and binds no data. Every constructor calls setup, so cards
 * made in code and from XML look the same, and unlike the tile cards there is no onLoad.
 */
package nl.jalnedex.mmt.ui.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import nl.jalnedex.mmt.R;

public class OverviewFacebookCard extends FrameLayout {
    public OverviewFacebookCard(Context context) {
        super(context);
        setup();
    }

    public OverviewFacebookCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OverviewFacebookCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        View.inflate(getContext(), R.layout.tile_facebook, this);
    }
}
