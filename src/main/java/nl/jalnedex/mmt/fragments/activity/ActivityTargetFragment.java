/*
 * Shows how a run is going against the enrollment (Inschrijving) held in the application's
 * RunData: either a timed list of exercises (oefeningen) or a single target (doel) chosen by a
 * numeric type code. The fragment subscribes to ActivitySubscriptionManager when its view is built
 * and unsubscribes in onDestroy. Each updateDisplay callback runs updateOefeningen and then
 * updateStreven. prepareTraining runs on every resume and also through the listener interface; it
 * picks the panels, captions and bars for the type code. updateStreven then fills in values for
 * the same codes, so the two switch statements have to stay in step.
 */
package nl.jalnedex.mmt.fragments.activity;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.activity.ActivitySubscriptionManager;
import nl.jalnedex.core.activity.DataPointSafe;
import nl.jalnedex.core.activity.HexagonState;
import nl.jalnedex.core.activity.Inschrijving;
import nl.jalnedex.core.activity.InschrijvingOefening;
import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.core.interfaces.ActivityActivityListener;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.util.MathUtils;

/**
 * Of the listener callbacks, only updateDisplay, prepareTraining and clearAndRemoveAllSessionData
 * change anything; the others are empty.
 */
public class ActivityTargetFragment extends Fragment implements ActivityActivityListener {
    
    private static final String TAG = "TargetFragment";

    /* ==== View referencen ==== */

    /* Layout: main. */
    protected View pnlTargetAndExcersize;

    /* Layout: oefeningen. */
    protected View pnlExcersize;
    /* Labels: oefeningen. */
    protected TextView textOefening;
    protected TextView textOefeningCaption;
    protected TextView textOefeningCounter;
    /* Progress: oefeningen. */
    protected ProgressBar progressOefening;

    /* Layout: streefwaarden. */
    protected View pnlTarget;
    /* Labels: streefwaarden. */
    protected TextView lblObjectiveTargetCaption;
    protected TextView lblObjectiveTargetTime;
    protected TextView lblObjectiveTargetTimeUnit;
    protected TextView lblObjectiveRemainingCaption;
    protected TextView lblObjectiveRemaining;
    /* Visuals: Streefwaarden. */
    protected View imgObjectivePositive;
    protected TextView lblObjectiveTimePositive;
    protected View imgObjectiveNegative;
    protected TextView lblObjectiveTimeNegative;
    protected ProgressBar barStreven;
    protected SeekBar barStreefSnelheid;
    /* Voortgang balk voor Hexagon doelen. */
    protected View panelDoelProgress;
    protected ProgressBar progressDoel;
    protected TextView labelProgressStart;
    protected View placeholderBefore;
    protected TextView labelProgressNu;
    protected View placeholderAfter;
    protected TextView labelProgressEind;
    protected View placeholderBeforeIndicator;
    protected View placeholderAfterIndicator;

    /**
     * Set in onAttach. Every update method reads RunData, settings, the audio coach and the game
     * manager through it, so callbacks must not arrive before the fragment is attached.
     */
    private MmtApplication mApp;


