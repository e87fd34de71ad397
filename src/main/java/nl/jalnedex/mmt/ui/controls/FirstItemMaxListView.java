/*
 * Grows list items near the top of the viewport and snaps scrolling to whole items. While
 * scrolling, each visible item's height is interpolated between a base height and a maximum, and
 * an item gets larger the closer its top is to the list top. Touch events feed a velocity tracker.
 * On release, the distance moved and the vertical speed decide whether to smooth-scroll to the
 * first or the last visible position. Both heights start at zero until setItemHeight and
 * setItemMaxHeight are called.
 */
package nl.jalnedex.mmt.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class FirstItemMaxListView extends ListView {

    private int mItemHeight = 0;
    private int mItemMaxHeight = 0;
    private VelocityTracker mVelocity = null;
    /**
     * Pixels per second, compared with the tracker's Y velocity computed in 1000 ms units.
     */
    private final float mEscapeVelocity = 2000;
    /**
     * Release movements of 20 px or less in Y skip snapping.
     */
    private final int mMinDistanceMoved = 20;
    private float mStartY = 0;

    private void init() {
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Items whose top lies within this distance get expanded
                int itemVisibilityLimit = mItemMaxHeight * 2;
                // Scan items to expand
                for(int i = FirstItemMaxListView.this.getFirstVisiblePosition(); i <= FirstItemMaxListView.this.getLastVisiblePosition(); i++)
                {
                    View currentItem = getViewByPosition(i, view);
                    if(currentItem != null)  {
                        // Taking the absolute value treats an item whose top is scrolled above the
                        // list the same as one whose top lies that far below the list top.
                        int topDistance = Math.abs(currentItem.getTop());
                        // If top of view is beyond the visibility limit, collapse it...
                        if(topDistance > itemVisibilityLimit) {
                            currentItem.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, mItemHeight));
                            // ..and jump out, can't be more visible.
                            break;
                        } else{
                            // Expand proportionally to the distance from the top
                            float multiplier = (float)(itemVisibilityLimit - topDistance) / (float)itemVisibilityLimit;
                            // Example: a max of 400 gives a limit of 800. A top at 200 yields 0.75
                            // × 400 = 300, while a top at 700 yields 50, which is raised to the
                            // base height. A top exactly at the limit yields 0, and the item is
                            // left unchanged.
                            int newSize = (int)(mItemMaxHeight * multiplier);
                            if(newSize != 0){
                                if(newSize < mItemHeight)
                                    currentItem.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, mItemHeight));
                                else
                                    currentItem.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, newSize));
                            }
                        }
                    }
                }
            }
        });
    }

    public FirstItemMaxListView(Context context) {
        super(context);
        init();
    }

    public FirstItemMaxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent aMotionEvent) {

        // Init our velocity tracking -and- set some other local vars
        if (aMotionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // An existing tracker is reused, and the DOWN event itself is passed on without being
            // added to it.
            if (mVelocity == null) mVelocity = VelocityTracker.obtain();
            mStartY = aMotionEvent.getY();

            return super.dispatchTouchEvent(aMotionEvent);
        } else if (aMotionEvent.getAction() == MotionEvent.ACTION_UP) {
            // Do some velocity tracing!
            if (mVelocity != null) {
                if (Math.abs(aMotionEvent.getY() - mStartY) > mMinDistanceMoved) {
                    mVelocity.computeCurrentVelocity(1000);
                    float velocity = mVelocity.getYVelocity();
                    // Example: a press at Y 300 and a release at 500 with velocity 2500 take this
                    // branch and exceed 2000, so the list snaps to the first visible position.
                    if (aMotionEvent.getY() > mStartY) {
                        // smooth scroll to top OR bottom, depending on speed and distance
                        if (velocity > mEscapeVelocity) {
                            // speed fling up
                            this.smoothScrollToPosition(this.getFirstVisiblePosition());
                        } else {
                            View view = getChildAt(0);
                            if (view != null) {
                                // go up or down, depending on where we are withing the child
                                if (view.getBottom() >= mItemMaxHeight / 2) {
                                    this.smoothScrollToPosition(this.getFirstVisiblePosition());
                                } else {
                                    smoothScrollToPosition(getLastVisiblePosition());
                                    smoothScrollToPosition(getLastVisiblePosition());
                                }
                            }
                        }
                    } else {
                        // smooth scroll to top OR bottom, depending on speed and distance
                        if (velocity < -mEscapeVelocity) {
                            // speed fling down
                            this.smoothScrollToPosition(this.getLastVisiblePosition());
                        } else {
                            // With the finger moving up, the second child's top decides the snap:
                            // a top within half the maximum height of the list top snaps to the
                            // last visible position.
                            View view = getChildAt(1);
                            if (view != null) {
                                // go up or down, depending on where we are withing the child
                                if (view.getTop() <= mItemMaxHeight / 2) {
                                    this.smoothScrollToPosition(this.getLastVisiblePosition());
                                } else {
                                    this.smoothScrollToPosition(this.getFirstVisiblePosition());
                                }
                            }
                        }
                    }
                }
                // The tracker goes back to the system pool and the field is cleared, so the next
                // press obtains a new one.
                mVelocity.recycle();
            }
            mVelocity = null;
            // A short movement skips this return and falls through below, where a fresh tracker is
            // obtained and the UP is still passed to the list.
            if (Math.abs(aMotionEvent.getY() - mStartY) > mMinDistanceMoved) {
                return super.dispatchTouchEvent(aMotionEvent);
            }
        }

        // Init our velocity tracking -and- set some other local vars
        if (mVelocity == null) {
            mVelocity = VelocityTracker.obtain();
            mStartY = aMotionEvent.getY();
        }
        mVelocity.addMovement(aMotionEvent);
        return super.dispatchTouchEvent(aMotionEvent);
    }

    public void setItemHeight(int aItemHeight) {
        mItemHeight = aItemHeight;
    }

    public void setItemMaxHeight(int aItemMaxHeight) {
        mItemMaxHeight = aItemMaxHeight;
    }

    /**
     * Visible positions map to children by offset: with first visible 5 and three children,
     * position 6 returns child 1. Positions outside that range get a new, unattached view built by
     * the adapter.
     */
    public View getViewByPosition(int pos, AbsListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

}
