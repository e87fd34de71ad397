/*
 * Follows one workout from the server's side of live tracking. The test starts a workout with live
 * tracking and audio coaching on, then reads the live session as a browser would. It also sends a
 * supporter's cheer and waits for the audio coach to log both sound files. Finally it checks that
 * pause and a confirmed reset change the session status.
 */
package nl.jalnedex.core.activity;

import android.content.DialogInterface;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import nl.jalnedex.core.audio.BackgroundMediaPlayer;
import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.ActivityActivity;

import static org.junit.Assert.*;

public class LiveTrackManagerTest extends AppTestCase {

    /** Calls the server as a browser would: the runner's live session, or a supporter's cheer. */
    private static JsonObject server(String method, String path) throws Exception {
        // Plain HTTP call with no request body; the response is read as UTF-8 and must be a single
        // JSON object.
        HttpURLConnection c = (HttpURLConnection) new URL("https://localhost/api.nl/" + path).openConnection();
        c.setRequestMethod(method);
        return new JsonParser().parse(new InputStreamReader(c.getInputStream(), "UTF-8")).getAsJsonObject();
    }

    private static JsonObject session() throws Exception {
        return server("GET", "android/GetMijnLiveTrack?userguid=" + app().getUserGuid());
    }

    /** Start, fixes, pause and reset reach the server's live session; a supporter's cheer is played. */
    @Test
    public void liveTrackFollowsTheWorkout() throws Exception {
        enableGps();
        // The view model is fetched through getInstance, so the first-fix flag is cleared before
        // this workout starts.
        ReflectionHelpers.setField(ActivityViewModel.getInstance(), "mHasReceivedGPSAtLeastOnce", false);
        app().setUserGuid("6f1c2a4e-3b7d-4c1a-9e55-2d8f0b7a1c01");
        app().getSettings().enableLiveTracking(true, true);
        app().getSettings().enableAudioCoach(true);
        // An interval of 0 seconds lets each position go to the server at once, so the session
        // shows distance after a short walk.
        LiveTrackManager.LiveIntervalInSecondes = 0;
        ActivityActivity a = openWorkout();
        firstFixThenStart(a);
        walk(5, 10);
        JsonObject live = session();
        assertEquals("running", live.get("status").getAsString());
        assertTrue(live.toString(), live.get("dist").getAsDouble() > 0);
        assertEquals(LiveTrackManager.mLiveTrackId, live.get("LiveTrackId").getAsInt());

        // Clearing the player state and the log leaves only sounds played after the cheer to be
        // checked.
        BackgroundMediaPlayer.resetState();
        ShadowLog.clear();
        assertTrue(server("POST", "json/cheer?soundId=2&id=" + LiveTrackManager.mLiveTrackId).get("IsOk").getAsBoolean());
        walk(1, 10);
        String played = "";
        // Polls the Audiocoach log up to 40 times, 50 ms apart, about two seconds in all, until
        // the cheer sound appears.
        for (int i = 0; i < 40 && !played.contains("live_aanmoediging_2.mp3"); i++, settle(50))
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Audiocoach")) played += item.msg;
        assertTrue(played, played.contains("live_aanmoediging_ontvangen.mp3, ") && played.contains("live_aanmoediging_2.mp3"));

        a.findViewById(R.id.btnPauze).performClick();
        settle(500);
        assertEquals("paused", session().get("status").getAsString());
        a.findViewById(R.id.btnStop).performClick();
        // Reset asks for confirmation; only after the positive button does the session turn
        // stopped.
        a.findViewById(R.id.btnReset).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(500);
        assertEquals("stopped", session().get("status").getAsString());
    }
}
