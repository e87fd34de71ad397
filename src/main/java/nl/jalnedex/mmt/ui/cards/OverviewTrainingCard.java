/*
 * Shows the user's next training on an overview card, or shortcuts to start a plan or a run when
 * there is none. onLoad needs a fragment attached to a BaseActivity whose application is an
 * MmtApplication. It first asks the training service for the current schema, and only when that
 * schema has a Naam does loadTrainingen fetch the Inschrijvingen list, after which displayData
 * picks the entry to show. The loading layout is visible from construction and is hidden once one
 * of these calls settles which layout to show.
 */
package nl.jalnedex.mmt.ui.cards;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybelix.trainingplans.activities.TrainingPlanActivity;
import com.sybelix.trainingplans.api.TrainingPlanApiClient;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.ActivityActivity;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.interfaces.LoadTile;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.SchemaDetailsModel;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel.InschrijvingSamenvatting;
import nl.sybelix.common.util.DateUtil;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class OverviewTrainingCard extends FrameLayout implements LoadTile {
    /**
     * The two content layouts are switched as a pair, one VISIBLE and the other INVISIBLE, while
     * mProgressLayout is toggled separately around the service calls.
     */
    private LinearLayout mHasWorkoutLayout;
    private LinearLayout mHasNoWorkoutLayout;
    private LinearLayout mProgressLayout;

    private TextView lblDateDayName;
    private TextView lblDateDayNumber;
    private TextView lblDescription;

    /**
     * Both are assigned in onLoad and read later by the click listeners and displayData, so those
     * paths depend on onLoad having run first.
     */
    private BaseActivity mActivity;
    private MmtApplication mApp;

    public OverviewTrainingCard(Context context) {
        super(context);
        setup();
    }

    public OverviewTrainingCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OverviewTrainingCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        Context context = getContext();
        View view = View.inflate(context, R.layout.tile_training_plan, this);

        mHasWorkoutLayout = (LinearLayout) view.findViewById(R.id.tile_training_plan_has_workout_layout);
        mHasNoWorkoutLayout = (LinearLayout) view.findViewById(R.id.tile_training_plan_has_no_workout_layout);
        mProgressLayout = (LinearLayout) view.findViewById(R.id.tiletraining_plan_loading_layout);
        // The card starts in its loading state and stays there until onLoad's service calls
        // answer.
        showLoadingUi(true);

        lblDateDayName = (TextView)view.findViewById(R.id.training_plan_overview_date_dayname);
        lblDateDayNumber = (TextView)view.findViewById(R.id.training_plan_overview_date_daynumber);
        lblDescription = (TextView)view.findViewById(R.id.training_plan_overview_description);
    }

    @Override
    public void onLoad(final Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {

        // getActivity() is dereferenced without a check, so the fragment must be attached when
        // onLoad runs.
        mApp = (MmtApplication) fragment.getActivity().getApplication();
        mActivity = ((BaseActivity) fragment.getActivity());

         // The schema result chooses the branch: a schema with a Naam leads to loadTrainingen and
         // keeps the spinner up until displayData, and anything else shows the no-workout
         // shortcuts at once.
         TrainingPlanApiClient.getTrainingService().getMijnSchema(new CancelableCallback<SchemaDetailsModel>() {
            @Override
            public void onSuccess(SchemaDetailsModel result, Response response) {
                if (result != null && result.Schema != null && result.Schema.Naam != null) {
                    mHasWorkoutLayout.setVisibility(VISIBLE);
                    mHasNoWorkoutLayout.setVisibility(INVISIBLE);

                    loadTrainingen();

                } else {
                    mHasWorkoutLayout.setVisibility(INVISIBLE);
                    mHasNoWorkoutLayout.setVisibility(VISIBLE);
                    showLoadingUi(false);
                }

            }
            @Override
            public void onFailure(RetrofitError error) {
                // Only the spinner is hidden here; neither content layout is changed, so both keep
                // the visibility they had from the inflated layout.
                showLoadingUi(false);
            }
        });

        // These shortcut listeners are set on every onLoad call, whatever the service returns, so
        // they work whenever mHasNoWorkoutLayout is shown.
        mHasNoWorkoutLayout.findViewById(R.id.tile_training_plan_start_plan_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent trainingplanIntent = new Intent(mActivity, TrainingPlanActivity.class);
                mActivity.startActivity(trainingplanIntent);

            }
        });

        mHasNoWorkoutLayout.findViewById(R.id.tile_training_plan_start_run_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent activityIntent = new Intent(mActivity, ActivityActivity.class);
                mActivity.startActivity(activityIntent);
            }
        });

    }

    /**
     * Filled by the success callback in loadTrainingen and read only by displayData, which runs
     * right after it is set.
     */
    private List<InschrijvingSamenvatting> mInschrijvingen;

    private void loadTrainingen() {

        TrainingPlanApiClient.getTrainingService().getMijnTrainingen(new CancelableCallback<StatistiekenVoorGebruikerModel>() {
            @Override
            public void onSuccess(StatistiekenVoorGebruikerModel result, Response response){
                mInschrijvingen = result.Inschrijvingen;
                displayData();

            }

            @Override
            public void onFailure(RetrofitError error) {
                // A failure here falls back to the same no-workout view as having no schema.
                mHasWorkoutLayout.setVisibility(INVISIBLE);
                mHasNoWorkoutLayout.setVisibility(VISIBLE);
                showLoadingUi(false);
            }
        });

    }

    private void displayData() {

        InschrijvingSamenvatting currentInschrijving = null;
        // Walks the list in its given order and stops at the first entry with a Date that
        // DateUtil.isDayAfterToday accepts, so the order of Inschrijvingen decides which training
        // is shown; entries without a Date are skipped.
        for(InschrijvingSamenvatting inschrijvingSamenvatting : mInschrijvingen) {
            if (inschrijvingSamenvatting.Date == null)
                continue;
            if(inschrijvingSamenvatting.Date == null) {Log.e("OverviewTrainingCard", "Error while parsing " + inschrijvingSamenvatting.Date.toString());continue;}
            if(!DateUtil.isDayAfterToday(inschrijvingSamenvatting.Date))
                continue;

            currentInschrijving = inschrijvingSamenvatting;

            break;
        }

        // The spinner is hidden before either branch, so both outcomes end the loading state.
        showLoadingUi(false);

        if(currentInschrijving == null) {
            mHasWorkoutLayout.setVisibility(INVISIBLE);
            mHasNoWorkoutLayout.setVisibility(VISIBLE);
        }else {

            Date d = currentInschrijving.Date;
            // Formatting uses the locale from the app settings, not the device default; for
            // example, the ninth of a month falling on a Monday, with an English locale, gives
            // "Mon" for "EEE" and "9" for "d", with no leading zero.
            lblDateDayName.setText(new SimpleDateFormat("EEE", mApp.getSettings().getLocale()).format(d));
            lblDateDayNumber.setText(new SimpleDateFormat("d", mApp.getSettings().getLocale()).format(d));
            lblDescription.setText(currentInschrijving.Titel);

            // The anonymous listener can only capture a variable that is never reassigned, and
            // currentInschrijving is reassigned in the loop.
            final InschrijvingSamenvatting finalCurrentInschrijving = currentInschrijving;
            mHasWorkoutLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mActivity, TrainingPlanActivity.class);
                    // postSticky keeps the chosen entry in EventBus, so a subscriber that
                    // registers after TrainingPlanActivity starts can still receive it; posting
                    // before startActivity makes it available from the start.
                    EventBus.getDefault().postSticky(finalCurrentInschrijving);

                    mActivity.startActivity(intent);
                }
            });
        }

    }
    private void showLoadingUi(boolean show){
        // INVISIBLE rather than GONE keeps the loading layout's space in the card.
        mProgressLayout.setVisibility(show ? VISIBLE : INVISIBLE);

    }
}
