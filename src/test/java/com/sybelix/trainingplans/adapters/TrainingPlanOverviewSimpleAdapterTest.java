/*
 * Checks that the overview adapter resets a recycled row's image. A done workout's row, with a
 * check image set on it, is passed back as the convertView for today's open workout. The adapter
 * must leave that row with no image.
 */
package com.sybelix.trainingplans.adapters;

import android.view.View;
import android.widget.ImageView;

import com.sybelix.trainingplans.R;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import nl.jalnedex.mmt.AppTestCase;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel.InschrijvingSamenvatting;

import org.junit.Test;

import static org.junit.Assert.assertNull;

public class TrainingPlanOverviewSimpleAdapterTest extends AppTestCase {

    /** A row recycled from a done workout shows no check for today's open workout. */
    @Test
    public void todaysOpenWorkoutShowsNoRecycledCheck() {
        // InschrijvingSamenvatting is an inner class, so each one needs an enclosing
        // StatistiekenVoorGebruikerModel instance.
        InschrijvingSamenvatting done = new StatistiekenVoorGebruikerModel().new InschrijvingSamenvatting();
        done.Id = 1;
        done.Titel = "Easy run";
        done.Date = new Date(System.currentTimeMillis() - 2 * 86400000L);
        done.IsCompleted = true;
        InschrijvingSamenvatting today = new StatistiekenVoorGebruikerModel().new InschrijvingSamenvatting();
        today.Id = 2;
        today.Titel = "Long run";
        today.Date = new Date();
        TrainingPlanOverviewSimpleAdapter adapter = new TrainingPlanOverviewSimpleAdapter(app(), Arrays.asList(done, today), Locale.US);
        // With no convertView, the adapter inflates a fresh row for the done workout.
        View row = adapter.getView(0, null, null);
        ImageView image = (ImageView) row.findViewById(R.id.training_plan_overview_image);
        image.setImageResource(R.drawable.check_round); // the check that the done row shows
        // Passing row as convertView makes the adapter reuse it for today's workout, whose image
        // must then end up null.
        adapter.getView(1, row, null);
        assertNull(image.getDrawable());
    }
}
