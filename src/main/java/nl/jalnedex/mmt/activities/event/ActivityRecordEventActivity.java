/*
 * Runs the event live-tracking recording screen. It fills a pager with setup, info and map pages
 * and places a track fragment beneath them. It binds the GPS and start, stop and pause panels to
 * the shared ActivityViewModel's State and PausedState. Registration status decides what is shown:
 * init checks the application's stored event registration and whether live tracking is available,
 * then calls setRegistrationUi with a state from 1 to 4, fetching race names or account status as
 * needed. The start and GPS-search commands are gated by canWeStartEvent, and a registration saved
 * in the browser dialog triggers an account status refetch followed by a share dialog.
 */
package nl.jalnedex.mmt.activities.event;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bindroid.ui.UiBinder;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import nl.jalnedex.bindroid.commands.CommandBinder;
import nl.jalnedex.bindroid.commands.CommandListener;
import nl.jalnedex.bindroid.converters.IntToInvisibilityConverter;
import nl.jalnedex.bindroid.converters.IntToStringConverter;
import nl.jalnedex.bindroid.converters.IntToVisibilityConverter;
import nl.jalnedex.core.activity.PermissionsManager;
import nl.jalnedex.core.api.RetrofitApiClient;
import nl.jalnedex.core.api.models.EventRacesModel;
import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.actionbar.GpsSignalActionProvider;
import nl.jalnedex.mmt.activities.ActivitySaveActivity;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.activities.SettingsActivity;
import nl.jalnedex.mmt.api.MmtRetrofitApiClient;
import nl.jalnedex.mmt.fragments.BrowserDialogFragment;
import nl.jalnedex.mmt.fragments.activity.ActivityPagerFragment;
import nl.jalnedex.mmt.fragments.activity.event.ActivityInfoEventFragment;
import nl.jalnedex.mmt.fragments.activity.event.ActivityMapEventFragment;
import nl.jalnedex.mmt.fragments.activity.event.ActivitySetUpEventFragment;
import nl.jalnedex.mmt.fragments.activity.event.ActivityTrackEventFragment;
import nl.jalnedex.mmt.interfaces.ActivitySetupListener;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.DialogHelpers;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.AccountStatusModel;
import nl.sybelix.common.fragments.SocialShareDialogFragment;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Activity voor de evenementen modus met live tracking
 */

