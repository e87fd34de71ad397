/*
 * A card for a finished race. The constructor only inflates the layout, and the caller must then
 * call loadView to fill in the header, the finish time and the average speed or pace.
 */
package nl.jalnedex.mmt.ui.cards.timing;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.core.api.models.EventRacesModel;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;

public class FinishTimeCard extends FrameLayout {

    private final Context mContext;
    private final int mColor;
    private final MmtApplication mApp;

    public FinishTimeCard(MmtApplication app, Context context, int color) {
        super(context);
        mContext = context;
        mColor = color;
        mApp = app;

        View.inflate(mContext, R.layout.timing_card_finish, this);
    }

    /**
     * With a null race, the header is just the finished text. Otherwise the race name is appended
     * after a space.
     */
    public void loadView(EventRacesModel.EventRaceSummary mCurrentRace, int finishTime, double avgSnelheid){

        TextView txtFinishHeader = (TextView) findViewById(R.id.participant_activity_card_finish_header_text);
        TextView txtFinishTime = (TextView) findViewById(R.id.participant_activity_card_finish_time_text);
        TextView txtFinishDescription = (TextView) findViewById(R.id.participant_activity_card_finish_desription_text);

        String headerText = mCurrentRace == null ? mContext.getString(R.string.event_timing_finished) : mContext.getString(R.string.event_timing_finished) + " " + mCurrentRace.Name;

        txtFinishHeader.setText(headerText);
        // The finish time is shown through the shared formatter and coloured with the card colour.
        txtFinishTime.setText(RunDataFormatter.secondesToDisplay(finishTime, true));
        txtFinishTime.setTextColor(mColor);

        // The settings flag only chooses the label, pace or speed. The number is produced by the
        // same getFormattedSpeed call with the same arguments in both branches.
        String avgSpeedText = mApp.getSettings().showSnelheidInPace() ? mContext.getString(R.string.averagepace) + " " + RunDataFormatter.getFormattedSpeed(avgSnelheid, true, false) : mContext.getString(R.string.averagespeed) + " " +RunDataFormatter.getFormattedSpeed(avgSnelheid, true, false);

        txtFinishDescription.setText(avgSpeedText);
    }
}
