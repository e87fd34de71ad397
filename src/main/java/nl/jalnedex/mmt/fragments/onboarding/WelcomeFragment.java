/*
 * Onboarding screen that collects profile choices (unit system, speed or pace display, gender,
 * language and a bib tag) and sends them to the account service in one request when the user
 * continues. Each widget listener writes its choice to local settings or the app locale, and also
 * records a field/value update in a list that keeps one entry per field. Defaults from the
 * settings and the event configuration are applied after the listeners are attached, so the
 * defaults enter the list as well. The hosting activity is told that setup is finished whether the
 * request succeeds or fails.
 */
package nl.jalnedex.mmt.fragments.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import nl.jalnedex.core.api.RetrofitApiClient;
import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.UserProfileUpdate;
import nl.sybelix.common.interfaces.LoginListener;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements the radio group listener itself, so all three radio groups share onCheckedChanged.
 */
public class WelcomeFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener
{
    private ArrayAdapter<CharSequence> languageAdapter;
    /**
     * Parallel to the language entries resource: spinner position i maps to lcidArray[i] and
     * shortCodeArray[i], so both arrays must be in the same order as the entries.
     */
    private int[] lcidArray;
    private String[] shortCodeArray;
    private Spinner languageSpinner;
    private LoginListener mLoginListener = null;
    /**
     * Pending updates sent on continue. AddProfileUpdateToList keeps at most one entry per field
     * number, so only the latest choice for each field is sent.
     */
    private List<UserProfileUpdate> UserProfileUpdatesList = new ArrayList<UserProfileUpdate>();
    private ProgressBar welcomeProgressBar;
    private CheckBox checkboxTerms;
    /**
     * Stays true when no arguments are given. While true, the terms checkbox is shown and must be
     * ticked before continuing.
     */
    private boolean mJustRegistered = true;
    /**
     * Use this factory method to create a new instance of
     * this fragment with custom parameters.
     *
     * @return A new instance of fragment WelcomeFragment.
     */
    public static WelcomeFragment newInstance(boolean justRegistered)
    {
        WelcomeFragment f = new WelcomeFragment();

        Bundle args = new Bundle();
        // The key must match the one read back in onCreateView.
        args.putBoolean("JustRegistered", justRegistered);
        f.setArguments(args);

        return f;
    }

