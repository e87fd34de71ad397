/*
 * Drives a five-bar GPS signal indicator in the action bar. Its ViewSwitcher shows a loading child
 * while the strength is 0 and the bars child otherwise. The provider receives activity callbacks
 * through ActivitySubscriptionManager, but only updateGpsSignal does any work. Tapping the item
 * opens the system settings screen.
 */
package nl.jalnedex.mmt.actionbar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.v4.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.activity.ActivitySubscriptionManager;
import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.interfaces.ActivityActivityListener;
import nl.jalnedex.mmt.R;

public class GpsSignalActionProvider extends ActionProvider implements ActivityActivityListener {
    private String TAG="GPS";

    /**
     * One static intent is shared by every instance and reused for each tap.
     */
    private static final Intent sSettingsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
    private final Context mContext;

    /**
     * Starts true to match the switcher's first child, which updateGpsSignal treats as the loading
     * view (child 0).
     */
    private boolean currentlyDisplayingLoading = true;
    private ViewSwitcher viewSwitcher;

    protected View imgGpsBar1;
    protected View imgGpsBar2;
    protected View imgGpsBar3;
    protected View imgGpsBar4;
    protected View imgGpsBar5;

    public GpsSignalActionProvider(Context context) {
        super(context);
        mContext = context;
        // Subscribes before any view exists, so updateGpsSignal may be called while viewSwitcher
        // is still null. Its null check covers that case.
        ActivitySubscriptionManager.getInstance().subscribe(this);
    }

    @Override
    public View onCreateActionView() {
        // The layout's root must be a ViewSwitcher for this cast to work. It is inflated without a
        // parent because the action bar attaches it.
        viewSwitcher = (ViewSwitcher) LayoutInflater.from(mContext).inflate(R.layout.activity_gps_signal, null);
        
        imgGpsBar1 = viewSwitcher.findViewById(R.id.imgGpsBar1);
        imgGpsBar2 = viewSwitcher.findViewById(R.id.imgGpsBar2);
        imgGpsBar3 = viewSwitcher.findViewById(R.id.imgGpsBar3);
        imgGpsBar4 = viewSwitcher.findViewById(R.id.imgGpsBar4);
        imgGpsBar5 = viewSwitcher.findViewById(R.id.imgGpsBar5);
        ProgressBar progressBar=(ProgressBar) viewSwitcher.findViewById(R.id.shared_gps_progress);
        // Only a shown indicator follows the signal: a rebuilt menu or a closed screen drops this one.
        viewSwitcher.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                ActivitySubscriptionManager.getInstance().subscribe(GpsSignalActionProvider.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                ActivitySubscriptionManager.getInstance().unsubscribe(GpsSignalActionProvider.this);
            }
        });

        return viewSwitcher;
    }

    @Override
    public boolean onPerformDefaultAction() {
        mContext.startActivity(sSettingsIntent);
        // Returning true reports the tap as handled, so no other default action runs.
        return true;
    }


    /**
     * This and the other empty listener callbacks leave the indicator unchanged for those events.
     */
    @Override
    public void updateDisplay() {
    }

    @Override
    public void onStatusMessageChanged() {}

    @Override
    public void onSignalReceived(Location l) {

    }

    @Override
    public void locationChanged(Location l) {
    }

    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    /**
     * Does nothing until onCreateActionView has run, since the switcher and the bar views are
     * assigned there.
     */
    @Override
    public void updateGpsSignal(BaseApplication app) {
        if(app.getLocationManager()!=null && viewSwitcher!=null){
            // A strength of 0 means no fix and shows the loading child. Values 1 to 5 light that
            // many bars, and any value above 5 lights all five.
            int strength = app.getLocationManager().getGpsStrength();

            // flip from loading to displaying signal strength view if necessary
            if ((currentlyDisplayingLoading && strength != 0) || (!currentlyDisplayingLoading && strength == 0))
            {
                // The child is switched only when the state changes. For example, going from 0 to
                // 3 switches to child 1, and later going from 3 to 4 leaves the switcher alone.
                viewSwitcher.setDisplayedChild(strength == 0 ? 0 : 1);
            }

            currentlyDisplayingLoading = strength == 0;

            // Load the on and off bar drawables
            Drawable shapeGpsOn = app.getResources().getDrawable(R.drawable.shape_gps_on);
            Drawable shapeGpsOff = app.getResources().getDrawable(R.drawable.shape_gps_off);

            // Every bar is reset to off before bars are lit up to the strength. A drop from 4 to 2
            // therefore turns bars 3 and 4 off again.
            imgGpsBar1.setBackgroundDrawable(shapeGpsOff);
            imgGpsBar2.setBackgroundDrawable(shapeGpsOff);
            imgGpsBar3.setBackgroundDrawable(shapeGpsOff);
            imgGpsBar4.setBackgroundDrawable(shapeGpsOff);
            imgGpsBar5.setBackgroundDrawable(shapeGpsOff);

            if (strength >= 1) imgGpsBar1.setBackgroundDrawable(shapeGpsOn);
            if (strength >= 2) imgGpsBar2.setBackgroundDrawable(shapeGpsOn);
            if (strength >= 3) imgGpsBar3.setBackgroundDrawable(shapeGpsOn);
            if (strength >= 4) imgGpsBar4.setBackgroundDrawable(shapeGpsOn);
            if (strength >= 5) imgGpsBar5.setBackgroundDrawable(shapeGpsOn);
        }
    }

    @Override
    public void updateLiveTab() {

    }

    @Override
    public void pushTestData(Activity owner, String filename) {

    }

    @Override
    public void clearAndRemoveAllSessionData() {
    }

    @Override
    public void prepareTraining() {
    }

    @Override
    public void createMapPin(IntervalBucket rest) {
    }
}
