/*
 * Runs the workout screen. It shows a sliding-up panel around a view pager of info, split and map
 * fragments, a stat overlay, and start, stop, pause, reset and GPS buttons whose text, visibility
 * and clicks are bound to the shared ActivityViewModel singleton. onCreate subscribes the screen
 * to ActivitySubscriptionManager, attaches and creates the view model, builds the fragments and
 * wires the bindings. onResume and onPause forward to the view model, and onDestroy tears it all
 * down. View-model callbacks arrive through ActivityActivityListener and are routed to the page
 * fragments, while stopping opens ActivitySaveActivity for a result.
 */
package nl.jalnedex.mmt.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.bindroid.ui.UiBinder;
import com.google.gson.Gson;

import java.util.ArrayList;

import nl.jalnedex.bindroid.commands.CommandBinder;
import nl.jalnedex.bindroid.commands.CommandListener;
import nl.jalnedex.bindroid.converters.IntToStringConverter;
import nl.jalnedex.bindroid.converters.IntToVisibilityConverter;
import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.activity.ActivitySubscriptionManager;
import nl.jalnedex.core.activity.Inschrijving;
import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.interfaces.ActivityActivityListener;
import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.actionbar.GpsSignalActionProvider;
import nl.jalnedex.mmt.fragments.activity.ActivityInfoFragment;
import nl.jalnedex.mmt.fragments.activity.ActivityMapFragment;
import nl.jalnedex.mmt.fragments.activity.ActivityPagerFragment;
import nl.jalnedex.mmt.fragments.activity.ActivitySetUpFragment;
import nl.jalnedex.mmt.fragments.activity.ActivitySplitFragment;
import nl.jalnedex.mmt.fragments.activity.ActivityStatOverlayFragment;
import nl.jalnedex.mmt.interfaces.ActivityKeyListener;
import nl.jalnedex.mmt.interfaces.ActivitySetupListener;
import nl.jalnedex.mmt.ui.MmtDialogHelpers;
import nl.sybelix.common.interfaces.ActionBarFragmentListener;
import nl.sybelix.common.interfaces.FragmentListener;
import nl.sybelix.common.ui.SlidingUpPanelLayout.SlidingUpPanelLayout;
import nl.sybelix.common.ui.SlidingUpPanelLayout.SlidingUpPanelLayout.PanelSlideListener;
import nl.sybelix.common.ui.SlidingUpPanelLayout.SlidingUpPanelLayout.PanelState;
import nl.sybelix.common.util.ScreenUtil;

/**
 * Implements the listener interfaces so the view model, pager and setup fragments can call
 * straight back into this screen. Several callbacks are empty. The ones that do work use the
 * fragment fields created in onCreate.
 */
public class ActivityActivity extends BaseActivity implements ActivityActivityListener, ActivityPagerFragment.pagerFragmentListener, ActivitySetupListener, ActionBarFragmentListener, FragmentListener {

    /**
     * Views
     */
    private SlidingUpPanelLayout mSlidingLayout;

    /**
     * Info, split, map and overlay are new instances made in onCreate, while the pager and setup
     * fragments come from the layout. clearAndRemoveAllSessionData, prepareTraining and
     * updateDisplay use these fields without null checks, so they rely on onCreate having run.
     */
    private ActivityInfoFragment mActivityInfoFragment;
    private ActivityPagerFragment mActivityPagerFragment;
    private ActivityMapFragment mActivityMapFragment;
    private ActivitySplitFragment mActivitySplitFragment;
    private ActivityStatOverlayFragment mActivityOverlayFragment;
    private ActivitySetUpFragment mActivitySetupFragment;

    /**
     * Singleton taken in onCreate and fetched again in onResume if it is still null.
     */
    private ActivityViewModel mViewModel;