    private EditText bibTagText;
    private MmtApplication mApp;
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host activity must implement LoginListener, or this cast throws ClassCastException
        // during attach.
        mLoginListener = (LoginListener) activity;
        mApp = (MmtApplication) activity.getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.onboarding_welcome_fragment, container, false);

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_welcome));

        Bundle args = getArguments();
        if (args != null) {
            mJustRegistered = args.getBoolean("JustRegistered");
        }

        checkboxTerms = (CheckBox) view.findViewById(R.id.checkbox_terms_privacy);

        String termsAndConditions = StringFormatter
                .from(getString(R.string.onboarding_accept_terms_template))
                .with("terms", "<a href='http://company.example/home/algemenevoorwaarden'>" + getString(R.string.onboarding_accept_terms_terms) + "</a>")
                .with("policy", "<a href='http://company.example/home/privacypolicy'>" + getString(R.string.onboarding_accept_terms_privacy) + "</a>")
                .toString();

        checkboxTerms.setText(Html.fromHtml(termsAndConditions));
        // Without this, the anchors produced by Html.fromHtml render as text but do not respond to
        // taps.
        checkboxTerms.setMovementMethod(LinkMovementMethod.getInstance());
            // Returning users never see the terms, which matches the check in the click handler
            // below.
            checkboxTerms.setVisibility(mJustRegistered ? View.VISIBLE : View.GONE);
        View nextButton = view.findViewById(R.id.accept_terms_button);
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                switch(view.getId()) {
                    case R.id.accept_terms_button:
                        if (!mJustRegistered || checkboxTerms.isChecked()) {
                            // The button is not re-enabled in either callback, because both
                            // callbacks end setup.
                            view.setEnabled(false); //Prevent double ticks
                            welcomeProgressBar.setVisibility(View.VISIBLE);
                            // Sends whatever the list holds at the moment of the click, including
                            // entries added by the defaults in setDefaultUi.
                            RetrofitApiClient.getAccountService().UpdateUserProfile(UserProfileUpdatesList, new CancelableCallback<GenericModel>()
                            {
                                @Override
                                public void onSuccess(GenericModel genericModel, Response response)
                                {
                                    welcomeProgressBar.setVisibility(View.GONE);
                                    Log.i("WelcomeFragment", genericModel.toString());
                                    mLoginListener.onSetupFinished();
                                }

                                @Override
                                public void onFailure(RetrofitError error)
                                {
                                    welcomeProgressBar.setVisibility(View.GONE);
                                    Log.e("WelcomeFragment", "Error tijdens posten welcome data.", error);
                                    // Failure still finishes setup, so a network error does not
                                    // keep the user here. The choices written to settings by the
                                    // select methods remain stored locally.
                                    mLoginListener.onSetupFinished();
                                }
                            });
                        } else {
                            Toast.makeText(mContext, R.string.onboarding_welcome_terms_required, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });

        shortCodeArray = mApp.getResources().getStringArray(R.array.languages_values);
        lcidArray = mApp.getResources().getIntArray(R.array.languages_lcid);
        // Read only inside the click callbacks, which run after onCreateView has returned, so
        // assigning it after the click listener is set is enough.
        welcomeProgressBar = (ProgressBar)view.findViewById(R.id.onboarding_welcome_progressbar);
        //Register on check listener
        ((RadioGroup) view.findViewById(R.id.radio_group_measurement)).setOnCheckedChangeListener(this);
        ((RadioGroup) view.findViewById(R.id.radio_group_speed_or_pace)).setOnCheckedChangeListener(this);
        ((RadioGroup) view.findViewById(R.id.radio_group_gender)).setOnCheckedChangeListener(this);
        languageSpinner = (Spinner) view.findViewById(R.id.spinner_language);

        languageAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.languages_entries, R.layout.onboarding_welcome_spinner_item);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(languageAdapter);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View linearLayout, int i, long l)
            {
                //1 = language
                WelcomeFragment.this.AddProfileUpdateToList(1, "" + lcidArray[i]);
                // For example, position 2 switches the locale to shortCodeArray[2] and queues
                // lcidArray[2] as field 1.
                mApp.setLocale(new Locale(shortCodeArray[i]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                //do nothing...
            }
        });

        bibTagText = (EditText)view.findViewById(R.id.bib_tag_text);
        bibTagText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence c, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence c, int i, int i2, int i3) {
            }

            // Runs on every edit and replaces the field 5 entry each time. Typing "12" leaves one
            // entry with "12", and clearing the text leaves an entry with an empty string.
            @Override
            public void afterTextChanged(Editable editable) {
                //5 = bib tag
                WelcomeFragment.this.AddProfileUpdateToList(5, editable.toString());
            }
        });

        // Must run after the listeners are attached, so that checking the default radio buttons
        // fires onCheckedChanged and the defaults reach the settings and the update list.
        setDefaultUi(view);

        return view;
    }


    /**
     * Set the radio buttons and language selection to those of the current config
     * @param view the inflated fragment view
     */
    private void setDefaultUi(View view)
    {
        //Fill in defaults based on settings...
        if (mApp.getSettings().showSnelheidInPace()) { //Derived from Setting
            ((RadioButton) view.findViewById(R.id.radio_pace)).setChecked(true);
        } else {
            ((RadioButton) view.findViewById(R.id.radio_speed)).setChecked(true);
        }

        // Without an event configuration, only the speed or pace default is applied. The unit
        // system and language keep their initial state.
        EventConfigurationModel.AppConfigModel cls = mApp.ConfigurationFactory().getEventConfigurationModel().Configuration;
        if (cls != null) {
            // Any UnitSystem value other than 1 selects imperial.
            Boolean isMetric = cls.UnitSystem == 1;
            if (isMetric) { //Derived from AppConfig
                ((RadioButton) view.findViewById(R.id.radio_metric)).setChecked(true);
            } else {

                ((RadioButton) view.findViewById(R.id.radio_imperial)).setChecked(true);
            }

            //Set language based on DefaultLcid
            List<Integer> lcids = new ArrayList<>();
            for (int lcid : lcidArray) {
                lcids.add(lcid);
            }
            // The resource ints are boxed into a list so that indexOf can find the spinner
            // position whose LCID equals the configured default.
            languageSpinner.setSelection(lcids.indexOf(cls.DefaultLCID));
        }
    }

    @Override
    public Toolbar getToolbar() {
        return null;
    }
    @Override
    public String getActionBarTitle() {
        // Fills the title template with the welcome text and the event name from the
        // configuration, or an empty name when there is no configuration.
        EventConfigurationModel.AppConfigModel cls = mApp.ConfigurationFactory().getEventConfigurationModel().Configuration;
        String appName = StringFormatter
                .fromResource(mContext, R.string.onboarding_event_welcome_actionbar_title_template)
                .with("welcome", mContext.getString(R.string.onboarding_event_welcome_actionbar_title_1))
                .with("eventname", cls != null ? cls.Name : "")
                .toString();
        return appName;
    }
    @Override
    public int getActionBarConfig() {
        return 1;
    }

    private void selectGender(boolean male)
    {
        // Stores the choice locally and queues field 3 as "1" for male or "2" for female.
        mApp.getSettings().setIsMan(male);
        //3 = gender
        this.AddProfileUpdateToList(3, male ? "1" : "2");
    }
    private void selectMeasurementUnit(boolean metric)
    {
        mApp.getSettings().speedUnitIsMetric(metric);
        //1 = metric, 2 = imperial
        this.AddProfileUpdateToList(2, metric ? "1" : "2");
    }
    /**
     * Queues field 10 after storing the choice in settings.
     */
    private void selectPaceOrSpeed(boolean pace)
    {
        mApp.getSettings().snelheidInPace(pace);
        //Pace = 2, speed = 1
        this.AddProfileUpdateToList(10, pace ? "2" : "1");
    }

    /**
     * The value parameter is the field number and option is its content. Every existing entry with
     * that field is removed before appending, so the newest value sits last. For example, choosing
     * imperial and then metric leaves one field 2 entry with "1".
     */
    private void AddProfileUpdateToList(int value, String option) {
        //remove any earlier update with same value
        Iterator<UserProfileUpdate> i = UserProfileUpdatesList.iterator();
        // Removing through the iterator avoids the ConcurrentModificationException that
        // list.remove inside a for-each loop would raise.
        while (i.hasNext()) {
            UserProfileUpdate curr = i.next();
            if (curr.Field == value) {
                i.remove();
            }
        }

        UserProfileUpdate update = new UserProfileUpdate(value, option);
        UserProfileUpdatesList.add(update);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        // Each id is tested separately, so an id from any of the three groups matches exactly one
        // branch. Any other id, such as -1 when a group is cleared, does nothing.
        if (checkedId == R.id.radio_metric) {
            selectMeasurementUnit(true);
        }
        if (checkedId == R.id.radio_imperial) {
            selectMeasurementUnit(false);
        }

        if (checkedId == R.id.radio_speed) {
            selectPaceOrSpeed(false);
        }
        if (checkedId == R.id.radio_pace) {
            selectPaceOrSpeed(true);
        }

        if (checkedId == R.id.radio_male) {
            selectGender(true);
        }
        if (checkedId == R.id.radio_female) {
            selectGender(false);
        }
    }
}
