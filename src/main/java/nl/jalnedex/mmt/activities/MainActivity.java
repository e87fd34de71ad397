/*
 * Runs the app's main screen: a navigation drawer whose entries either swap the fragment in one
 * container or start other activities, plus a drawer header that shows the event or the signed-in
 * user. A tap in the drawer only records the menu id and closes the drawer. The actual switch
 * happens in the drawer-closed callback, which maps that id to a Navigation.MenuItems value and
 * passes it to MenuItemSelected. The chosen enum value is kept in mCurrentItem, saved across
 * recreation, and highlighted again on every resume through a static map from enum values to menu
 * ids. Login callbacks and an account-status request refresh the header and copy the returned
 * profile values into settings.
 */
package nl.jalnedex.mmt.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybelix.trainingplans.activities.TrainingPlanActivity;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;

import nl.jalnedex.core.api.RetrofitApiClient;
import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.core.ui.Navigation;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.event.ActivityRecordEventActivity;
import nl.jalnedex.mmt.api.models.UrlFactory;
import nl.jalnedex.mmt.fragments.BrowserFragment;
import nl.jalnedex.mmt.fragments.courseview.CourseViewFragment;
import nl.jalnedex.mmt.fragments.event.LeaderboardFragment;
import nl.jalnedex.mmt.fragments.event.ResultsFragment;
import nl.jalnedex.mmt.fragments.event.content.EventHomeFragment;
import nl.jalnedex.mmt.fragments.event.content.EventPhotosFragment;
import nl.jalnedex.mmt.fragments.event.content.EventUpdatesFragment;
import nl.jalnedex.mmt.fragments.event.content.EventVideosFragment;
import nl.jalnedex.mmt.fragments.event.livetracking.LiveTrackingOverviewFragment;
import nl.jalnedex.mmt.interfaces.MenuListener;
import nl.jalnedex.mmt.interfaces.events.NotificationEvent;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.AccountStatusModel;
import nl.sybelix.common.interfaces.ActionBarFragmentListener;
import nl.sybelix.common.interfaces.FragmentListener;
import nl.sybelix.common.interfaces.LoginListener;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.picasso.transformations.PicassoCircleTransform;
import nl.sybelix.common.util.StringUtil;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Besides hosting navigation, it takes action-bar mode changes from fragments through
 * setActionBarConfig and login results through the LoginListener callbacks, and each of those
 * callbacks redraws the drawer header.
 */
public class MainActivity extends BaseActivity implements MenuListener, ActionBarFragmentListener, FragmentListener, LoginListener {

    private DrawerLayout mDrawerLayout;
    /**
     * Becomes true only in setActionBarConfig mode 0 and false in mode 2. It decides whether the
     * action-bar home button opens the drawer or acts as Back.
     */
    private boolean actionbarBackButtonEnabled;
    /**
     * Screen currently shown in the container. MenuItemSelected compares against it to ignore a
     * repeated choice, and only the branches that switch fragments update it, so starting another
     * activity leaves it unchanged.
     */
    private Navigation.MenuItems mCurrentItem;
    /**
     * Assigned only when this activity creates the home fragment itself. After recreation it stays
     * null until home is chosen again.
     */
    private EventHomeFragment mEventHomeFragment;
    /**
     * Drawer menu id that was last tapped or highlighted. The selection listener and
     * highlightNavigationItem write it, and onDrawerClosed reads it to decide what to open.
     */
    private int mCurrentMenuId;
    private NavigationView mNavigationView;
    /**
     * Header inflated in setupDrawerContent. It is null until the first onResume, so
     * setupDrawerHeader does nothing before then.
     */
    private View mMenuHeaderView;
    /**
     * Maps screens to drawer ids for highlighting. Some enum values have no entry, for instance
     * EventPhotos, EventVideos, PersonalPhotosAndVideos and EventAbout, and lookups for those end
     * in the catch in highlightNavigationItemForEnum.
     */
    private static HashMap<Navigation.MenuItems, Integer> mNavigationMap = new HashMap<>();


