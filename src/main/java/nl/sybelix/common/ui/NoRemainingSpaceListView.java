/*
 * ListView that, before each draw, resizes its last child to fill the screen height left after the
 * action bar and the other attached children.
 */
package nl.sybelix.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import nl.sybelix.common.util.ScreenUtil;

public class NoRemainingSpaceListView extends ListView {
    private final Context mContext;
    public NoRemainingSpaceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int height = 0;
        // getChildAt indexes attached children, so absent ones are null and add nothing. Example:
        // three 400-high items, screen y 1920, action bar 168 give the footer 1920 - 168 - 1200 =
        // 552.
        for (int i = 0; i < getCount() - 1; i++) {
            View item = getChildAt(i);
            if (item != null)
                height += item.getHeight();
        }
        View footer = getChildAt(getCount() - 1);
        if (footer != null)
        {
            ViewGroup.LayoutParams params = footer.getLayoutParams();
            params.height = ScreenUtil.getScreenSize(mContext).y - ScreenUtil.actionBarHeight(mContext) - height;
            footer.setLayoutParams(params);
        }

        super.onDraw(canvas);
    }
}