public class ActivityRecordEventActivity extends BaseActivity implements
        ActivityPagerFragment.pagerFragmentListener,
        ActivitySetupListener {

    /**
     * The object created here is replaced in onCreate by ActivityViewModel.getInstance(), and
     * every binding and command below uses that shared instance.
     */
    private ActivityViewModel mViewModel = new ActivityViewModel();

    private MmtApplication mApp;

    /**
     * Browser dialog for the registration connect page. It is kept so that showRegistrationDialog
     * reuses it while it is showing instead of opening a second one.
     */
    private BrowserDialogFragment mDialogFragment;
    private ActivityTrackEventFragment mActivityTrackFragment;
    /**
     * Set the first time init finds no registration and starts an account status fetch. After
     * that, init fetches no more, and showRegistrationDialog(false) only stops the track
     * fragment's loading UI.
     */
    private boolean mAskedForRegistration = false;
    // Set when the connect page saved a registration: its start number arrives with the account status.
    private boolean mShareAfterStatus = false;

    /**
     * These four panels get their visibility from the State bindings made in onCreate, not from
     * code in this class.
     */
    protected LinearLayout pnlButtonsAan;
    protected LinearLayout pnlButtonsUit;
    protected LinearLayout pnlGpsUit;
    protected LinearLayout pnlGpsZoeken;
    /**
     * Holder for the recording buttons. setRegistrationUi shows it for states 2 and 3 and hides it
     * for 1 and 4, and it sets the not-available panel to the opposite visibility.
     */
    private FrameLayout pnlButtonsHolder;
    private LinearLayout pnlLiveTrackingNotAvailableButton;

    /**
     * Shown when init finds no approved registration and hidden when live tracking is available.
     * It is left unchanged when live tracking is unavailable.
     */
    private LinearLayout pnlRegistrationBtnHolder;

    /**
     * Kept so that showShareDialog creates a new share dialog only when none is currently added.
     */
    SocialShareDialogFragment shareDialogFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_activity);

        // The shared view model is attached to this activity and created before the UI and command
        // bindings below read from it.
        mViewModel = ActivityViewModel.getInstance();
        mViewModel.attach(this);
        mViewModel.create();

        setActionBarConfig(0);

        mApp = (MmtApplication) getApplication();

        // The layout must hold the pager fragment in pager_container, because FillViewPager is
        // called on it without a null check.
        ActivityPagerFragment activityPagerFragment = (ActivityPagerFragment)
                getSupportFragmentManager().findFragmentById(R.id.pager_container);

        //creeer de fragmente
        ActivitySetUpEventFragment mActivitySetupEventFragment = new ActivitySetUpEventFragment();
        ActivityInfoEventFragment mActivityInfoFragment = new ActivityInfoEventFragment();
        ActivityMapEventFragment mActivityMapFragment = new ActivityMapEventFragment();

        // The pages are handed to the pager in the order setup, info, map.
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(mActivitySetupEventFragment);
        fragments.add(mActivityInfoFragment);
        fragments.add(mActivityMapFragment);

        //voeg de fragmente toe
        activityPagerFragment.FillViewPager(fragments);

        //ActivityTrackEventFragment toevoegen
        mActivityTrackFragment = new ActivityTrackEventFragment();
        // The track fragment is kept in a field because showRegistrationDialog and its result
        // listener call setLoadingUi on it.
        replaceFragment(R.id.event_track_container, mActivityTrackFragment, false);

        pnlButtonsHolder = (FrameLayout) findViewById(R.id.event_activity_buttons_holder);
        pnlLiveTrackingNotAvailableButton = (LinearLayout) findViewById(R.id.event_activity_button_not_available);


        pnlButtonsAan = (LinearLayout) findViewById(R.id.pnlButtonsAan);
        pnlButtonsUit = (LinearLayout) findViewById(R.id.pnlButtonsUit);
        pnlGpsUit = (LinearLayout) findViewById(R.id.pnlGpsUit);
        pnlGpsZoeken = (LinearLayout) findViewById(R.id.pnlGpsZoeken);

        pnlRegistrationBtnHolder = (LinearLayout)  findViewById(R.id.pnlAddRegistrationButtonHolder);
        Button btnRegistration = (Button) findViewById(R.id.btnAddRegistration);
        // The button always forces the registration dialog, even if the user was already asked
        // once.
        btnRegistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegistrationDialog(true);
            }});

        // Each of the four panels below follows mDataViewModel's State through its own converter
        // value, 1 to 4. The GPS-off, GPS-searching, buttons-on and buttons-off views therefore
        // switch as State changes, with no extra code here.
        UiBinder.bind(this, R.id.pnlGpsUit, "Visibility", mViewModel.mDataViewModel, "State",
                new IntToVisibilityConverter(1));

        UiBinder.bind(this, R.id.pnlGpsZoeken, "Visibility", mViewModel.mDataViewModel, "State",
                new IntToVisibilityConverter(2));

        UiBinder.bind(this, R.id.pnlButtonsAan, "Visibility", mViewModel.mDataViewModel, "State",
                new IntToVisibilityConverter(3));

        UiBinder.bind(this, R.id.pnlButtonsUit, "Visibility", mViewModel.mDataViewModel, "State",
                new IntToVisibilityConverter(4));

        // The registration warning panel uses an inverse converter keyed on 3. setRegistrationUi
        // also sets this panel's visibility directly, so both paths act on it.
        UiBinder.bind(this, R.id.activity_event_pager_no_registration_warning_panel, "Visibility",mViewModel.mDataViewModel, "State", new IntToInvisibilityConverter(3));

        // The start button's text follows PausedState. The converter picks between the start and
        // continue strings using key 1.
        UiBinder.bind(this, R.id.btnStart, "Text", mViewModel.mDataViewModel, "PausedState",
                new IntToStringConverter(
                        1,
                        getString(R.string.activity_button_start),
                        getString(R.string.activity_button_continue)
                )
        );
        // Both strings are the pause text, so this label stays the same whatever PausedState
        // holds.
        UiBinder.bind(this, R.id.btnPauze, "Text", mViewModel.mDataViewModel, "PausedState",
                new IntToStringConverter(
                        3,
                        getString(R.string.activity_button_pause),
                        getString(R.string.activity_button_pause)
                )
        );

        // Each button invokes a view model command. The listeners added below run before and after
        // the GPS search, start and stop commands.
        CommandBinder.bind(findViewById(R.id.btnStart), mViewModel.getStartCommand());
        CommandBinder.bind(findViewById(R.id.btnStop), mViewModel.getStopCommand());
        CommandBinder.bind(findViewById(R.id.btnPauze), mViewModel.getPauseCommand());
        CommandBinder.bind(findViewById(R.id.btnReset), mViewModel.getResetCommand());
        CommandBinder.bind(findViewById(R.id.btnSearchGPS), mViewModel.getSearchGpsCommand());
        CommandBinder.bind(findViewById(R.id.btnEnableGPS), mViewModel.getEnableGpsCommand());

        // Both the GPS search and start commands are guarded by canWeStartEvent in onBeforeInvoke.
        // Afterwards, setRegistrationUi(3) hides the warning panel and shows the button holder.
        mViewModel.getSearchGpsCommand().addCommandListener(new CommandListener()  {
            @Override
            public boolean onBeforeInvoke() {
                return canWeStartEvent();
            }
            @Override
            public void onAfterInvoke() {
                setRegistrationUi(3, null);
            }
        });
        mViewModel.getStartCommand().addCommandListener(new CommandListener()  {
            @Override
            public boolean onBeforeInvoke() {
                return canWeStartEvent();
            }
            @Override
            public void onAfterInvoke() {
                setRegistrationUi(3, null);
            }
        });
        // After a stop, the save screen opens only for a logged-in user.
        mViewModel.getStopCommand().addCommandListener(new CommandListener()  {
            @Override
            public void onAfterInvoke() {
                if(mApp.isLoggedIn())
                    showTijdOpslaanMelding();
            }
        });

        // The toolbar is optional in the layout. When it is present it becomes the action bar and
        // shows only custom content.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            }
        }

        // init runs last because setRegistrationUi needs the panels looked up above and the track
        // fragment field.
        init();

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_event_gps_live_tracking));
    }

    @Override
    protected void onResume() {
        super.onResume();

        //At this point, here, ViewModel can be null
        if(mViewModel == null) {
            mViewModel = ActivityViewModel.getInstance();
        }

        // The application is passed to resume every time the activity returns to the foreground.
        // onPause mirrors this with pause.
        mViewModel.resume(mApp);

    }

    @Override
    public void onPause() {
        super.onPause();

        mViewModel.pause();


    }

    @Override
    protected void onDestroy() {
        // The view model is destroyed and detached before the base class teardown. This reverses
        // the attach and create done in onCreate.
        mViewModel.destroy();
        mViewModel.detach();

        super.onDestroy();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        //Workaround for a platform bug: store a dummy value in the saved state
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }


    /**
     * Initialisatie voor de activiteit
     */
    private void init() {

        // Only a registration approved for GPS tracking counts. A registration that exists but is
        // not approved takes the no-registration branch.
        if (mApp.getUserEventRegistration() != null && mApp.getUserEventRegistration().GpsTrackingIsApproved) {

            // Availability comes from the app configuration. When it is off, state 4 shows the
            // not-available warning and hides the recording buttons.
            if(mApp.ConfigurationFactory().isLiveTrackingCurrentlyAvailable())
            {

                // State 2 is set first without a race name, so the start number text appears at
                // once. That text is replaced when the race list arrives.
                setRegistrationUi(2, null);
                pnlRegistrationBtnHolder.setVisibility(View.GONE);

                // The race list is requested for the event id configured in resources. The
                // registered race's name then refines the status text.
                MmtRetrofitApiClient.getEventInfoService().GetEventTracks(getResources().getInteger(R.integer.config_event_id), new CancelableCallback<EventRacesModel>() {


                    @Override
                    public void onSuccess(EventRacesModel eventRacesModel, Response response) {
                        // Every race whose Id equals the registration's RaceId updates the panel
                        // text and is posted on the EventBus for subscribers. If nothing matches,
                        // the text from the earlier call stays.
                        for (EventRacesModel.EventRaceSummary race : eventRacesModel.Races) {
                            if (race.Id == mApp.getUserEventRegistration().RaceId) {
                                setRegistrationUi(2, race.Name);
                                EventBus.getDefault().post(race);
                            }
                        }
                    }

                    @Override
                    public void onFailure(RetrofitError error) {
                        // Failures are only logged, and the status text from the earlier state-2
                        // call remains.
                        if (error != null)
                            Log.e("RecordEventActivity", error.getMessage(), error);
                    }
                });

            }
            else // Live tracking niet beschikbaar
            {
                setRegistrationUi(4, null);
            }

        }
        else // geen registratie
        {
            // With no usable registration, the warning panel and the add-registration button are
            // shown and the recording buttons are hidden.
            setRegistrationUi(1, null);
            pnlRegistrationBtnHolder.setVisibility(View.VISIBLE);
            // The fetch runs only on the first such pass, because a successful account status
            // calls init again and would otherwise loop.
            if(!mAskedForRegistration) {
                mAskedForRegistration = true;
                getAccountStatus();
            }

        }

    }

    /**
     * Functie om de account status op te halen
     */
    private void getAccountStatus() {
        // On success with a registration, it stores the registration in the application and reruns
        // init, which then takes the registered branch. Without one it calls
        // showRegistrationDialog(false), which only clears the loading UI if mAskedForRegistration
        // is already set and otherwise opens the connect dialog.
        RetrofitApiClient.getAccountService().GetAccountStatus(new CancelableCallback<AccountStatusModel>() {
            @Override
            public void onSuccess(AccountStatusModel accountStatusModel, Response response) {
                if (accountStatusModel.EventRegistration != null) {
                    mApp.setUserEventRegistration(accountStatusModel.EventRegistration);
                    init();
                    // mShareAfterStatus is set by the connect dialog's saved result, so the share
                    // dialog appears only on a fetch that follows a saved registration.
                    if (mShareAfterStatus && mApp.getUserEventRegistration() != null) showShareDialog();
                } else {
                    showRegistrationDialog(false);
                }
            }

            @Override
            public void onFailure(RetrofitError error) {
                if (error != null)
                    Log.e("RecordEventActivity", error.getMessage(), error);
            }
        });
    }

    /**
     * Returns true only when live tracking is available and a registration exists. Otherwise a
     * toast explains the refusal, and a missing registration also opens the dialog through
     * doWeHaveRegistration. A nonzero delayedStartTime adds a toast with that value but still
     * allows the start.
     */
    private boolean canWeStartEvent()
    {
        boolean returnValue = false;
        if(!mApp.ConfigurationFactory().isLiveTrackingCurrentlyAvailable())
        {
            Toast.makeText(this, getString(R.string.activity_event_no_longer_available), Toast.LENGTH_LONG).show();
        }
        else
        {
            if(this.doWeHaveRegistration()) // geef toast als er nog geen inschrijving is (en toon dialoog)
            {
                if(mViewModel.delayedStartTime != 0)
                {
                    Toast.makeText(getBaseContext(), getString(R.string.activity_shared_delayed_start_message_toast) + " " + mViewModel.delayedStartTime, Toast.LENGTH_SHORT).show();
                }
                returnValue = true;
            }
        }
        return  returnValue;
    }

    /**
     * doWeHaveRegistration
     * Controleert of er een inschrijving aanwezig is. Indien niet => toon een melding.
     * @return true - Er is een inschrijving aanwezig. false - Er is nog geen inschrijving.
     */
    private boolean doWeHaveRegistration()
    {
        boolean returnValue = false;
        if (mApp.getUserEventRegistration() == null) {
            Toast.makeText(this, getString(R.string.activity_event_add_registration_toast), Toast.LENGTH_SHORT).show();

            // forceShow is true here, so the connect dialog opens even if the user was already
            // asked.
            showRegistrationDialog(true);
        } else {
            returnValue = true;
        }

        return  returnValue;
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_actions, menu);

        // A GPS signal item is added in code after the menu is inflated. It is always shown as an
        // action, and GpsSignalActionProvider supplies its view.
        MenuItem gpsSignal = menu.add(getString(R.string.action_gps));
        gpsSignal.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItemCompat.setActionProvider(gpsSignal, new GpsSignalActionProvider(this));

        return true;
    }

    /**
     * With forceShow false and mAskedForRegistration already set, the method only stops the track
     * fragment's loading UI. Every other call shows the connect dialog.
     */
    public void showRegistrationDialog(boolean forceShow) {
        boolean dialogAlreadyShown = mAskedForRegistration;
        if(dialogAlreadyShown && forceShow == false) {
            mActivityTrackFragment.setLoadingUi(false);
        }
        else
        {
            // A new dialog is built only when none exists or the old one is not showing, so
            // repeated taps don't stack dialogs. show() is called in either case.
            if (mDialogFragment == null || (!mDialogFragment.isShowing()))
            {
                // The connect page receives the event id, the user GUID and the device GUID as
                // query parameters.
                mDialogFragment = new BrowserDialogFragment(this, "https://app.example/inapp/profile/connect?eventId=" + mApp.getEventId() + "&UserGuid=" + mApp.getUserGuid() + "&uniqueDeviceId=" + mApp.getDeviceGuid());
                mDialogFragment.setDialogResultListener(new BrowserDialogFragment.dialogResultListener() {
                    @Override
                    public void onDialogResult(int resultCode) {
                        // Result 1 closes the dialog and refetches account status with
                        // mShareAfterStatus set, so the new start number arrives and the share
                        // dialog follows. Result 0 clears the loading UI and reruns init. Any
                        // other code is ignored.
                        if (resultCode == 1) {
                            if (mDialogFragment != null) mDialogFragment.dismiss();

                            Toast.makeText(ActivityRecordEventActivity.this, getString(R.string.activity_event_registration_saved), Toast.LENGTH_SHORT).show();
                            mShareAfterStatus = true;
                            getAccountStatus();

                        }
                        else if (resultCode == 0) {
                            mActivityTrackFragment.setLoadingUi(false);
                            init();
                        }
                    }
                });
            }
            mDialogFragment.show();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Home behaves like back and is consumed here. Settings starts SettingsActivity but still
        // falls through to the base handler.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_settings) {
            // Instellingen starten
            Intent intent = new Intent(this,SettingsActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    public void showTijdOpslaanMelding() {

        // ActivitySaveActivity is started for a result with request code 1.
        Intent viewIntent = new Intent().setClass(this, ActivitySaveActivity.class);

        // Now we're starting an activity for result
        startActivityForResult(viewIntent, 1);
    }


    /**
     * This callback and the pager, delayed-start and interval callbacks below are required by the
     * implemented interfaces, and their bodies are empty.
     */
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onTouchEventFromPager(MotionEvent event) {
    }

    @Override
    public void DelayedStartSet(int secondsDelayed) {
    }

    /**
     * When the setup fragment reports a registration, that fragment is removed and the title is
     * set back to the activity title.
     */
    @Override
    public void InschrijvingSet(Fragment fragment) {
        removeFragment(fragment);
        setTitle(R.string.activity);
    }

    @Override
    public void SelectInterval(int intervalChoice, float intervalTimeValue,
                               String intervalMeters) {
    }

    /**
     * Maps a state code to the warning panel's visibility, icon and text and to the two button
     * holders. The codes are: 1 no registration, 2 registered, 3 panel hidden while recording, 4
     * live tracking unavailable. Any other code changes only the click listener.
     */
    public void setRegistrationUi(int currentState, String raceName) {

        View panel = findViewById(R.id.activity_event_pager_no_registration_warning_panel);
        if (panel != null) {

            // The listener is reattached on every call, so a tap on the warning panel always
            // forces the registration dialog.
            panel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showRegistrationDialog(true); //dialog inschrijving tonen
                }
            });

            TextView txtStatus = (TextView) panel.findViewById(R.id.activity_event_setup_start_number_text);
            ImageView imageView = (ImageView)panel.findViewById(R.id.activity_event_setup_start_number_image);

            // If the status text view is missing, nothing in the switch runs, including the button
            // holder changes.
            if (txtStatus != null) {
                String statusTextToDisplay = null;
                switch(currentState)
                {
                    case 1: // geen registratie
                        panel.setVisibility(View.VISIBLE);
                        Picasso.with(this).load(R.drawable.warning_sign).fit().centerCrop().into(imageView);
                        statusTextToDisplay = getString(R.string.activity_event_no_registration_found);
                        // button ook verbergen
                        pnlButtonsHolder.setVisibility(View.GONE);
                        pnlLiveTrackingNotAvailableButton.setVisibility(View.VISIBLE);
                        break;
                    case 2: // registratie bij het evenement
                        panel.setVisibility(View.VISIBLE);
                        if(raceName == null)
                        {
                            imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_info));
                            // State 2 requires a stored registration, because StartNumber is read
                            // from it. Without a race name, the text is the found-start-number
                            // string followed directly by the number, for example the prefix and
                            // then 42.
                            statusTextToDisplay = getString(R.string.activity_event_registered_start_number_found) + mApp.getUserEventRegistration().StartNumber;
                        }
                        else
                        {
                            imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_info));

                            // With a race name, a resource template is filled with named pieces,
                            // among them the race name and the start number.
                            statusTextToDisplay = StringFormatter.fromResource(this, R.string.activity_event_registration_succesfull_template)
                                                    .with("registered", getString(R.string.activity_event_registration_succesfull_registered))
                                                    .with("withevent", getString(R.string.activity_event_registration_succesfull_withevent))
                                                    .with("eventname", raceName)
                                                    .with("withnumber", getString(R.string.activity_event_registration_succesfull_withnumber))
                                                    .with("startnumber", mApp.getUserEventRegistration().StartNumber)
                                                    .with("taptoedit", getString(R.string.activity_event_registration_succesfull_taptoedit)).toString();
                        }
                        // button ook tonen
                        pnlButtonsHolder.setVisibility(View.VISIBLE);
                        pnlLiveTrackingNotAvailableButton.setVisibility((View.GONE));
                        // Every state-2 call asks the live-tracking manager to look up
                        // participants for this start number. init's two state-2 calls therefore
                        // send that request twice.
                        mApp.getLiveTrackingManager().findParticipants(ActivityRecordEventActivity.this, mApp.getUserEventRegistration().StartNumber, true);
                        break;
                    case 3: // registratie tijdens ontvangen
                        panel.setVisibility(View.GONE);
                        // show button
                        pnlButtonsHolder.setVisibility(View.VISIBLE);
                        pnlLiveTrackingNotAvailableButton.setVisibility((View.GONE));
                        break;
                    case 4: // live tracking niet beschikbaar
                        panel.setVisibility(View.VISIBLE);
                        Picasso.with(this).load(R.drawable.warning_sign).fit().centerCrop().into(imageView);
                        statusTextToDisplay = getString(R.string.activity_event_live_tracking_not_available);
                        // button ook verbergen
                        pnlButtonsHolder.setVisibility(View.GONE);
                        pnlLiveTrackingNotAvailableButton.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
                // States 3 and unknown codes set no text, so the previous text stays in the view.
                if(statusTextToDisplay != null)
                    txtStatus.setText(statusTextToDisplay);
            }
        }
    }

    private void showShareDialog() {
        FragmentManager fm = getSupportFragmentManager();

        // A share dialog is created only when none has been added yet, which prevents duplicates
        // if account status returns more than once. It reads the start number from the stored
        // registration.
        if(shareDialogFragment == null || !shareDialogFragment.isAdded()) {
            shareDialogFragment = SocialShareDialogFragment.newTrackingParticipantInstance(mApp, mApp.getUserName(), mApp.getUserEventRegistration().StartNumber);
            shareDialogFragment.show(fm, "");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 202 is handled here. Other codes reach only the base class.
        if(requestCode == 202)
        {
            Log.i("Permissions", "Returned to activity");

            boolean hasFinePermissions = false;
            boolean hasCoarsePermissions = false;

            // permissions and grantResults are parallel arrays. Each entry is checked for a
            // granted fine or coarse location permission.
            for(int i = 0; i < permissions.length; i++)
            {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if(permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResult == PackageManager.PERMISSION_GRANTED)
                    hasFinePermissions = true;

                if(permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) && grantResult == PackageManager.PERMISSION_GRANTED)
                    hasCoarsePermissions = true;

            }

            // Both permissions must be granted. GPS tracking then starts, and the location manager
            // is initialised before it tries to listen. If either is denied, an error dialog
            // appears, and dismissing it resets the permission prompt state and closes the
            // activity.
            if(hasFinePermissions && hasCoarsePermissions)
            {
                mApp.startGpsTracking(this);
                mApp.getLocationManager().init(this);
                mApp.getLocationManager().tryStartListening(this);

            }
            else
            {
                DialogHelpers.showFoutMelding(this, getString(R.string.error), getString(R.string.activity_android_gps_permissions_needed), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        PermissionsManager.resetAskingForPermissions();

                        finish();
                    }
                });
            }
        }
    }
}