    /* ==== Implementaties van base methodes. ==== */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity's application is not an
        // MmtApplication.
        mApp = (MmtApplication) activity.getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.activity_target_fragment, container, false);
        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_activity_target_display));
        // Run updates start arriving from this point on. The matching unsubscribe is in onDestroy,
        // so the view fields below have to be assigned before any callback uses them.
        ActivitySubscriptionManager.getInstance().subscribe(this);

        pnlTargetAndExcersize = v.findViewById(R.id.pnlTargetAndExcersize);

        pnlExcersize = v.findViewById(R.id.pnlExcersize);
        pnlTarget = v.findViewById(R.id.pnlTarget);

        lblObjectiveTargetCaption = (TextView) v.findViewById(R.id.lblObjectiveTargetCaption);
        lblObjectiveTargetTime = (TextView) v.findViewById(R.id.lblObjectiveTargetTime);
        lblObjectiveTargetTimeUnit = (TextView) v.findViewById(R.id.lblObjectiveTargetTimeUnit);
        lblObjectiveRemainingCaption = (TextView) v.findViewById(R.id.lblObjectiveRemainingCaption);
        lblObjectiveRemaining = (TextView) v.findViewById(R.id.lblObjectiveRemaining);

        imgObjectivePositive = v.findViewById(R.id.imgStreefIconPositief);
        lblObjectiveTimePositive = (TextView) v.findViewById(R.id.lblObjectiveTimePositive);
        imgObjectiveNegative = v.findViewById(R.id.imgStreefIconNegatief);
        lblObjectiveTimeNegative = (TextView) v.findViewById(R.id.lblStreefVerschilNegatief);
        barStreven = (ProgressBar) v.findViewById(R.id.barStreven);
        barStreefSnelheid = (SeekBar) v.findViewById(R.id.barStreefSnelheid);

        panelDoelProgress = v.findViewById(R.id.panelDoelProgress);
        progressDoel = (ProgressBar) v.findViewById(R.id.progressDoelBar);
        labelProgressStart = (TextView) v.findViewById(R.id.labelProgressStart);
        placeholderBefore = v.findViewById(R.id.placeholderBefore);
        labelProgressNu = (TextView) v.findViewById(R.id.labelProgressNu);
        placeholderAfter = v.findViewById(R.id.placeholderAfter);
        labelProgressEind = (TextView) v.findViewById(R.id.labelProgressEind);
        placeholderBeforeIndicator = v.findViewById(R.id.placeholderBeforeIndicator);
        placeholderAfterIndicator = v.findViewById(R.id.placeholderAfterIndicator);

        textOefening = (TextView) v.findViewById(R.id.lblOefening);
        textOefeningCaption = (TextView) v.findViewById(R.id.lblOefeningCaption);
        textOefeningCounter = (TextView) v.findViewById(R.id.lblOefeningCounter);
        progressOefening = (ProgressBar) v.findViewById(R.id.barOefening);

        // The speed bar only displays a value; updateStreven positions it, and disabling it keeps
        // the user from dragging the thumb.
        barStreefSnelheid.setEnabled(false);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-running the setup on each resume makes panels and captions match the current RunData,
        // for example after the enrollment changed while the screen was hidden.
        prepareTraining();
    }


    @Override
    public void onDestroy() {
        // Unsubscribing stops updateDisplay from touching views after the fragment is gone.
        ActivitySubscriptionManager.getInstance().unsubscribe(this);
        super.onDestroy();
    }

    /* ==== Private implementaties: de interessante dingen/ Business logica. ==== */

    private void updateStreven() {
        // Works out a progress value and a max for the current type code, plus a target label and
        // a "remaining" label. It then either finishes the goal or writes those values to the
        // labels and the bar. Units differ by type: meters, seconds, kcal, or rounded kilometres.
        RunData runData = mApp.getRunData();

        /* Geen inschrijving, of inschrijving zonder streefwaarde, doe niets. */
        if (!runData.hasInschrijving() || !runData.getInschrijving().hasDoel()) {
            return;
        }

        /* =========================================================================
         * == Hier zit hem de kneep: gebaseerd op het doeltype, kiezen wat we laten zien.
         * =========================================================================
         */

        Inschrijving inschrijving = runData.getInschrijving();
        // These defaults stay in place when no case matches or when case 7 finds no hexagon state.
        // Because 0 < 100, the goal then counts as not reached and the labels are set to empty
        // text.
        int progress = 0;
        int max = 100;
        String labelHuidigeTarget = "";
        String labelResterend = "";

        /* Verberg eerst het verschil; de doeltypes die het nodig hebben tonen het weer. */
        hideStreefVerschil();

        /* Bepaal streefwaarde, op basis van het huidige type doel. */
        switch (inschrijving.getDoel()) {
            /* ===== Focus op tijd/afstand. ===== */
            case 0:
            // Codes 0 and 5 measure progress as distance against the target distance. The labels
            // show the expected finish time and the time ahead of or behind schedule.
            case 5:
                progress = runData.getDistance();
                max = inschrijving.AfstandInMeters;

                int streefEindTijd = inschrijving.getStreefEindTijd(runData);
                int streefVerschil = inschrijving.getStreefVerschil(runData);

                labelHuidigeTarget = RunDataFormatter.secondesToDisplay(streefEindTijd, false);
                labelResterend = null;
                // showStreefVerschil takes (verschil, plus, min), so here the "-" text goes into
                // the plus slot. A streefVerschil of 30 shows "-" plus the display form of 30 in
                // the positive label. A value of -30 shows "+" plus the display form of 30 in the
                // negative label.
                String min = "-" + RunDataFormatter.secondesToDisplay(streefVerschil, false);
                String plus = "+" + RunDataFormatter.secondesToDisplay(-streefVerschil, false);
                showStreefVerschil(streefVerschil, min, plus);
                break;

            /* ===== Afstands doelen. ===== */
            case 1:
                /* Distance is in meters. */
                progress = runData.getDistance();
                // Example: a 5000 m target after 3200 m run gives progress 3200, max 5000, and
                // 1800 m remaining.
                max = inschrijving.AfstandInMeters;

                labelHuidigeTarget = RunDataFormatter.getFormattedDistance(max, false);
                labelResterend = RunDataFormatter.getFormattedDistance((max - progress), true);

                break;

            /* ===== Tijd/Duur doelen. ===== */
            case 2:
                /* Progress en max hebben een eenheid van seconden. */
                progress = (int) runData.getRunningTime();
                // The cast truncates the running time to whole seconds. Example: a 1800 s target
                // at 600 s leaves 1200 s to show.
                max = inschrijving.StreeftijdInSecondes;

                labelHuidigeTarget = RunDataFormatter.secondesToDisplay(max, false);
                labelResterend = RunDataFormatter.secondesToDisplay((max - progress), false);

                break;

            /* ===== Snelheid doelen. ===== */
            case 3:
                /* Vaste waarden, zodat het doel via de voortgang nooit als behaald geldt;
                 * de snelheid wordt met een aparte balk getoond.
                 */
                progress = 1;
                max = 2;

                labelHuidigeTarget = RunDataFormatter.getFormattedSpeed(
                        inschrijving.DoelSnelheid, false, false);

                // The comparison uses average speed over the run, not the current speed.
                float snelheid = runData.getAverageSpeed();
                float snelheidVerschil = snelheid - inschrijving.DoelSnelheid;
                // A null "remaining" label makes the code further down hide that label for this
                // type.
                labelResterend = null;

                /* Het verschil van de average snelheid met het doel. */
                showStreefVerschil(
                        snelheidVerschil,
                        "+" + RunDataFormatter.getFormattedSpeed(snelheidVerschil, false, false),
                        RunDataFormatter.getFormattedSpeed(snelheidVerschil, false, false)
                );

                /* Zet de balk visueel zodat het aantoont of we sneller of langzamer
                 * lopen onder invloed van het doel.
                 */
                barStreefSnelheid.setMax(20);
                // transposeSnelheid maps half the target speed to 0 and one and a half times it to
                // 20. With a target of 10: speed 10 gives 10, speed 12 gives 14, speed 5 gives 0
                // (clamped to 1), and speed 15 gives 20 (clamped to 19). The thumb therefore never
                // sits at either end of the bar.
                int val = transposeSnelheid(snelheid, inschrijving.DoelSnelheid);
                if (val <= 0) {
                    barStreefSnelheid.setProgress(1);
                } else if (val >= barStreefSnelheid.getMax()) {
                    barStreefSnelheid.setProgress(19);
                } else {
                    barStreefSnelheid.setProgress(val);
                }
                Log.i("SPEED", "val: " + val + ", max: " + barStreefSnelheid.getMax());

                break;

            /* ===== Calorieën doelen. ===== */
            case 4:
                // Kilocalories are shown as plain numbers; prepareTraining supplies the unit
                // label.
                progress = runData.getKcal();
                max = inschrijving.DoelKcal;

                labelHuidigeTarget = "" + inschrijving.DoelKcal;

                labelResterend = "" + (inschrijving.DoelKcal - progress);
                break;
            
            /* ===== Hartslag zone doelen. ===== */
            case 6:
                // The zone is an Integer and may be null. A null zone gives verschil 0, so the
                // "good" text is shown.
                final Integer zone = mApp.getSettings().getHartslagzone(runData.getHeartBpm());
                // Fixed values keep this goal from ever counting as reached, just as for speed.
                progress = 1;
                max = 2;

                labelResterend = null;
                labelHuidigeTarget = mApp.getString(R.string.activity_target_zone) + " " + inschrijving.DoelHartslagZone;

                int verschil = 0;
                if (zone == null) {
                    verschil = 0;
                } else {
                    // Example with target zone 3: at zone 2 verschil is 1, which is >= 0, so the
                    // positive label reads "1" plus the too-low text. At zone 4 verschil is -1, so
                    // the negative label reads "1" plus the too-high text.
                    verschil = inschrijving.DoelHartslagZone - zone;
                }

                if (verschil == 0) {
                    showStreefTekst(mApp.getString(R.string.activity_target_heart_rate_zone_good));
                } else {
                    showStreefVerschil(verschil, "" + verschil + mApp.getString(R.string.activity_target_heart_rate_zone_to_low),
                            Math.abs(verschil) + mApp.getString(R.string.activity_target_heart_rate_zone_to_high));
                }
                break;
                
            /* ==== Virtuele Hardloopspel tegel. ==== */
            case 7:
                // The tile the runner is on comes first. A fixed tile id from the enrollment is
                // used only when there is no current tile and the fixed flag is set.
                HexagonState doelState = mApp.getHardloopspelManager().getCurrentHexagonState();
                if (doelState == null && inschrijving.DoelHardloopspelFixedTegelId) {
                    doelState = mApp.getHardloopspelManager().getHexagonState(inschrijving.DoelHardloopspelTegelId);
                }
                if (doelState != null) {
                    // Kilometres are rounded to whole numbers, so 3.6 km becomes progress 4. The
                    // bar therefore moves in whole-kilometre steps.
                    progress = (int)Math.round(doelState.getMijnKm());
                    max = (int)Math.round(doelState.getMaxKm());
                    labelHuidigeTarget = inschrijving.DoelHardloopspelTegel;
                    labelResterend = "#" + " " + doelState.getPositie(doelState.getMijnKm()) + "/" + doelState.getPosities();

                    // The start label shows the total number of positions and the end label shows
                    // position 1. The bar runs from last place to first place.
                    labelProgressStart.setText("#" + " " + doelState.getPosities());
                    labelProgressNu.setText(mApp.getString(R.string.activity_target_hardloopspel_tegel_totaal) + progress + " " + mApp.getString(R.string.kilometers_short));
                    labelProgressEind.setText("#" + " " + 1);
                    progressDoel.setMax(max);
                    progressDoel.setProgress(progress);
                    // The layout weights progress and max - progress place the "now" label and the
                    // indicator at progress/max along the bar. For example, 4 of 10 gives weights
                    // 4 and 6, which is 40%.
                    placeholderBefore.setLayoutParams(new LinearLayout.LayoutParams(0, 1, progress));
                    placeholderAfter.setLayoutParams(new LinearLayout.LayoutParams(0, 1, max - progress));
                    placeholderBeforeIndicator.setLayoutParams(new LinearLayout.LayoutParams(0, 1, progress));
                    placeholderAfterIndicator.setLayoutParams(new LinearLayout.LayoutParams(0, 1, max - progress));
                }
                break;
        }



        /* Doel bereikt. */
        if (progress >= max) {
            pnlTargetAndExcersize.setVisibility(View.GONE);
            Log.i(TAG, mApp.getString(R.string.activity_target_target_completed));

            /* Speel doel behaald geluidje af. */
            mApp.getAudioCoach().doelGehaald();

            /* Doel is gehaald. Nu nog wat doen met achterliggende data. */
            inschrijving.clearDoel();
        /* Doel NIET bereikt. */
        } else {
            // barStreven gets its values even for types where prepareTraining hid it.
            lblObjectiveTargetTime.setText(labelHuidigeTarget);
            lblObjectiveRemaining.setText(labelResterend);
            barStreven.setMax(max);
            barStreven.setProgress(progress);

            /* Verberg 'resterend' label als er geen waarde is. */
            lblObjectiveRemaining.setVisibility((labelResterend == null) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * updateStreven calls this first, so types that never call showStreefVerschil (1, 2, 4 and 7)
     * leave both difference labels hidden.
     */
    private void hideStreefVerschil() {
        lblObjectiveTimePositive.setVisibility(View.GONE);
        imgObjectivePositive.setVisibility(View.GONE);
        lblObjectiveTimeNegative.setVisibility(View.GONE);
        imgObjectiveNegative.setVisibility(View.GONE);
    }

    /**
     * Helper methode: transformeer de gegeven snelheid naar een waarde
     * voor de balk van 20 stappen; de doelsnelheid komt op 10 uit.
     *
     * @param value De huidige snelheid.
     * @param speed De doelsnelheid.
     * @return De positie op de balk.
     */
    private int transposeSnelheid(float value, float speed) {
        /* Make snelheid relative to half the target speed. */
        float transposed = value - 0.5f * speed;
        /* Rescale relative to the target speed onto a bar of 20 steps. */
        float x = transposed / speed * 20;
        // With a target speed of 0, the float division gives infinity or NaN rather than an
        // exception.
        return MathUtils.round(x);
    }

    /**
     * Zero counts as positive. Only one label and icon pair is visible after each call, because
     * everything is hidden first.
     */
    private void showStreefVerschil(float verschil, String plus, String min) {
        hideStreefVerschil();

        if (verschil >= 0) {
            lblObjectiveTimePositive.setVisibility(View.VISIBLE);
            imgObjectivePositive.setVisibility(View.VISIBLE);
            lblObjectiveTimePositive.setText(plus);
        } else {
            lblObjectiveTimeNegative.setVisibility(View.VISIBLE);
            imgObjectiveNegative.setVisibility(View.VISIBLE);
            lblObjectiveTimeNegative.setText(min);
        }
    }

    /**
     * Reuses the positive label without its icon to show a plain message.
     */
    private void showStreefTekst(String text) {
        hideStreefVerschil();

        lblObjectiveTimePositive.setVisibility(View.VISIBLE);
        lblObjectiveTimePositive.setText(text);
    }

    /**
     * Show the current progress of the provided {@link InschrijvingOefening Oefening}.
     *
     * @param totalSecondsDone The total number of seconds done.
     * @param activeOefening The current {@link InschrijvingOefening Oefening}.
     */
    public void showOefeningProgress(long totalSecondsDone, InschrijvingOefening activeOefening) {
        // The null check covers calls made before onCreateView has run. activeOefening must still
        // be non-null.
        if (progressOefening != null) {
            progressOefening.setMax(activeOefening.DuurInSecondes);

            /* Compute progress of the provided active oefening. */
            long progress = totalSecondsDone - activeOefening.StartTijdInSecondes;
            progressOefening.setProgress((int)progress);
        }
    }

    /**
     * Update UI, start new oefeningen, finish old oefeningen, etc..
     */
    public void updateOefeningen() {
        // Uses the effective time (oefeningCorrectieOffsetTime + running time) to find the current
        // exercise. It starts the audio cue once for each new exercise, updates the counter and
        // bar, and stops the training once after the last exercise ends.
        RunData runData = mApp.getRunData();
        long runningSeconds = runData.getRunningTime();

        if (!runData.hasInschrijving() || !runData.getInschrijving().hasOefeningen()) {
            return;
        }

        /* Gewoon een handige ref. */
        ArrayList<InschrijvingOefening> oefeningen = runData.getInschrijving().Oefeningen;
        // The first exercise is the default, so a time before any start time still shows exercise
        // 1.
        InschrijvingOefening activeOefening = oefeningen.get(0);

        int activeOefeningNumber = 1;

        /* Vind de huidige oefening. */
        for (int i = 0; i < oefeningen.size(); i++) {
            // The loop stops at the first exercise that starts in the future, so the list must be
            // sorted by start time. Example: starts at 0, 300 and 600 with effective time 450
            // select exercise 2.
            if (oefeningen.get(i).StartTijdInSecondes <= runData.oefeningCorrectieOffsetTime + runningSeconds) {
                /* Dit is de oefening (time based). */
                activeOefeningNumber = i + 1;
                activeOefening = oefeningen.get(i);
            } else {
                /* Beëindig loop. */
                break;
            }
        }

        /* Is de gevonden oefening nog bezig? */
        final long oefeningEnd = activeOefening.StartTijdInSecondes + activeOefening.DuurInSecondes;
        // An effective time at or past the end of the chosen exercise falls through to the
        // completion branches below.
        if (runData.oefeningCorrectieOffsetTime + runningSeconds < oefeningEnd) {
            /* Start de bezigheid voor de gespecificeerde intensiteit. */
            if (activeOefeningNumber != runData.previousOefeningNumber) {
                /* Start interval. */
                if (runData.isRunning()) {
                    /* Alleen code uitvoeren als we lopen. */

                    /* Find data before and after this interval break. */
                    IntervalBucket previous = null;
                    List<IntervalBucket> oefeningenState = DataPointSafe.getOefeningen();
                    // The number is 1-based, so number - 2 is the index of the preceding exercise.
                    // Exercise 3 reads index 1; exercise 1 gets no previous bucket.
                    if (activeOefeningNumber-2 >= 0 && oefeningenState.size() > activeOefeningNumber-2) {
                        Log.i("JalneDex", "Getting state for oefening at index " + (activeOefeningNumber-2));
                        previous = oefeningenState.get(activeOefeningNumber-2);
                    }

                    mApp.getAudioCoach().startBezigheid(activeOefening.DuurInSecondes,
                            activeOefening.Intensiteit, activeOefening.Type,
                            activeOefeningNumber, oefeningen.size(), previous);
                }

                // The number is stored even when the run is not moving. An exercise reached while
                // not running does not get its start cue later.
                runData.previousOefeningNumber = activeOefeningNumber;
            }

            /* Pas de UI geleidelijk aan met de voortgang. */
            showOefeningProgress(runData.oefeningCorrectieOffsetTime + runningSeconds, activeOefening);
            textOefening.setText(activeOefening.Titel);
            textOefeningCounter.setText(activeOefeningNumber + " / " + oefeningen.size());
        /* Training voltooid. */
        } else if (runData.isRunning() && !runData.isTrainingVoltooid) {
            /* Toon oefeningen update. */
            showOefeningProgress(runData.oefeningCorrectieOffsetTime + runningSeconds, activeOefening);

            // Setting isTrainingVoltooid right after stopTraining limits the stop call to one per
            // run; the condition above checks that flag.
            mApp.getAudioCoach().stopTraining();
            runData.isTrainingVoltooid = true;

            /* Laat in het label zien dat het aantal oefeningen voltooid is. */
            textOefeningCounter.setText(oefeningen.size() + " / " + oefeningen.size());
        /* Er is geen oefening actief, maar we hebben het al gehad (oude loop). */
        } else if (runData.isTrainingVoltooid) {
            Log.wtf(TAG, "Training voltooid");
        }
    }


    /* ==== Subscribe methodes om de balk te updaten in response op de run data. ==== */

    @Override
    public void updateGpsSignal(BaseApplication mApp) { }

    @Override
    public void updateDisplay() {
        // Exercises are updated before targets on every callback.
        updateOefeningen();

        /* Updaten streefwaarden. */
        updateStreven();

    }

    @Override
    public void onStatusMessageChanged() { }

    @Override
    public void onSignalReceived(Location location) { }

    @Override
    public void locationChanged(Location location) { }

    @Override
    public void resume() { }

    @Override
    public void pause() { }

    @Override
    public void updateLiveTab() {
    }

    @Override
    public void pushTestData(Activity activity, String testPath) {
        /* Not implemented. */
    }

    @Override
    public void clearAndRemoveAllSessionData() {
        // Hiding all three panels empties the screen until prepareTraining shows them again.
        pnlTargetAndExcersize.setVisibility(View.GONE);
        pnlTarget.setVisibility(View.GONE);
        pnlExcersize.setVisibility(View.GONE);
    }

    @Override
    public void prepareTraining() {
        // An exercise training takes precedence over a target when an enrollment has both.
        RunData runData = mApp.getRunData();

        if (runData.hasInschrijving() && runData.getInschrijving().hasOefeningen()) {
            /* Oefeningen training. */
            pnlTargetAndExcersize.setVisibility(View.VISIBLE);
            pnlTarget.setVisibility(View.GONE);
            pnlExcersize.setVisibility(View.VISIBLE);

            /* Refs. */
            ArrayList<InschrijvingOefening> oefeningen = runData.getInschrijving().Oefeningen;

            InschrijvingOefening activeOefening = oefeningen.get(0);
            textOefening.setText(activeOefening.Titel);

            /* Voorkom dat de UI teruggezet wordt naar de 1e oefening als de
             * run loopt of is gepauzeerd.
             */
            if (runData.isRunning() || runData.isPaused()) {
                updateOefeningen();
            } else {
                // Before the run starts, the screen shows the first exercise with zero progress.
                textOefeningCounter.setText(1 + " / " + oefeningen.size());
                progressOefening.setProgress(0);
            }
        } else if (runData.hasInschrijving() && runData.getInschrijving().hasDoel()) {
            /* Snelheid, Afstand, Tijd en Calories target training. */
            pnlTargetAndExcersize.setVisibility(View.VISIBLE);
            pnlTarget.setVisibility(View.VISIBLE);
            pnlExcersize.setVisibility(View.GONE);

            // Visibility is reset to the defaults before the switch. A change of type between
            // calls then cannot leave another type's bar or panel showing.
            barStreefSnelheid.setVisibility(View.GONE);
            barStreven.setVisibility(View.VISIBLE);
            panelDoelProgress.setVisibility(View.GONE);

            /* Refs. */
            Inschrijving inschrijving = runData.getInschrijving();

            switch (inschrijving.getDoel()) {
                /* Focus op tijd/afstand. */
                case 0:
                case 5:
                    lblObjectiveTargetCaption.setText(mApp.getString(R.string.activity_target_expected_finish_time));
                    lblObjectiveRemainingCaption.setText(mApp.getString(R.string.activity_target_difference_time));
                    lblObjectiveTargetTimeUnit.setText("");
                    break;

                /* Snelheid. */
                case 3:
                    lblObjectiveTargetCaption.setText(mApp.getString(R.string.activity_target_target));
                    lblObjectiveRemainingCaption.setText(mApp.getString(R.string.activity_target_difference_speed));

                    barStreven.setVisibility(View.GONE);
                    barStreefSnelheid.setVisibility(View.VISIBLE);

                    // The speed unit follows the metric setting, which should match how the speed
                    // labels are formatted.
                    lblObjectiveTargetTimeUnit.setText((mApp.getSettings().speedUnitIsMetric()) ? mApp.getString(R.string.speed_metric_abbr) : mApp.getString(R.string.speed_imperial_abbr));
                    break;

                /* Hartslag. */
                case 6:
                    lblObjectiveTargetCaption.setText(mApp.getString(R.string.activity_target_target));
                    lblObjectiveRemainingCaption.setText(mApp.getString(R.string.activity_target_difference_heart_rate_in_zones));
                    lblObjectiveTargetTimeUnit.setText("");

                    barStreven.setVisibility(View.GONE);
                    break;

                /* Afstand. */
                case 1:
                    lblObjectiveTargetCaption.setText(mApp.getString(R.string.activity_target_target));
                    lblObjectiveRemainingCaption.setText(mApp.getString(R.string.activity_target_remaining_distance));
                    lblObjectiveTargetTimeUnit.setText(mApp.getSettings().getDistanceUnit());
                    break;

                /* Tijd. */
                case 2:
                    lblObjectiveTargetCaption.setText(mApp.getString(R.string.activity_target_target));
                    lblObjectiveRemainingCaption.setText(mApp.getString(R.string.activity_target_remaining_time));
                    lblObjectiveTargetTimeUnit.setText("");
                    break;

                /* Calorieën. */
                case 4:
                    lblObjectiveTargetCaption.setText(mApp.getString(R.string.activity_target_target));
                    lblObjectiveRemainingCaption.setText(mApp.getString(R.string.activity_target_remaining_kcal));
                    lblObjectiveTargetTimeUnit.setText(mApp.getString(R.string.kcal_abbr));
                    break;
                    
                /* Hardloopspel tegel. */
                case 7:
                    lblObjectiveTargetCaption.setText(mApp.getString(R.string.activity_target_current_tile));
                    lblObjectiveRemainingCaption.setText(mApp.getString(R.string.activity_target_virtual_position));
                    lblObjectiveTargetTimeUnit.setText("");

                    barStreven.setVisibility(View.GONE);
                    // Only type 7 shows the tile progress panel that updateStreven fills in.
                    panelDoelProgress.setVisibility(View.VISIBLE);
                    break;
            }
        // Als we een inschrijving hebben en de training is gestopt,
        // dan wordt de titel uit de inschrijving getoond.
        } else if (runData.hasInschrijving() && runData.isStopped()) {
            /* Vul de titel van de training op dezelfde manier in, als het geval
             * is voor een lopende oefening.
             */
            textOefening.setText(runData.getInschrijving().Titel);
        }
    }

    /**
     * Map pins are not used on this screen.
     */
    @Override
    public void createMapPin(IntervalBucket datapoint) {
        // Does nothing.
    }
}
