/*
 * Shows a panel of live run statistics (time, distance and speed with their units), bound one way
 * from the shared ActivityViewModel. The panel starts shifted right by the full screen width, and
 * callers slide it in by passing a pixel offset to setTranslationX, which is measured against the
 * screen width stored at view creation and after each configuration change.
 */
package nl.jalnedex.mmt.fragments.activity;

import static com.bindroid.BindingMode.ONE_WAY;
import static com.bindroid.ui.UiBinder.bind;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bindroid.converters.ToStringConverter;

import nl.jalnedex.core.ui.converters.TimeConverter;
import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.jalnedex.mmt.R;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.util.ScreenUtil;

public class ActivityStatOverlayFragment extends Fragment {

    private Context mContext;
    private int mScreenWidth;
    private View mOverlayView;
    private ActivityViewModel mViewModel;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mViewModel = ActivityViewModel.getInstance();
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mOverlayView = inflater.inflate(R.layout.activity_display_overlay_stats, container, false);
        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_activity_stat_overlay));

        // The screen width is the distance the panel travels between fully hidden and fully shown.
        mScreenWidth = ScreenUtil.getScreenSize(mContext).x;

        // De view staat standaard volledig uit beeld
        mOverlayView.setTranslationX(mScreenWidth);

        // Bind de stat data
        bind(mOverlayView, R.id.lblOverlayTime, "Text", mViewModel.mDataViewModel, "RunningTime", ONE_WAY, new TimeConverter());
        bind(mOverlayView, R.id.lblOverlayDistance, "Text", mViewModel.mDataViewModel, "Distance", ONE_WAY);
        // The unit is inserted into the "%s" placeholder after the localized label text.
        bind(mOverlayView, R.id.lblOverlayDistanceUnit, "Text", mViewModel.mDataViewModel, "DistanceUnit", ONE_WAY, new ToStringConverter(getString(R.string.distance) + " (%s)"));

        bind(mOverlayView, R.id.lblOverlaySpeed, "Text", mViewModel.mDataViewModel, "Speed", ONE_WAY);
        bind(mOverlayView, R.id.lblOverlaySpeedUnit, "Text", mViewModel.mDataViewModel, "SpeedUnit", ONE_WAY, new ToStringConverter(getString(R.string.speed) + " (%s)"));

        return mOverlayView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only updates the stored width; the panel's current translation stays the same until the
        // next setTranslationX call.
        mScreenWidth = ScreenUtil.getScreenSize(mContext).x;
    }

    /**
     * An offset of 0 keeps the panel fully off screen and an offset equal to the screen width
     * shows it fully; with a width of 1080 and an offset of 540 the panel is shifted 540 pixels,
     * half visible. Calls made before the view exists are ignored.
     */
    public void setTranslationX(int positionOffsetPixels) {
        if (mOverlayView != null) {
            mOverlayView.setTranslationX(mScreenWidth - positionOffsetPixels);
        }
    }
}
