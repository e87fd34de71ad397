package com.sybelix.trainingplans.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import java.util.List;

import nl.sybelix.common.api.models.SchemaDetailsModel;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel.InschrijvingSamenvatting;
import nl.sybelix.common.ui.adapters.SeparatedListAdapter;

/**
 * The days of the plan per week. Each week starts with a header (plan name, "Week x of y" and a
 * bar of the week's completed days) drawn by SeperatedTrainingListSectionAdapter.
 */
public class SeperatedTrainingListOverviewAdapter extends SeparatedListAdapter {

    private final SchemaDetailsModel mSchemaDetails;
    private final SeperatedTrainingListSectionAdapter mSectionAdapter;

    public SeperatedTrainingListOverviewAdapter(Context context, SchemaDetailsModel schemaDetails) {
        // No header layout: the section adapter draws the headers.
        super(context, 0);
        mSchemaDetails = schemaDetails;
        mSectionAdapter = new SeperatedTrainingListSectionAdapter(context);
    }

    /**
     * The week's bar runs to the number of days given, filled with those completed.
     */
    public void addSection(int week, List<InschrijvingSamenvatting> items, Adapter adapter) {
        int completed = 0;
        for (InschrijvingSamenvatting item : items) {
            if (item.IsCompleted) {
                completed++;
            }
        }
        TrainingPlanOverviewSectionModel section = new TrainingPlanOverviewSectionModel(
                mSchemaDetails.Schema.Naam, week, mSchemaDetails.Schema.AmountOfWeeks, items.size(), completed);
        mSectionAdapter.addSection(section);
        addSectionWithHeader(section, adapter);
    }

    @Override
    protected View getHeaderView(int section, View convertView, ViewGroup parent) {
        return mSectionAdapter.getView(section, convertView, parent);
    }
}
