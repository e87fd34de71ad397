/*
 * Checks how the backup manager turns the running run's enrolment into a save model. The test
 * starts a run, attaches an enrolment that holds only course id 3, and reads the model's course,
 * training and time ids as strings.
 */
package nl.jalnedex.core.activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.jalnedex.core.BaseApplication;
import nl.sybelix.common.api.models.ActivitySaveModel;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TijdBackupManagerTest {

    /** A goal without course, training or time (the run-game tile goal) sends those ids empty. */
    @Test
    public void missingIdsAreSentEmpty() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        app.getRunData().start();
        Inschrijving tile = new Inschrijving();
        // Only the course id is set, so the training and time ids are expected to come out as
        // empty strings rather than as numbers.
        tile.ParcoursId = 3;
        app.getRunData().setInschrijving(tile);
        ActivitySaveModel m = app.getBackupManager().runDataToModel(false, false);
        assertEquals("3", m.parcoursId);
        assertEquals("", m.trainingId);
        assertEquals("", m.tijdId);
    }
}
