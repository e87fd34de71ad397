/*
 * Supplies a list widget with one row per TrainingPlanOverviewSectionModel, showing the plan name,
 * a "week x of y" line and a progress bar for the current week. Sections are appended through
 * addSection and kept in insertion order, and the row position doubles as the item id.
 */
package com.sybelix.trainingplans.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sybelix.trainingplans.R;

import java.util.ArrayList;
import java.util.List;

import nl.sybelix.common.StringFormatter;

/**
 * Adapter to show the training plan overview list.
 */
public class SeperatedTrainingListSectionAdapter extends BaseAdapter {

    private List<TrainingPlanOverviewSectionModel> sectionModels = new ArrayList<>();

    private final Context mContext;

    public SeperatedTrainingListSectionAdapter(Context context) {
        super();
        mContext = context;
    }

    public void addSection(TrainingPlanOverviewSectionModel section) {
        sectionModels.add(section);
    }

    @Override
    public int getCount() {
        return sectionModels.size();
    }

    @Override
    public Object getItem(int position) {
        return sectionModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row and fills it entirely from the section at this position.
        View v = LayoutInflater.from(mContext).inflate(R.layout.training_plan_overview_list_section, null);

        TextView header = (TextView) v.findViewById(R.id.training_plan_overview_list_section_plan_name);
        TextView week_indicator = (TextView) v.findViewById(R.id.training_plan_overview_list_section_week_indicator);
        ProgressBar progressbar = (ProgressBar) v.findViewById(R.id.training_plan_overview_list_section_progressbar);

        TrainingPlanOverviewSectionModel section = sectionModels.get(position);
        header.setText(section.TrainingPlanName);

        // Fills the named placeholders of the template resource. For week 3 of 8, x gets 3 and y
        // gets 8, while "Week" and "of" come from string resources, so the template decides the
        // word order.
        String weekStr = StringFormatter.from(mContext.getString(R.string.training_plan_overview_week_x_of_y_template))
                .with("Week", mContext.getString(R.string.training_plan_overview_week))
                .with("x", section.WeekCurrentWeekNumber)
                .with("of", mContext.getString(R.string.training_plan_overview_of))
                .with("y", section.WeekTotalWeeks)
                .format();

        week_indicator.setText(weekStr);

        // The maximum is set before the progress because ProgressBar clamps progress to the
        // current maximum. With the default maximum of 100, setting progress 150 first would leave
        // it at 100 even after the maximum became 200.
        progressbar.setMax(section.CurrentWeekProgressMaxValue);
        progressbar.setProgress(section.CurrentWeekProgressCurrentValue);

        return v;

    }
}