    static {
        mNavigationMap.put(Navigation.MenuItems.EventInformation, R.id.nav_home);
        mNavigationMap.put(Navigation.MenuItems.EventCourseMap, R.id.nav_course_map);
        mNavigationMap.put(Navigation.MenuItems.EventLatestUpdates, R.id.nav_news);
        mNavigationMap.put(Navigation.MenuItems.LiveTracking, R.id.nav_live_tracking);
        mNavigationMap.put(Navigation.MenuItems.Facebook, R.id.nav_facebook);
        mNavigationMap.put(Navigation.MenuItems.Twitter, R.id.nav_twitter);
        mNavigationMap.put(Navigation.MenuItems.MyProfile, R.id.nav_profile);
        mNavigationMap.put(Navigation.MenuItems.Workout, R.id.nav_workout);
        mNavigationMap.put(Navigation.MenuItems.TrainingPlans, R.id.nav_training_plan);
        mNavigationMap.put(Navigation.MenuItems.Leaderboards, R.id.nav_leaderboards);
        mNavigationMap.put(Navigation.MenuItems.EventResults, R.id.nav_event_results);
        mNavigationMap.put(Navigation.MenuItems.Settings, R.id.nav_settings);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationView = (NavigationView) findViewById(R.id.nav_view);

        // Starts from the home screen and its highlight. A selection saved by onSaveInstanceState
        // then overrides the enum, although the checked id stays nav_home until onResume
        // highlights from mCurrentItem.
        mCurrentItem = Navigation.MenuItems.EventInformation;
        highlightNavigationItem(R.id.nav_home);
        if (savedInstanceState != null && savedInstanceState.getSerializable("SELECTED_ITEM") != null)
            mCurrentItem = (Navigation.MenuItems) savedInstanceState.getSerializable("SELECTED_ITEM");

        // A multi-event app with no event chosen yet (current event id 0) is sent to the event
        // picker and this activity finishes. All the listener setup below is then skipped.
        if (mApp.ConfigurationFactory().getParentModel().Configuration.IsMultiEventApp && mApp.getSettings().getCurrentEventId() == 0) {

            Intent intent = new Intent(this, MultiEventActivity.class);
            startActivity(intent);
            finish();
        } else {

            // A first fragment is added only on a fresh start, because after recreation the
            // fragment manager restores the container's previous contents. A launch link carrying
            // chip codes opens live tracking first and marks it as current; otherwise home is
            // shown.
            if (savedInstanceState == null) {
                if (hasLiveTrackingDataToShow()) {
                    addFragment(R.id.main_activity_container, new LiveTrackingOverviewFragment());
                    mCurrentItem = Navigation.MenuItems.LiveTracking;
                } else {
                    mEventHomeFragment = new EventHomeFragment();
                    addFragment(R.id.main_activity_container, mEventHomeFragment);
                }
            }

            // When the back stack returns to home, this resets the highlight and mCurrentItem to
            // home. For example, after going from home to Leaderboards and pressing Back,
            // mCurrentItem would otherwise still read Leaderboards, and choosing Leaderboards
            // again would be ignored as the same page.
            getSupportFragmentManager().addOnBackStackChangedListener(
                    new FragmentManager.OnBackStackChangedListener() {
                        @Override
                        public void onBackStackChanged() {
                            // A new entry is also reported before its transaction runs, while home
                            // is still shown, so the container is looked at once it has run.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_activity_container);
                                    if (fragment instanceof EventHomeFragment) {
                                        highlightNavigationItem(R.id.nav_home);
                                        mCurrentItem = Navigation.MenuItems.EventInformation;
                                    }
                                }
                            });
                        }
                    });

            // Navigation waits for this close callback, so the fragment swap runs only once the
            // drawer has fully closed. The selection listener itself just stores mCurrentMenuId.
            mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerStateChanged(int newState) {
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    // Sent on every close, including a close without any tap.
                    AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_button_press_nav_drawer_item_clicked));

                    // Every close dispatches mCurrentMenuId again. Closing without a tap passes
                    // the item already shown, for example nav_home while mCurrentItem is
                    // EventInformation, and MenuItemSelected ignores that as the same page. The
                    // event cam entry starts its activity here directly instead of going through
                    // MenuItemSelected.
                    if (mCurrentMenuId == R.id.nav_home)
                        MenuItemSelected(Navigation.MenuItems.EventInformation);
                    else if (mCurrentMenuId == R.id.nav_live_tracking)
                        MenuItemSelected(Navigation.MenuItems.LiveTracking);
                    else if (mCurrentMenuId == R.id.nav_course_map)
                        MenuItemSelected(Navigation.MenuItems.EventCourseMap);
                    else if (mCurrentMenuId == R.id.nav_news)
                        MenuItemSelected(Navigation.MenuItems.EventLatestUpdates);
                    else if (mCurrentMenuId == R.id.nav_facebook)
                        MenuItemSelected(Navigation.MenuItems.Facebook);
                    else if (mCurrentMenuId == R.id.nav_twitter)
                        MenuItemSelected(Navigation.MenuItems.Twitter);
                    else if (mCurrentMenuId == R.id.nav_profile)
                        MenuItemSelected(Navigation.MenuItems.MyProfile);
                    else if (mCurrentMenuId == R.id.nav_workout)
                        MenuItemSelected(Navigation.MenuItems.Workout);
                    else if (mCurrentMenuId == R.id.nav_training_plan)
                        MenuItemSelected(Navigation.MenuItems.TrainingPlans);
                    else if (mCurrentMenuId == R.id.nav_leaderboards)
                        MenuItemSelected(Navigation.MenuItems.Leaderboards);
                    else if (mCurrentMenuId == R.id.nav_event_results)
                        MenuItemSelected(Navigation.MenuItems.EventResults);
                    else if (mCurrentMenuId == R.id.nav_settings)
                        MenuItemSelected(Navigation.MenuItems.Settings);
                    else if (mCurrentMenuId == R.id.nav_photos)
                        MenuItemSelected(Navigation.MenuItems.EventPhotos);
                    else if (mCurrentMenuId == R.id.nav_videos)
                        MenuItemSelected(Navigation.MenuItems.EventVideos);
                    else if (mCurrentMenuId == R.id.nav_photos_and_videos)
                        MenuItemSelected(Navigation.MenuItems.PersonalPhotosAndVideos);
                    else if (mCurrentMenuId == R.id.nav_event_cam)
                        startActivity(new Intent(MainActivity.this, TestCameraActivity.class));
                }
            });

            printKeyHash();
            displayPossibleNotification(getIntent());
            getAccountStatus();
        }
    }

    /**
     * Wraps the three notification extras of the launch intent into a NotificationEvent and hands
     * it to onEvent. Any extra that is absent arrives as null, since getStringExtra returns null
     * for a missing key.
     */
    private void displayPossibleNotification(Intent intent){
        String message = getIntent().getStringExtra("received_notification_message");
        String type = getIntent().getStringExtra("received_notification_type");
        String externalId = getIntent().getStringExtra("received_notification_externalid");

        onEvent(new NotificationEvent(message, type, externalId));
    }

    /**
     * Looks up the drawer id for a screen. For a value without a map entry, get returns null and
     * unboxing it to int throws. That exception is caught and logged, and the highlight and
     * mCurrentMenuId stay as they were.
     */
    private void highlightNavigationItemForEnum(Navigation.MenuItems item){
        try {
            int id = mNavigationMap.get(item);
            highlightNavigationItem(id);
        } catch (Exception ex){
            ex.printStackTrace();
            Log.d("MainActivity", "Item has no navigation view attached");
        }
    }

    /**
     * Also stores the id in mCurrentMenuId, so the next drawer close dispatches this item rather
     * than one tapped earlier. The id must exist in the drawer menu, or findItem yields nothing to
     * check.
     */
    private void highlightNavigationItem(int id){
        mCurrentMenuId = id;
        mNavigationView.getMenu().findItem(id).setChecked(true);
    }


    // Looks up the participants for the chip codes in the launch data.
    // Returns true if chip codes were given, so the live tracking view should be shown.
    private boolean hasLiveTrackingDataToShow() {
        // For a launch URI ending in ?chipcode=A&chipcode=B, getQueryParameters returns [A, B], so
        // two lookups start and the method returns true. With no intent data, or no chipcode
        // parameter (an empty list), it returns false without any lookup.
        Uri data = getIntent().getData();
        List<String> params = null;

        if (data != null) {
            params = data.getQueryParameters("chipcode");
        }

        if (params == null || params.isEmpty())
            return false;

        for (String p : params) {
            // Each code is looked up separately, so a code repeated in the query is looked up
            // again.
            mApp.getLiveTrackingManager().findParticipants(this, p, true);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the drawer picks up the current configuration flags and a
        // freshly inflated header.
        if(mNavigationView != null){
            setupDrawerContent(mNavigationView);
        }

        setupDrawerHeader();

        Log.d("MainActivity", "onResume");
        Log.d("MainActivity", "highlight item: " + mCurrentItem);
        // Highlighting the shown screen also resets mCurrentMenuId. For screens that have a map
        // entry, this stops the next drawer close from starting again an activity such as Settings
        // or the event cam that was opened from the drawer.
        highlightNavigationItemForEnum(mCurrentItem);
    }

    private void setupDrawerContent(NavigationView navigationView) {


        if(mMenuHeaderView != null){
            // The old header is removed first because this method runs on every resume and each
            // inflateHeaderView call adds another header view.
            mNavigationView.removeHeaderView(mMenuHeaderView);
        }

        mMenuHeaderView = mNavigationView.inflateHeaderView(R.layout.main_drawer_header);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {

                        // Checks the item at once and only stores its id; the screen changes in
                        // onDrawerClosed once closeDrawers has finished. Returning true keeps the
                        // item shown as selected.
                        menuItem.setChecked(true);
                        mCurrentMenuId = menuItem.getItemId();

                        mDrawerLayout.closeDrawers();



                        return true;
                    }
                });

        // Each optional entry follows its feature flag in the event configuration. Results and
        // leaderboards instead use the configuration factory's own checks.
        final EventConfigurationModel.AppConfigModel configModel = mApp.ConfigurationFactory().getEventConfigurationModel().Configuration;
        Menu menu = navigationView.getMenu();
        menu.findItem(R.id.nav_news).setVisible(configModel.FeatureNewsEnabled);
        menu.findItem(R.id.nav_facebook).setVisible(configModel.FeatureFacebookEnabled);
        menu.findItem(R.id.nav_twitter).setVisible(configModel.FeatureTwitterEnabled);
        menu.findItem(R.id.nav_event_results).setVisible(mApp.ConfigurationFactory().showResults());
        menu.findItem(R.id.nav_leaderboards).setVisible(mApp.ConfigurationFactory().showLeaderboards());
        menu.findItem(R.id.nav_photos_and_videos).setVisible(configModel.FeaturePersonalVideosEnabled);
        menu.findItem(R.id.nav_profile).setVisible(configModel.FeatureProfileEnabled);
        menu.findItem(R.id.nav_workout).setVisible(configModel.FeatureActivityTrackingEnabled);
        menu.findItem(R.id.nav_training_plan).setVisible(configModel.FeatureTrainingPlansEnabled);
        menu.findItem(R.id.nav_photos).setVisible(configModel.FeaturePhotosEnabled);
        menu.findItem(R.id.nav_videos).setVisible(configModel.FeatureVideosEnabled);

        final int CAMERA_TEST_ID = 1159;
        // The event cam entry is visible only for the event whose configuration Id equals this
        // constant.
        menu.findItem(R.id.nav_event_cam).setVisible(configModel.Id == CAMERA_TEST_ID);
    }


    // <editor-fold desc="Nav Drawer">

    @Override
    public void onLoginSuccess(boolean showWelcomeFragment) {
        // After a login the header shows the user, and the account status is fetched so that
        // settings get filled.
        setupDrawerHeader();
        getAccountStatus();
    }

    @Override
    public void onLoginFailed(int reason) {
        // A failed login still redraws the header, which then shows the not-logged-in text in
        // single-event mode.
        setupDrawerHeader();
    }

    @Override
    public void onSetupFinished() {
        setupDrawerHeader();
    }

    /**
     * Redraws the header from the current configuration and login state. It only sets visibility,
     * text and images, so calling it repeatedly just repeats the same work.
     */
    private void setupDrawerHeader(){

        EventConfigurationModel config = mApp.ConfigurationFactory().getEventConfigurationModel();

        if(mMenuHeaderView != null){
            LinearLayout mHeaderContainerMultiEvent = (LinearLayout) mMenuHeaderView.findViewById(R.id.main_navigation_list_header_multi);
            LinearLayout mHeaderContainerSingleEvent = (LinearLayout) mMenuHeaderView.findViewById(R.id.main_navigation_list_header_single);

            ImageView navDrawerImgPhoto = (ImageView) mMenuHeaderView.findViewById(R.id.navDrawerImgPhoto);
            TextView navDrawerTxtName = (TextView) mMenuHeaderView.findViewById(R.id.navDrawerTxtName);

            // MULTI EVENT VIEW
            if(mApp.ConfigurationFactory().getParentModel().Configuration.IsMultiEventApp) {

                mHeaderContainerSingleEvent.setVisibility(View.GONE);
                mHeaderContainerMultiEvent.setVisibility(View.VISIBLE);

                // Configure the view
                ImageView multiEventImageView = (ImageView)mHeaderContainerMultiEvent.findViewById(R.id.navDrawerImgPhotoMultiEvent);

                PicassoWrapper.with(this).load(config.Configuration.MenuPhotoUrl)
                        .fit()
                        .centerInside()
                        .into(multiEventImageView);

                mHeaderContainerMultiEvent.findViewById(R.id.main_navigation_list_header_multi_button).setOnClickListener(new  View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDrawerLayout.closeDrawers();

                        // The picker opens on top of this activity, which is not finished here.
                        startActivity(new Intent(MainActivity.this, MultiEventActivity.class));
                    }
                });

                // SINGLE EVENT VIEW
            } else {

                mHeaderContainerSingleEvent.setVisibility(View.VISIBLE);
                mHeaderContainerMultiEvent.setVisibility(View.GONE);

                // Configure the view
                navDrawerImgPhoto.setVisibility(mApp.isLoggedIn() ? View.VISIBLE : View.GONE);
                // When logged out, the photo is hidden and the name is replaced by the
                // not-logged-in string.
                navDrawerTxtName.setText(mApp.isLoggedIn() ? mApp.getUserName() : getString(R.string.onboarding_not_logged_in));

                if (mApp.isLoggedIn()) {

                    String pasfotoUrl = mApp.getSettings().getPasFotoUrl();

                    // With no stored photo URL, a circular placeholder on the light background
                    // colour is shown. The URL comes from settings, which refreshAccountStatus
                    // writes.
                    if(pasfotoUrl == null) {


                            Picasso.with(this).load(R.drawable.profile_placeholder)
                                    .transform(new PicassoCircleTransform(getResources().getColor(R.color.app_background_light)))
                                    .centerCrop()
                                    .fit()
                                    .into(navDrawerImgPhoto);


                    } else {

                            PicassoWrapper.with(this).load(Uri.parse(pasfotoUrl))
                                    .transform(new PicassoCircleTransform(true))
                                    .centerCrop()
                                    .fit()
                                    .into(navDrawerImgPhoto);

                    }
                } else {

                    // The placeholder is loaded even though the photo view is hidden in this
                    // state.
                    Picasso.with(this).load(R.drawable.profile_placeholder)
                            .transform(new PicassoCircleTransform(getResources().getColor(R.color.app_background_light)))
                            .centerCrop()
                            .fit()
                            .into(navDrawerImgPhoto);

                }
            }
        }
    }

    /**
     * Fetches the account status asynchronously, and only when logged in. On success the values go
     * to settings; on failure settings keep whatever they held before.
     */
    private void getAccountStatus() {
        if (mApp.isLoggedIn()) {
            RetrofitApiClient.getAccountService().GetAccountStatus(new CancelableCallback<AccountStatusModel>() {
                @Override
                public void onSuccess(AccountStatusModel accountStatusModel, Response response) {
                    refreshAccountStatus(accountStatusModel);
                }

                @Override
                public void onFailure(RetrofitError error) {
                    //Model should stay empty when failed!
                }
            });
        }
    }

    private void refreshAccountStatus(AccountStatusModel model) {
        // Copies each profile value from the response into settings, overwriting earlier values.
        // Only EventRegistration is skipped when null, so a registration already known is kept.
        // The header is redrawn last so that a new photo URL appears.
        Log.i("MainActivity1", "Plus status: " + model.HasPlus);
        mApp.getSettings().setHasPlusAccountSetting(model.HasPlus);
        mApp.getSettings().setGewichtInKg(model.GewichtInKg);
        mApp.getSettings().setLichaamsvetPercentage(model.LichaamsvetPercentage);
        mApp.getSettings().setIsMan(model.IsMan);
        mApp.getSettings().setLeeftijd(model.Leeftijd);
        mApp.getSettings().setLengteInCm(model.LengteInCm);
        mApp.getSettings().setDefaultTheme(model.DefaultTheme);
        mApp.getSettings().setHartslagzone1Lower(model.Hartslagzone1Lower);
        mApp.getSettings().setHartslagzone2Lower(model.Hartslagzone2Lower);
        mApp.getSettings().setHartslagzone3Lower(model.Hartslagzone3Lower);
        mApp.getSettings().setHartslagzone4Lower(model.Hartslagzone4Lower);
        mApp.getSettings().setHartslagzone5Lower(model.Hartslagzone5Lower);
        mApp.getSettings().setMaxHartslag(model.MaxHartslag);
        mApp.getSettings().setPasFotoUrl(model.PasfotoUrl);
        if (model.EventRegistration != null)
            mApp.setUserEventRegistration(model.EventRegistration);
        setupDrawerHeader();
    }
    // </editor-fold>


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {


        // Home finishes the activity directly instead of popping the back stack. Results, updates
        // and live tracking fragments get the Back press first, and the default handling runs only
        // when their onBackPressed returns false.
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.main_activity_container);

        if (frag != null && frag instanceof EventHomeFragment) {
            finish();

        } else if (frag != null && frag instanceof ResultsFragment) {
            if (!((ResultsFragment) frag).onBackPressed()) {
                super.onBackPressed();
            }
        } else if (frag != null && frag instanceof EventUpdatesFragment) {
            if (!((EventUpdatesFragment) frag).onBackPressed()) {
                super.onBackPressed();
            }
        } else if (frag instanceof LiveTrackingOverviewFragment) {
            if (!((LiveTrackingOverviewFragment) frag).onBackPressed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled = true;

        // In menu mode the action-bar home button opens the drawer. In back mode it first notifies
        // the key listener, then runs the same Back handling as the hardware key.
        if (id == android.R.id.home) {
            if (!actionbarBackButtonEnabled) {
                mDrawerLayout.openDrawer(Gravity.START);
            } else {
                    // If this fragment listener is implemented as KeyListener -> onMenuBackDown()
                    if (mKeyListener != null)
                        mKeyListener.onMenuBackDown();

                onBackPressed();
                // In back mode the result comes from the superclass, while opening the drawer
                // always counts as handled.
                handled = super.onOptionsItemSelected(item);
            }
        } else if (id == R.id.action_settings) {
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            startActivity(settingsIntent);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void setActionBarConfig(int actionBarType) {
        // Mode 0 shows a back arrow, locks the drawer closed and makes the home button act as
        // Back. Mode 1 only hides the bar and leaves the drawer and the flag as they were. Mode 2
        // shows the menu icon, unlocks the drawer and makes the home button open it. Any other
        // value, or a missing action bar, changes nothing.
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            switch (actionBarType) {
                case 0:
                    actionBar.show();
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.setHomeButtonEnabled(true);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    actionBar.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
                    actionbarBackButtonEnabled = true;
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                    break;
                case 1:
                    actionBar.hide();
                    break;
                case 2:
                    actionBar.show();
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeButtonEnabled(true);
                    actionBar.setDisplayShowTitleEnabled(true);
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
                    actionbarBackButtonEnabled = false;
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                    break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so the chosen enum survives recreation; the fragment manager
        // restores the fragment itself.
        outState.putSerializable("SELECTED_ITEM", mCurrentItem);
    }

    /**
     * Switches the container to the chosen screen, or starts another activity for entries that
     * live outside it. A null item is ignored, and so is the screen already current. Branches that
     * replace the fragment fall through to the end, where the item is recorded as current and
     * highlighted. Branches that start an activity or an outside viewer return early, so
     * mCurrentItem still names the screen left underneath.
     */
    @Override
    public void MenuItemSelected(Navigation.MenuItems selectedMenuItem) {

        Log.d("MainActivity", "MenuItemSelected");

        if (selectedMenuItem != null) {
            // The event name is the prefix followed by the enum name, for example the prefix plus
            // Leaderboards.
            AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_button_press_nav_drawer_prefix) + selectedMenuItem.toString());

            boolean addToBackstack = false;

            // First check if the home fragment is shown.
            String tag = EventHomeFragment.class.getName();
            // The home fragment is looked up under its class name as tag. Only when it is found
            // and still added is addToBackstack passed on as true, so only the switch away from
            // home asks for a back-stack entry.
            EventHomeFragment home = (EventHomeFragment) getSupportFragmentManager().findFragmentByTag(tag);
            if (home == null) {
                Log.d("MainActivity", "Home fragment is null");
            }

            if (home != null && home.isAdded()) {
                Log.d("MainActivity", "Home fragment is currently shown");
                addToBackstack = true;
            }

            // check if we clicked the same item again
            if (mCurrentItem == selectedMenuItem) {
                Log.d("MainActivity", "Same page selected, ignoring");
                // Nothing changed
            } else {

                switch (selectedMenuItem) {

                    case EventInformation:
                        // Reuses the home fragment created in onCreate when there is one, and
                        // replaces the container only if that fragment is not already added.
                        if (mEventHomeFragment == null) {
                            mEventHomeFragment = new EventHomeFragment();
                        }

                        if (!mEventHomeFragment.isAdded())
                            replaceFragment(R.id.main_activity_container, mEventHomeFragment, addToBackstack);

                        break;
                    case EventAbout:
                        BrowserFragment aboutFragment = BrowserFragment.newInstance(getString(R.string.event_home),
                                "http://cms.example/organizers/cms/" + mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.Id + "/view/index",
                                false);

                        // The browser fragment also becomes the key listener, so the action-bar
                        // back button in back mode reaches it before Back runs.
                        mKeyListener = aboutFragment;
                        replaceFragment(R.id.main_activity_container, aboutFragment, addToBackstack);
                        break;
                    case EventCourseMap:
                        replaceFragment(R.id.main_activity_container, new CourseViewFragment(), addToBackstack);
                        break;
                    case EventLatestUpdates:
                        EventUpdatesFragment eventUpdate = new EventUpdatesFragment();
                        // The three EventUpdatesFragment entries differ only by the news-source
                        // number passed in: 3 here for updates, 2 for Twitter and 1 for Facebook.
                        eventUpdate.setNewsSource(3);
                        replaceFragment(R.id.main_activity_container, eventUpdate, addToBackstack);
                        break;
                    case LiveTracking:
                        replaceFragment(R.id.main_activity_container, new LiveTrackingOverviewFragment(), addToBackstack);
                        break;
                    case MyProfile:

                        // Without a login, the session is cleared, onboarding is started and the
                        // method returns, so the current screen and mCurrentItem stay unchanged.
                        if (!mApp.isLoggedIn()) {
                            mApp.logout();

                            startLoginActivity();

                            return;
                        }

                        BrowserFragment profileFragment = BrowserFragment.newInstance(getString(R.string.profile), UrlFactory.showMobielProfiel((MmtApplication) getApplication()), true);
                        mKeyListener = profileFragment;
                        replaceFragment(R.id.main_activity_container, profileFragment, addToBackstack);

                        break;

                    case TrainingPlans:

                        Intent intent = new Intent(this, TrainingPlanActivity.class);
                        // CLEAR_TOP reuses a training-plan activity already in the task and closes
                        // the activities above it, instead of stacking another copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                        // Dont change anything else
                        return;
                    case Workout:

                        Intent workoutActivity = new Intent(this, ActivityActivity.class);
                        // Asks the workout activity to open with its pane expanded. Its result is
                        // requested with the same request code as the record-event branch.
                        workoutActivity.putExtra("ExpandPaneOnStartBoolean", true);
                        startActivityForResult(workoutActivity, 123);

                        // Dont change anything else
                        return;
                    case Twitter:

                        EventUpdatesFragment eventUpdateTwitter = new EventUpdatesFragment();
                        eventUpdateTwitter.setNewsSource(2);
                        replaceFragment(R.id.main_activity_container, eventUpdateTwitter, addToBackstack);
                        break;

                    case Facebook:
                        EventUpdatesFragment eventUpdateFacebook = new EventUpdatesFragment();
                        eventUpdateFacebook.setNewsSource(1);
                        replaceFragment(R.id.main_activity_container, eventUpdateFacebook, addToBackstack);
                        break;

                    case EventPhotos:
                        EventPhotosFragment eventPhotosFragment = new EventPhotosFragment();
                        replaceFragment(R.id.main_activity_container, eventPhotosFragment, addToBackstack);
                        break;

                    case EventVideos:
                        EventVideosFragment eventVideosFragment = new EventVideosFragment();
                        replaceFragment(R.id.main_activity_container, eventVideosFragment, addToBackstack);
                        break;

                    case RecordEventActivity:

                        Intent recordEventIntent = new Intent(this, ActivityRecordEventActivity.class);
                        startActivityForResult(recordEventIntent, 123);

                        // Dont change anything else
                        return; // <-- By returning the current menu item stays unchanged.

                    case EventResults:
                        // A configured results URL takes precedence over the built-in list. A URL
                        // containing external or ending in pdf, for example one ending .pdf, opens
                        // in an outside viewer and returns. Any other URL loads in a browser
                        // fragment. Without a URL, the results list is shown only when the feature
                        // flag is on.
                        if (StringUtil.isNotNullOrEmpty(mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.ResultsUrl)) {
                            String url = mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.ResultsUrl;

                            if (url.contains("external") || url.endsWith("pdf")) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(browserIntent);
                                return;
                            } else {

                                replaceFragment(R.id.main_activity_container, BrowserFragment.newInstance(getString(R.string.results), mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.ResultsUrl, true));
                            }
                        } else {
                            if (mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.FeatureEventResultsEnabled) {
                                replaceFragment(R.id.main_activity_container, new ResultsFragment());
                            }
                        }

                        break;
                    case PersonalPhotosAndVideos:
                        // The title reads personal videos only when both personal photos and
                        // personal videos are enabled, and personal photos otherwise.
                        BrowserFragment photosFragment = BrowserFragment.newInstance(mApp.ConfigurationFactory().featurePersonalPhotosEnabled() && mApp.ConfigurationFactory().featurePersonalVideosEnabled() ? getString(R.string.personal_videos) : getString(R.string.personal_photos),
                                "http://cms.example/inapp/event/" + mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.Id + "/personal-photos",
                                true);
                        mKeyListener = photosFragment;
                        replaceFragment(R.id.main_activity_container, photosFragment, addToBackstack);
                        break;
                    case TakeSelfie:
                        // Selfie returns without touching the container or the current item.
                        return;
                    case Leaderboards:
                        replaceFragment(R.id.main_activity_container, new LeaderboardFragment(), addToBackstack);
                        break;
                    case Settings:

                        Intent settingsIntent = new Intent(this, SettingsActivity.class);
                        startActivity(settingsIntent);

                        // Dont change anything else
                        return;

                    // An unlisted value changes no fragment but still falls through and is
                    // recorded as the current item.
                    default:
                        break;
                }

                // Reached only by branches that switched or kept the container. The highlight also
                // updates mCurrentMenuId when the screen has a map entry.
                mCurrentItem = selectedMenuItem;
                highlightNavigationItemForEnum(mCurrentItem);
            }

        }
    }

    /**
     * Opens onboarding on top of this activity without finishing it.
     */
    private void startLoginActivity(){
        Intent intent = new Intent(this, OnboardingActivity.class);
        startActivity(intent);
    }


}
