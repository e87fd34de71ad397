/*
 * Extends the library's sliding panel with an adapter layer. setPanelSlideListener wraps the
 * caller's listener in one library listener, a bridge that turns each library state change into a
 * per-state callback. Only the latest bridge stays registered, tracked in mListenerBridge.
 * setPanelState maps this class's PanelState onto the library's by constant name.
 */
package nl.sybelix.common.ui.SlidingUpPanelLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The served sliding panel with the single-listener API this code was written against: one
 * PanelSlideListener with a callback per state, and its own PanelState.
 */
public class SlidingUpPanelLayout extends com.sothree.slidinguppanel.SlidingUpPanelLayout {

    /**
     * The names must match the library's PanelState constants, because setPanelState converts them
     * with valueOf on the name.
     */
    public enum PanelState {
        EXPANDED,
        COLLAPSED,
        ANCHORED,
        HIDDEN,
        DRAGGING
    }

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelExpanded(View panel);

        void onPanelCollapsed(View panel);

        void onPanelAnchored(View panel);

        void onPanelHidden(View panel);
    }

    /**
     * The library listener registered for the caller's listener. It is kept so the next
     * setPanelSlideListener call can remove it.
     */
    private com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener mListenerBridge;

    public SlidingUpPanelLayout(Context context) {
        super(context);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces the previous listener. The new state of a change picks the callback; DRAGGING has
     * none.
     */
    public void setPanelSlideListener(final PanelSlideListener listener) {
        // Removing the old bridge first keeps a single caller listener active. Without it, both
        // the old and new listeners would keep receiving events.
        if (mListenerBridge != null) {
            removePanelSlideListener(mListenerBridge);
        }
        // The bridge captures the caller's listener and passes the slide offset through unchanged.
        mListenerBridge = new com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                listener.onPanelSlide(panel, slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState previousState,
                                            com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState newState) {
                // Only the new state picks the callback. For example, COLLAPSED to DRAGGING to
                // EXPANDED gives a single onPanelExpanded call.
                switch (newState) {
                    case EXPANDED:
                        listener.onPanelExpanded(panel);
                        break;
                    case COLLAPSED:
                        listener.onPanelCollapsed(panel);
                        break;
                    case ANCHORED:
                        listener.onPanelAnchored(panel);
                        break;
                    case HIDDEN:
                        listener.onPanelHidden(panel);
                        break;
                    default:
                        break;
                }
            }
        };
        addPanelSlideListener(mListenerBridge);
    }

    public void setPanelState(PanelState state) {
        // Converts by constant name, so ANCHORED becomes the library's ANCHORED. A name the
        // library lacks makes valueOf throw IllegalArgumentException.
        setPanelState(com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.valueOf(state.name()));
    }
}
