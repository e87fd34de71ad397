/*
 * Checks the audio coach's announcements through the clip list it joins into one mp3. Each
 * announcement is triggered directly, and played() then polls the log for the "Combined" line that
 * names the clips. The number test calls the locale formatter on its own and compares the clip
 * paths it appends.
 */
package nl.jalnedex.core.audio;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.mmt.AppTestCase;

import static org.junit.Assert.*;

public class AudioCoachTest extends AppTestCase {

    @Before
    public void coachOn() {
        app().getSettings().enableAudioCoach(true);
        BackgroundMediaPlayer.resetState();
        ShadowLog.clear();
    }

    private static String clip(String name) {
        return "audiocoaching/" + app().getSettings().getAudioCoachActor() + "/" + name + ".mp3";
    }

    /** The clips that the coach joined into one mp3 and handed to the media player. */
    private static String played() {
        // Polls 60 times at 50 ms, about 3 s in all. A hit clears the log so the next call sees
        // only newer lines; an empty result means nothing was combined in time.
        for (int i = 0; i < 60; i++) {
            settle(50);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Audiocoach"))
                if (item.msg.startsWith("Combined")) {
                    ShadowLog.clear();
                    return item.msg;
                }
        }
        return "";
    }

    /** Start from the workout screen, then a mile passage and the stop summary in miles. */
    @Test
    public void announcementsBuiltFromClipsAndPlayed() {
        app().getSettings().speedUnitIsMetric(false);
        launchApp();
        app().getAudioCoach().startTraining();
        String start = played();
        assertTrue(start, start.matches(".*/start_[12]\\.mp3.*"));

        // 3.218688 km is exactly 2 miles of 1.609344 km, so with miles chosen the passage names
        // the number 2 and the mile clip.
        app().getAudioCoach().kilometerDoorkomst(3.218688f, 10f, new IntervalBucket(0, 0, 10, 0));
        String passage = played();
        assertTrue(passage, passage.contains("doorkomst_kilometer-1.mp3, " + clip("getal_2") + ", " + clip("doorkomst_mile-2")));

        BackgroundMediaPlayer.resetState();
        // 16.09344 km is 10 miles, hence getal_10 in the summary.
        app().getAudioCoach().stopTijd(16.09344f, 10f);
        String summary = played();
        assertTrue(summary, summary.contains("samenvatting-1.mp3, " + clip("getal_10") + ", " + clip("afstand_mile").replace(".mp3", "")));
    }

    /** Whole hundreds are spoken without a trailing "0" (300 was "3 100 0"). */
    @Test
    public void wholeHundreds() {
        List<String> list = new ArrayList<String>();
        new AudioCoachLocaleFormatter(app()).appendNumber(list, 300);
        assertEquals(Arrays.asList(clip("getal_3"), clip("getal_100")), list);
    }
}