    /**
     * Methods
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Has to be called before super
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        // Force default audio stream to use multimedia -> default volume buttons control music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_activity);

        // Undone in onDestroy. onResume calls notifyResume on the same manager.
        ActivitySubscriptionManager.getInstance().subscribe(this);

        mViewModel = ActivityViewModel.getInstance();
        // attach(this) comes before create(), and onDestroy runs destroy() then detach() in the
        // reverse order.
        mViewModel.attach(this);
        mViewModel.create();

        // Both are found by container id and cast without a null check. The calls just below,
        // FillViewPager and fixLayoutOnConfigChange, dereference them, so the layout must declare
        // both fragments.
        mActivityPagerFragment = (ActivityPagerFragment) getSupportFragmentManager().findFragmentById(R.id.pager_container);
        mActivitySetupFragment = (ActivitySetUpFragment) getSupportFragmentManager().findFragmentById(R.id.activitySetupContainer);

        mActivityInfoFragment = new ActivityInfoFragment();
        mActivityMapFragment = new ActivityMapFragment();
        mActivitySplitFragment = new ActivitySplitFragment();
        mActivityOverlayFragment = new ActivityStatOverlayFragment();

        // The list order fixes the pager pages: info is page 0, split is page 1 and map is page 2.
        // onPageScrolled and fixLayoutOnConfigChange treat page 0 as the page where the overlay
        // stays in view.
        ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();

        fragmentList.add(mActivityInfoFragment);
        fragmentList.add(mActivitySplitFragment);
        fragmentList.add(mActivityMapFragment);

        replaceFragment(R.id.overlay_stat_container, mActivityOverlayFragment, false);

        mActivityPagerFragment.FillViewPager(fragmentList);

        mSlidingLayout = (SlidingUpPanelLayout) findViewById(R.id.activity_sliding_layout);

        mSlidingLayout.setPanelSlideListener(new mSlidingLayoutListener());

        /**
         * When not running and the intent asks for it, expand the pane shortly after start (portrait only)
         */
        if (!mApp.getRunData().isRunning() && getIntent() != null && getIntent().getBooleanExtra("ExpandPaneOnStartBoolean", false) == true) {
            // The Handler is created on the main thread, so the Runnable runs there after 1000 ms.
            // The orientation is checked when the Runnable runs rather than now, because the
            // device may rotate during that second.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
                        mSlidingLayout.setPanelState(PanelState.EXPANDED);
                }

            }, 1000);
        }

        // The prompt is shown only to users who are not logged in.
        if (!mApp.isLoggedIn()) {
            MmtDialogHelpers.showMaakAccountMelding(this, getString(R.string.activity_register_dialog_message));
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.show();
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getString(R.string.workout));
        }

        // All four panels watch the same State property of mDataViewModel, each with its own
        // converter argument from 1 to 4.
        UiBinder.bind(this, R.id.pnlGpsUit, "Visibility", mViewModel.mDataViewModel, "State", new IntToVisibilityConverter(1));
        UiBinder.bind(this, R.id.pnlGpsZoeken, "Visibility", mViewModel.mDataViewModel, "State", new IntToVisibilityConverter(2));
        UiBinder.bind(this, R.id.pnlButtonsAan, "Visibility", mViewModel.mDataViewModel, "State", new IntToVisibilityConverter(3));
        UiBinder.bind(this, R.id.pnlButtonsUit, "Visibility", mViewModel.mDataViewModel, "State", new IntToVisibilityConverter(4));

        // Both button labels follow PausedState. Each converter gets its own number, 1 for start
        // and 3 for pause, plus the two strings it chooses between.
        UiBinder.bind(this, R.id.btnStart, "Text", mViewModel.mDataViewModel, "PausedState", new IntToStringConverter(1, getString(R.string.activity_button_start), getString(R.string.activity_button_continue)));
        UiBinder.bind(this, R.id.btnPauze, "Text", mViewModel.mDataViewModel, "PausedState", new IntToStringConverter(3, getString(R.string.activity_button_autopaused), getString(R.string.activity_button_pause)));

        // Each click runs the matching view-model command, so the start and stop listeners added
        // below fire on button presses.
        CommandBinder.bind(this.findViewById(R.id.btnStart), mViewModel.getStartCommand());
        CommandBinder.bind(this.findViewById(R.id.btnStop), mViewModel.getStopCommand());
        CommandBinder.bind(this.findViewById(R.id.btnPauze), mViewModel.getPauseCommand());
        CommandBinder.bind(this.findViewById(R.id.btnReset), mViewModel.getResetCommand());
        CommandBinder.bind(this.findViewById(R.id.btnSearchGPS), mViewModel.getSearchGpsCommand());
        CommandBinder.bind(this.findViewById(R.id.btnEnableGPS), mViewModel.getEnableGpsCommand());

        // onBeforeInvoke returns true so the start command always goes ahead. The toast appears
        // only when DelayedStartSet stored a nonzero delay; for example, after DelayedStartSet(10)
        // it shows the message followed by " 10". After the command runs, the panel collapses.
        mViewModel.getStartCommand().addCommandListener(new CommandListener() {
            @Override
            public boolean onBeforeInvoke() {
                if (mViewModel.delayedStartTime != 0) {
                    Toast.makeText(getBaseContext(), getString(R.string.activity_shared_delayed_start_message_toast) + " " + mViewModel.delayedStartTime, Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            @Override
            public void onAfterInvoke() {
                Log.i("mSlidingLayout", "collapsing pane");
                mSlidingLayout.setPanelState(PanelState.COLLAPSED);
            }
        });

        // Only logged-in users get the save screen. It is started with request code 1, which
        // onActivityResult handles.
        mViewModel.getStopCommand().addCommandListener(new CommandListener() {
            @Override
            public void onAfterInvoke() {
                if (mApp.isLoggedIn())
                    showTijdOpslaanMelding();
            }
        });

        // Runs once at creation, so the starting orientation gets the same setup visibility and
        // overlay position as any later configuration change.
        fixLayoutOnConfigChange();

        // handleIntent also runs from onNewIntent, so an intent sent to an existing instance is
        // treated the same way.
        if (getIntent() != null)
            handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }


    /**
     * Acts only when the extras contain "key_inschrijving". The JSON string is parsed by Gson into
     * an Inschrijving, and the run data is reset before it is set, so the reset cannot clear the
     * new value.
     */
    private void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras != null && extras.containsKey("key_inschrijving")) {
            Log.d("ActivityActivity", "Received inschrijving model");

            String modelJson = extras.getString("key_inschrijving");
            Inschrijving inschrijving = new Gson().fromJson(modelJson, Inschrijving.class);

            BaseApplication app = ((BaseApplication) getApplication());

            app.getRunData().reset();
            app.getRunData().setInschrijving(inschrijving);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the orientation-dependent layout after the framework handles the change.
        super.onConfigurationChanged(newConfig);

        fixLayoutOnConfigChange();
    }

    /**
     * Method for fixing changes on device orientation
     */
    private void fixLayoutOnConfigChange() {
        // The view is null until the setup fragment has created it. In that case its visibility is
        // left alone and only the overlay position is updated.
        View setupView = mActivitySetupFragment.getView();

        Resources res = getResources();
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (setupView != null)
                setupView.setVisibility(View.GONE);
        } else {
            if (setupView != null)
                setupView.setVisibility(View.VISIBLE);
        }

        // The overlay stays at 0 on the first page. On any other page it is shifted right by the
        // full screen width; for example, on page 2 of a 1080 px wide screen, translationX becomes
        // 1080.
        int posX = 0;
        if (mActivityPagerFragment.mViewPager.getCurrentItem() != 0) {
            posX = ScreenUtil.getScreenSize(ActivityActivity.this).x;
        }

        mActivityOverlayFragment.setTranslationX(posX);
    }

    /**
     * Add items to the actionbar menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The GPS item is added in code after inflation and always shown in the bar. A new
        // GpsSignalActionProvider is built each time the menu is created, which also happens after
        // invalidateOptionsMenu in onResume.
        getMenuInflater().inflate(R.menu.main_actions, menu);

        // Add GPS signal indicator to menubar
        MenuItem gpsSignalMenuItem = menu.add(getString(R.string.action_gps));
        gpsSignalMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setActionProvider(gpsSignalMenuItem, new GpsSignalActionProvider(this));

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.workout);

        // mApp is taken from the application again before being passed to the view model's resume.
        mApp = (MmtApplication) getApplication();

        if (mViewModel == null) mViewModel = ActivityViewModel.getInstance();
        mViewModel.resume(mApp);

        ActivitySubscriptionManager.getInstance().notifyResume();

        invalidateOptionsMenu();
    }

    @Override
    public void onPause() {
        super.onPause();

        mViewModel.pause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The key listener gets the first chance. If it returns true, onBackPressed is
                // skipped.
                if (mKeyListener == null || !mKeyListener.onMenuBackDown()) {
                    onBackPressed();
                }
                break;

            // Action that opens settings screen, then falls through to the default handling
            case R.id.action_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);

            default:
                retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Boolean is null only when there is no key listener, and then super handles the key.
        // Any listener answer, including false, is returned as is, and super is then not called.
        Boolean isConsumed = null;
        if (mKeyListener != null) {
            isConsumed = mKeyListener.onKeyListenerDown(keyCode, event);
        }

        if (isConsumed != null) return isConsumed;

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 comes from showTijdOpslaanMelding. Result codes 108 and 109 are passed on
        // to this screen's caller before it closes. Any other result only refreshes the map.
        if (requestCode == 1) {
            if (resultCode == 108 || resultCode == 109) {
                Log.i("OPSLAAN", "Tijd opgeslagen, nu main met code: " + resultCode);
                setResult(resultCode);
                finish();                                       // Close training page & go back to main page
            } else {
                updateDisplay();
            }
        }
        if (requestCode == 3 && resultCode == RESULT_OK) {
            updateDisplay();
        }
    }

    @Override
    protected void onDestroy() {
        // Reverses onCreate: the view model is destroyed and detached, and then the subscription
        // is removed.
        mViewModel.destroy();

        mViewModel.detach();
        ActivitySubscriptionManager.getInstance().unsubscribe(this);
        super.onDestroy();
    }

    /**
     * Methods
     */
    private void showTijdOpslaanMelding() {
        Intent viewIntent = new Intent().setClass(this, ActivitySaveActivity.class);
        startActivityForResult(viewIntent, 1);
    }

    /**
     * Only onPanelCollapsed does anything, calling invalidate on the info fragment. The other
     * panel events are ignored.
     */
    private class mSlidingLayoutListener implements PanelSlideListener {

        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelExpanded(View panel) {
        }

        @Override
        public void onPanelCollapsed(View panel) {
            mActivityInfoFragment.invalidate();
        }

        @Override
        public void onPanelAnchored(View panel) {
        }

        @Override
        public void onPanelHidden(View panel) {
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {

        // Moves the overlay only while scrolling from page 0 toward page 1, by the same pixel
        // offset, so it slides out with the page. For example, halfway across a 1080 px screen,
        // positionOffsetPixels is 540 and the overlay is translated by 540. Scrolls at other
        // positions leave it where it is.
        if (position == 0 && positionOffset > 0) {

            Log.i("OFFSET", positionOffsetPixels + ", " + positionOffset);
            mActivityOverlayFragment.setTranslationX(positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /* Interfaces */
    @Override
    public void createMapPin(IntervalBucket inschrijving) {
        // The map fragment exists from onCreate, but it gets a pin only once it is added to the
        // pager.
        if (mActivityMapFragment != null && mActivityMapFragment.isAdded())
            mActivityMapFragment.createMapPin(inschrijving);
    }

    /**
     * Resets all three page fragments, clearing the split and map data and resetting the info
     * view.
     */
    @Override
    public void clearAndRemoveAllSessionData() {
        mActivityInfoFragment.reset();
        mActivitySplitFragment.clearAndRemoveAllSessionData();
        mActivityMapFragment.clearAndRemoveAllSessionData();
    }

    @Override
    public void prepareTraining() {
        mActivityMapFragment.prepareTraining();
        mActivitySplitFragment.prepareTraining();
    }

    @Override
    public void pushTestData(Activity caller, String gpsDataPointFileUrl) {
    }

    @Override
    public void updateLiveTab() {
    }

    @Override
    public void updateDisplay() {
        mActivityMapFragment.updateDisplay();
    }

    @Override
    public void locationChanged(Location location) {
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void onSignalReceived(Location location) {
    }

    /**
     * Stores the delay that the start command's onBeforeInvoke reads when deciding whether to show
     * the toast.
     */
    @Override
    public void DelayedStartSet(int delayedStartTime) {
        mViewModel.delayedStartTime = delayedStartTime;
    }

    @Override
    public void InschrijvingSet(Fragment fragment) {
        // Once an enrolment is chosen, the panel collapses, the given fragment is taken off the
        // back stack and the title is set back.
        if (mSlidingLayout != null) {
            mSlidingLayout.setPanelState(PanelState.COLLAPSED);
        }

        // POP_BACK_STACK_INCLUSIVE removes the entry with this fragment's tag and every entry
        // above it.
        getSupportFragmentManager().popBackStack(fragment.getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

        setTitle(R.string.workout);
    }

    @Override
    public void updateGpsSignal(BaseApplication application) {

    }

    @Override
    public void onTouchEventFromPager(MotionEvent ev) {
        // Touches seen by the pager are handed to this screen's own onTouchEvent.
        onTouchEvent(ev);
    }

    @Override
    public void onStatusMessageChanged() {
    }

    @Override
    public void SelectInterval(int position, float intervalAfstand, String intervalName) {
        // Position, distance and name are passed to the split fragment unchanged.
        mActivitySplitFragment.SelectInterval(position, intervalAfstand, intervalName);
        // Clear map, ready for start of new interval
        mActivityMapFragment.clearAndRemoveAllSessionData();
    }
}
