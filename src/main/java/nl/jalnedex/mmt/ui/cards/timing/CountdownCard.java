/*
 * A card showing the race being attended and the days and hours left until its start. The start
 * time comes from the caller when given. Otherwise it is the event date from the app
 * configuration, and otherwise the current time, which shows 0 days and 0 hours. Values are
 * computed once in the constructor and never refresh.
 */
package nl.jalnedex.mmt.ui.cards.timing;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Date;

import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.sybelix.common.util.DateUtil;

public class CountdownCard extends FrameLayout {

    /**
     * Text colour applied to the days and hours numbers.
     */
    private final int mColor;
    private final MmtApplication mApp;

    public CountdownCard(MmtApplication app, Context context, int color, Date startTime, String raceName){
        super(context);
        mColor = color;
        mApp = app;

        inflate(context, R.layout.timing_card_countdown, this);
        loadView(raceName, startTime);
    }

    private void loadView(String raceName, Date startTime){
        TextView raceDescription = (TextView) this.findViewById(R.id.participant_activity_card_before_header);
        String beforeHeader = getResources().getString(R.string.attending) + " " + raceName;
        raceDescription.setText(beforeHeader);

        TextView beforeDays = (TextView) this.findViewById(R.id.participant_activity_card_before_days);
        TextView beforeHours = (TextView) this.findViewById(R.id.participant_activity_card_before_hours);
        Date startDate = startTime;
        // The configuration fallback is only consulted when no start time was passed.
        if(startTime == null){
            startDate = mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.EventDateUtc;
        }

        if(startDate == null)
            startDate = new Date();

        Date toDate = startDate;
        Date currentDate = new Date();
        // Difference from now to the start. Element 0 fills the days view and element 1 fills the
        // hours view.
        long[] daysAndHours = DateUtil.calculateDiffInDaysAndHours(currentDate,toDate);
        beforeDays.setTextColor(mColor);
        beforeHours.setTextColor(mColor);
        // A negative days or hours part makes the countdown show 0 days and 0 hours instead of negative
        // values.
        if(daysAndHours[0] < 0 || daysAndHours[1] < 0){
            daysAndHours[0] = 0;
            daysAndHours[1] = 0;
        }
        beforeDays.setText(String.valueOf(daysAndHours[0]));
        beforeHours.setText(String.valueOf(daysAndHours[1]));
    }
}
