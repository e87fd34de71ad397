/*
 * Lets the user set the target for a run or ride and stores it as the subscription on the app's
 * shared run data. The chosen target kind arrives as an argument and decides which input panels
 * are shown: distance, time, speed, kcal, heart-rate zone or a running-game tile. Distance, speed
 * and target time are kept in step through text watchers and the time dialog, and heart-rate zone
 * limits come from the app settings. Tiles are fetched for the device's coarse location. On save,
 * every field is written into a subscription and the run data is reset with it, and then the
 * screen finishes or leaves the back stack.
 */
package nl.jalnedex.mmt.fragments.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import nl.jalnedex.core.activity.ActivitySubscriptionManager;
import nl.jalnedex.core.activity.Inschrijving;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.core.api.RetrofitApiClient;
import nl.jalnedex.core.gis.CoarseLocationGuesser;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.jalnedex.mmt.ui.MmtDialogHelpers;
import nl.jalnedex.mmt.ui.adapters.TegelArrayAdapter;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.HardloopspelTegelModel;
import nl.sybelix.common.interfaces.FragmentListener;
import nl.sybelix.common.ui.NumberPicker;
import nl.sybelix.common.ui.SpinnerWithLoadingIndicator;
import nl.sybelix.common.ui.TimeWithSecondsPicker;
import nl.sybelix.common.util.MathUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ActivityTargetSetFragment extends BaseFragment {

    public static final int REQUEST_SELECTEER_TIJD = 1;
    public static final int REQUEST_PLUS = 2;
    /**
     * Argument key under which newInstance stores the target kind and onCreateView reads it back.
     */
    private static final String SELECTED_TARGET = "SelectedTarget";
    private MmtApplication app;

    private View panelAfstand;
    private View panelTijd;
    private View panelSnelheid;
    private View panelKcal;
    private View panelHartslag;
    private View panelHardloopspel;
    private TextView labelZonegrenzen;
    /**
     * Zone picked in spinZone, from 1 upward; it stays 0 until the spinner reports a selection,
     * and zone 0 gives an empty limits label.
     */
    private int _hartslagzone;

    private NumberPicker txtAfstand;
    private Button btnDuur;
    private NumberPicker txtKcal;
    private NumberPicker txtSnelheid;
    private Button btnOpslaan;

    /**
     * Streeftijd in secondes
     */
    private int _streefTijd;
    /**
     * Target kind as used by showDoelInstellingen and saveDoel: 0 shows distance, time and speed
     * together, 1 to 4 show one of those or kcal, 6 shows the heart-rate zone and 7 the tile;
     * without arguments it stays 0.
     */
    private int _doel;

    private SpinnerWithLoadingIndicator spinnerTegels;
    // -1 zolang er geen tegel is geselecteerd
    private int _hardloopspelTegelId = -1;
    private String _hardloopspelTegelNaam;
    private FragmentListener mFragmentListener;

    public static ActivityTargetSetFragment newInstance(int selectedDoel) {
        ActivityTargetSetFragment fragment = new ActivityTargetSetFragment();
        Bundle args = new Bundle();
        args.putInt(SELECTED_TARGET, selectedDoel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Toolbar getToolbar() {
        return null;
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.activity_set_target);
    }

    @Override
    public int getActionBarConfig() {
        return 0;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement FragmentListener, or this cast throws
        // ClassCastException at attach time.
        mFragmentListener = (FragmentListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_set_target_fragment, container, false);
        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_activity_set_target));

        // Read before any panel is set up because showDoelInstellingen and the default values
        // below depend on _doel.
        Bundle bundle = getArguments();
        if (bundle != null) {
            _doel = bundle.getInt(SELECTED_TARGET);
        }

        app = (MmtApplication) getActivity().getApplication();
        panelAfstand = view.findViewById(R.id.panelAfstand);
        panelTijd = view.findViewById(R.id.panelTijd);
        panelSnelheid = view.findViewById(R.id.panelSnelheid);
        panelKcal = view.findViewById(R.id.panelKcal);

        panelHartslag = view.findViewById(R.id.panelHartslag);
        panelHardloopspel =view.findViewById(R.id.panelHardloopspel);

        txtAfstand = (NumberPicker) view.findViewById(R.id.txtAfstand);
        txtKcal = (NumberPicker) view.findViewById(R.id.txtKcal);
        txtSnelheid = (NumberPicker) view.findViewById(R.id.txtSnelheid);
        btnDuur = (Button) view.findViewById(R.id.btnDuur);

        labelZonegrenzen = (TextView) view.findViewById(R.id.labelZonegrenzen);
        spinnerTegels = (SpinnerWithLoadingIndicator) view.findViewById(R.id.spinnerTegel);
        TextView lblSetTargetDistanceUnit = (TextView) view.findViewById(R.id.lblSetTargetDistanceUnit);
        TextView lblSetTargetSpeedUnit = (TextView) view.findViewById(R.id.lblSetTargetSpeedUnit);
        // Units follow the speed setting, and saveDoel converts with the same setting, so the
        // pickers always hold kilometres or miles and not metres.
        lblSetTargetDistanceUnit.setText(app.getSettings().speedUnitIsMetric() ? getString(R.string.kilometers_short) : getString(R.string.miles_short));
        lblSetTargetSpeedUnit.setText(app.getSettings().speedUnitIsMetric() ? getString(R.string.speed_metric_abbr) : getString(R.string.speed_imperial_abbr));

        // Instellen standaard waardes
        txtAfstand.setAllowDecimalSeparator(true);
        txtKcal.setAllowDecimalSeparator(false);
        txtKcal.setValue(100);
        txtSnelheid.setAllowDecimalSeparator(true);

        btnDuur.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                showTimePicker();
            }
        });
        btnOpslaan = (Button) view.findViewById(R.id.btnOpslaan);
        btnOpslaan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsWrapper.sendButtonPressEvent(
                        getString(R.string.analytics_button_press_activity_setup_target_submit),
                        (long) _doel);

                saveDoel();
            }
        });

        spinnerTegels.setText("Bezig met zoeken locatie...");
        spinnerTegels.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position,
                                       long id) {

                // The adapter's row id is taken as the tile id; until a row is picked the id stays
                // -1 and saveDoel refuses a tile target.
                _hardloopspelTegelId = (int) id;
                _hardloopspelTegelNaam = ((HardloopspelTegelModel.HardloopspelTegel) parent.getItemAtPosition(position)).Naam;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        // Instellen listeners
        txtAfstand.getTextEditor().addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Editing the distance recalculates the speed while the target time stays fixed.
                updateSnelheid();

            }
        });
        txtSnelheid.getTextEditor().addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Editing the speed recalculates the target time while the distance stays fixed,
                // but only for target 0. If setting the speed value from updateSnelheid fires this
                // watcher, the chain ends in updateTijd, because it writes only _streefTijd and
                // the button and no picker.
                updateTijd();

            }
        });

        final Spinner spinZone = (Spinner) view.findViewById(R.id.spinZone);
        spinZone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position,
                                       long id) {

                // Spinner positions start at 0 and the zones at 1, so position 2 becomes zone 3.
                _hartslagzone = position + 1;
                showHartslaggrenzen();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.doel_hartslagzones_names, R.layout.shared_spinner_dropdown);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinZone.setAdapter(adapter);
        // Called before the adapter's first selection event, while _hartslagzone is still 0, so
        // the label starts empty.
        showHartslaggrenzen();

        // Instellen doel en waardes
        showDoelInstellingen(_doel);

        // Defaults of 6 minutes, speed 10 and distance 1, replaced by 30 minutes, 30 and 15 when
        // the activity setting is 2.
        _streefTijd = 60 * 6; // 6 minuten
        int snelheid = 10;
        int afstand = 1;

        if (app.getSettings().getActiviteit() == 2) {
            _streefTijd = 60 * 30; // 30 minuten
            snelheid = 30;
            afstand = 15;
        }

        if (app.getRunData().hasInschrijving()) {
            if (app.getRunData().getInschrijving().AfstandInMeters > 0) {
                // Stored metres become whole picker units by truncation: 5500 m gives 5 km, or
                // 5500 / 1609.344 = 3.42 giving 3 miles.
                afstand = app.getSettings().speedUnitIsMetric()
                        ? app.getRunData().getInschrijving().AfstandInMeters / 1000
                        : (int) (app.getRunData().getInschrijving().AfstandInMeters / 1609.344F);
                // The target time is derived from the stored metres and the default speed chosen
                // above, then rounded to whole seconds.
                _streefTijd = MathUtils.round(RunData.calculateTimeFromDistanceAndSpeed(
                        app.getRunData().getInschrijving().AfstandInMeters, snelheid));
            }
        }
        // Speed is set before distance; for target 0, if these setters fire the watchers, the
        // distance watcher runs last and recomputes the speed from the distance and the time that
        // are current at that point.
        txtSnelheid.setValue(snelheid);
        txtAfstand.setValue(afstand);
        btnDuur.setText(RunDataFormatter.secondesToDisplay(_streefTijd, false));

        return view;
    }

    /**
     * Hides every panel first so that switching kinds never leaves an earlier panel visible; kind
     * 5 and unknown kinds show none.
     */
    public void showDoelInstellingen(int doel) {
        panelAfstand.setVisibility(View.GONE);
        panelTijd.setVisibility(View.GONE);
        panelSnelheid.setVisibility(View.GONE);
        panelKcal.setVisibility(View.GONE);
        panelHartslag.setVisibility(View.GONE);
        panelHardloopspel.setVisibility(View.GONE);

        if (doel == 0) {
            panelAfstand.setVisibility(View.VISIBLE);
            panelTijd.setVisibility(View.VISIBLE);
            panelSnelheid.setVisibility(View.VISIBLE);
        } else if (doel == 1) {
            panelAfstand.setVisibility(View.VISIBLE);
        } else if (doel == 2) {
            panelTijd.setVisibility(View.VISIBLE);
        } else if (doel == 3) {
            panelSnelheid.setVisibility(View.VISIBLE);
        } else if (doel == 4) {
            panelKcal.setVisibility(View.VISIBLE);
        } else if (doel == 6) {
            panelHartslag.setVisibility(View.VISIBLE);
        } else if (doel == 7) {
            panelHardloopspel.setVisibility(View.VISIBLE);
            // Laad tegels:
            if (!spinnerTegels.isLoaded()) {
                loadHardloopspelTegels();
            }
        }
    }

    /**
     * Each label runs from the chosen zone's lower bound to one below the next zone's bound, e.g.
     * zone 2 at 140 and zone 3 at 155 give "140 - 154". Only the chosen zone's own bound is
     * checked for null; without it the label stays empty.
     */
    private void showHartslaggrenzen() {
        String grenzen = "";
        if (_hartslagzone == 1) {
            if (app.getSettings().getHartslagzone1Lower() != null) {
                grenzen = app.getSettings().getHartslagzone1Lower() + " - " + (app.getSettings().getHartslagzone2Lower() - 1);
            }
        }
        if (_hartslagzone == 2) {
            if (app.getSettings().getHartslagzone2Lower() != null) {
                grenzen = app.getSettings().getHartslagzone2Lower() + " - " + (app.getSettings().getHartslagzone3Lower() - 1);
            }
        }
        if (_hartslagzone == 3) {
            if (app.getSettings().getHartslagzone3Lower() != null) {
                grenzen = app.getSettings().getHartslagzone3Lower() + " - " + (app.getSettings().getHartslagzone4Lower() - 1);
            }
        }
        if (_hartslagzone == 4) {
            if (app.getSettings().getHartslagzone4Lower() != null) {
                grenzen = app.getSettings().getHartslagzone4Lower() + " - " + (app.getSettings().getHartslagzone5Lower() - 1);
            }
        }
        // The top zone has no next bound, so it ends at the stored maximum heart rate.
        if (_hartslagzone == 5) {
            if (app.getSettings().getHartslagzone5Lower() != null) {
                grenzen = app.getSettings().getHartslagzone5Lower() + " - " + app.getSettings().getMaxHartslag();
            }
        }
        labelZonegrenzen.setText(grenzen);
    }

    /**
     * Fills the tile spinner with tiles near the device. It needs a location right now; without
     * one it only starts GPS tracking, and the spinner keeps its "searching location" text until
     * this method runs again.
     */
    protected void loadHardloopspelTegels() {

        app.getHardloopspelManager().startLoadingHexagonsInBackground();

        // A coarse guess suffices because the server is only asked for tiles near this point.
        Location location = new CoarseLocationGuesser().getCoarseLocation(getActivity());
        if (location != null) {
            Log.i("InfoMapActivity", "Loading from current location");
            spinnerTegels.setText("Bezig met laden tegels...");
            RetrofitApiClient.getInstance().getHardloopSpelService().HardloopspelTegelsNabij(location.getLatitude(), location.getLongitude(),
                    new CancelableCallback<HardloopspelTegelModel>() {

                        @Override
                        public void onSuccess(
                                HardloopspelTegelModel hardloopspelTegelModel,
                                Response response) {

                            TegelArrayAdapter arrayAdapter = new TegelArrayAdapter(
                                    getActivity(), new ArrayList<HardloopspelTegelModel.HardloopspelTegel>(
                                    hardloopspelTegelModel.Tegels), R.layout.shared_spinner_dropdown);
                            // Builds a fresh adapter from a copy of the returned tiles and hands
                            // it to the spinner; the tile fields are set only when the spinner
                            // reports a selection.
                            spinnerTegels.loadSpinnerData(arrayAdapter, 0);
                        }

                        @Override
                        public void onFailure(RetrofitError error) {
                            MmtDialogHelpers.showGeenInternet(getActivity());
                        }
                    });
        } else {
            // With no location yet, GPS tracking is started through the application.
            Log.i("InfoMapActivity", "Zoeken naar locatie...");
            app.startGpsTracking(getActivity());
            if (app.getLocationManager() != null)
                ;
        }

    }

    /**
     * Turns the inputs into a subscription and activates it. Every field is written whatever the
     * target kind, so unused pickers still store their current values, and setDoel records which
     * one counts.
     */
    protected void saveDoel() {

        // A tile target without a tile is rejected before anything is changed.
        if (_doel == 7 && _hardloopspelTegelId == -1) {
            MmtDialogHelpers.showMessagebox(getActivity(), "Selecteer tegel", "Selecteer je doeltegel.");
            return;
        }

        // An existing subscription is updated in place; a new one is made only when the run data
        // has none.
        Inschrijving inschrijving = app.getRunData().getInschrijving();
        if (inschrijving == null)
            inschrijving = new Inschrijving();

        inschrijving.StreeftijdInSecondes = _streefTijd;
        // Picker units go back to whole metres: 5 km gives 5000, and 3.5 miles gives 3.5 ×
        // 1609.344 = 5632.7, rounded to 5633.
        inschrijving.AfstandInMeters = (app.getSettings().speedUnitIsMetric() ? MathUtils.round(txtAfstand
                .getValue() * 1000) : MathUtils.round(txtAfstand
                .getValue() * 1609.344F));
        inschrijving.DoelKcal = MathUtils.round(txtKcal.getValue());
        // In miles mode the speed is multiplied by 1.6093439, so 10 becomes about 16.09 and is
        // stored per kilometre.
        inschrijving.DoelSnelheid = (app.getSettings().speedUnitIsMetric() ? txtSnelheid
                .getValue() : txtSnelheid.getValue() * 1.6093439F);
        inschrijving.DoelHartslagZone = _hartslagzone;
        inschrijving.DoelHardloopspelTegelId = _hardloopspelTegelId;
        inschrijving.DoelHardloopspelTegel = _hardloopspelTegelNaam;
        inschrijving.DoelHardloopspelFixedTegelId = true;
        inschrijving.setDoel(_doel);

        // The run data is reset first and only then given the subscription, so the new
        // subscription is set on the freshly reset data.
        app.getRunData().reset();
        app.getRunData().setInschrijving(inschrijving);

        // A tile target first fetches the tile's current standing from the server and hands it to
        // the running-game manager, and only on success does it close the host activity with
        // RESULT_OK. On failure the no-internet dialog appears and the screen stays open.
        if (_doel == 7) {
            RetrofitApiClient.getInstance().getHardloopSpelService()
                    .GetHardloopspelTegelStand(_hardloopspelTegelId, new CancelableCallback<HardloopspelTegelModel>() {

                        @Override
                        public void onSuccess(HardloopspelTegelModel hardloopspelTegelModel,
                                              Response response) {

                            app.getHardloopspelManager().loadTegelstand(hardloopspelTegelModel);

                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }

                        @Override
                        public void onFailure(RetrofitError error) {
                            MmtDialogHelpers.showGeenInternet(getActivity());
                        }
                    });
        } else {
            // Every other target takes this fragment and the target list off the back stack and tells
            // subscribers that a training can be prepared.
            getFragmentManager().popBackStack(ActivityTargetSelectFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            ActivitySubscriptionManager.getInstance().notifyPrepareTraining();
        }

    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Any view in this window gives a valid token; the distance picker is used for each call.
        imm.hideSoftInputFromWindow(txtAfstand.getWindowToken(), 0);
    }

    /**
     * Opens a dialog to edit the target time in hours, minutes and seconds. OK stores the new time
     * and recomputes the speed; cancel only closes the dialog.
     */
    protected void showTimePicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final TimeWithSecondsPicker timepicker = new TimeWithSecondsPicker(getActivity(), null);

        Calendar cal = Calendar.getInstance();
        int total = _streefTijd;
        // Seconds are packed into the time of day on a fixed date, e.g. 1830 s becomes 00:30:30.
        // The date is irrelevant because only the time fields are read back.
        cal.set(2012, 0, 1, total / 3600, (total / 60) % 60, total % 60);
        timepicker.setCalender(cal);

        builder.setView(timepicker);

        builder.setTitle(app.getString(R.string.activity_edit_time));

        builder.setCancelable(true);
        builder.setPositiveButton(app.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Calendar cal = timepicker.getCalendar();
                // Reading back as hours × 3600 + minutes × 60 + seconds reverses the packing,
                // which holds for times under 24 hours.
                int secondes = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
                _streefTijd = secondes;
                btnDuur.setText(RunDataFormatter.secondesToDisplay(secondes, false));
                // A new time with the distance unchanged gives a new speed.
                updateSnelheid();
                hideKeyboard();
                dialog.dismiss();
            }
        });

        builder.setNeutralButton(app.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                hideKeyboard();
                dialog.dismiss();
            }
        });
        builder.show();

    }

    /**
     * Speed is recomputed from the distance picker times 1000 and _streefTijd, then rounded to two
     * decimals before going back into the speed picker.
     */
    protected void updateSnelheid() {
        float snelheid = RunData.calculateSpeed(txtAfstand.getValue() * 1000, _streefTijd);
        txtSnelheid.setValue((float) MathUtils.roundWithDecimals(snelheid, 2));
    }

    protected void updateTijd() {
        // Only target 0 shows distance, time and speed together, so other kinds never have their
        // time changed by speed edits.
        if (_doel == 0) {
            int secondes = MathUtils.round(RunData.calculateTimeFromDistanceAndSpeed(txtAfstand.getValue() * 1000,
                    txtSnelheid.getValue()));
            _streefTijd = secondes;
            btnDuur.setText(RunDataFormatter.secondesToDisplay(secondes, false));
        }
    }

    protected void updatePlus() {

    }

    public boolean allowSimpelDoel() {
        return true;
    }

}
