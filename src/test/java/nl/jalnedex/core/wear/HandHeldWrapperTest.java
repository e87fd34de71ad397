/*
 * Tests the link between the phone and a watch through the event bus and the wearable listener
 * service. The first test registers its own Watch subscriber to catch the data events the phone
 * posts. It then posts watch commands as events (heart rate, start, pause, stop, start service)
 * and checks the run state, the heart rate shown and where the service notification returns to.
 * The second test hands a raw start message on path /messages to the listener service.
 */
package nl.jalnedex.core.wear;

import android.content.ComponentName;
import android.content.Intent;

import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.greenrobot.event.EventBus;

import nl.jalnedex.core.interfaces.events.WearActivityDataEvent;
import nl.jalnedex.core.interfaces.events.WearActivityHeartrateEvent;
import nl.jalnedex.core.interfaces.events.WearMessageEvent;
import nl.jalnedex.core.session.TrackActivityService;
import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.activities.ActivityActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class HandHeldWrapperTest extends AppTestCase {

    /**
     * EventBus of this kind finds subscribers by their public onEvent methods. This one keeps only
     * the latest data event.
     */
    public static class Watch {
        public WearActivityDataEvent last;

        public void onEvent(WearActivityDataEvent e) {
            last = e;
        }
    }

    /**
     * Runs the looper for 300 ms so that work posted to the main thread is done before the next
     * assertion.
     */
    private static void fromWatch(Object event) {
        EventBus.getDefault().post(event);
        settle(300);
    }

    @Test
    public void ticksGoOutAndWatchCommandsAct() {
        enableGps();
        Watch watch = new Watch();
        EventBus.getDefault().register(watch);
        try {
            openWorkout();
            long t = System.currentTimeMillis();
            // Twelve fixes 2 s apart, each 0.0001° (about 11 m) further north, give the screen a
            // GPS signal before the run starts.
            for (int i = 1; i <= 12; i++)
                gpsFix(52.09 + i * 0.0001, 5.12, t + 2000 * i);

            fromWatch(new WearActivityHeartrateEvent(150));
            fromWatch(new WearMessageEvent("start", false));
            assertTrue(app().getRunData().isRunning());
            for (int i = 13; i <= 16; i++)
                gpsFix(52.09 + i * 0.0001, 5.12, t + 2000 * i);
            // Long enough for the phone to send the watch a data event carrying running time.
            settle(2500);
            // The watch's heart rate is stored and shown when no Bluetooth sensor is on.
            assertEquals(150, app().getRunData().getHeartBpm());
            assertEquals(150, ActivityViewModel.getInstance().mDataViewModel.getHeartrate());
            assertEquals(ActivityViewModel.STATE_STARTED, watch.last.State);
            assertTrue(watch.last.RunningTime >= 1);

            fromWatch(new WearMessageEvent("pause", false));
            assertTrue(app().getRunData().isPaused());
            fromWatch(new WearMessageEvent("stop", false));
            assertTrue(app().getRunData().isStopped());

            // The service's notification returns to the workout screen (the class was never set).
            fromWatch(new WearMessageEvent("startActivityService", false));
            // Skips services started earlier until the track service's intent comes up.
            Intent intent;
            do {
                intent = shadowOf(app()).getNextStartedService();
            } while (!new ComponentName(app(), TrackActivityService.class).equals(intent.getComponent()));
            assertEquals(ActivityActivity.class, intent.getSerializableExtra("KEY_RETURN_ACTIVITY"));
            // Starts the service from that intent, then follows its foreground notification's
            // pending intent to the activity it opens.
            TrackActivityService service = Robolectric.buildService(TrackActivityService.class, intent).create().startCommand(0, 1).get();
            assertEquals(ActivityActivity.class.getName(), shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent().getComponent().getClassName());
        } finally {
            EventBus.getDefault().unregister(watch);
        }
    }

    /** The watch's listener service comes up, and a start message from the watch starts the run. */
    @Test
    public void startMessageFromTheWatchStartsTheRun() {
        enableGps();
        openWorkout();
        walk(2, 10);
        // The walk above gives the screen its fixes. The service is built directly and given the
        // message the wearable layer would deliver.
        HandHeldService service = Robolectric.buildService(HandHeldService.class).create().get();
        service.onMessageReceived(new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return "/messages"; }
            public byte[] getData() { return "start".getBytes(); }
            public String getSourceNodeId() { return "watch"; }
        });
        settle(300);
        assertTrue(app().getRunData().isRunning());
    }
}
