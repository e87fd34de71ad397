/*
 * Checks how the app handles push messages, sent as the GCM receive broadcast the device would
 * deliver. With an activity open, a push becomes a dialog, and a live tracking update's positive
 * button opens the participant's details, with its Registration posted sticky on EventBus. With
 * the map of active activities emptied by reflection, each push becomes a notification whose tap
 * intent reopens MainActivity with that notification's own message.
 */
package nl.jalnedex.mmt.notifications;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.activities.event.ParticipantDetailActivity;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class EventNotificationHandlerTest extends AppTestCase {

    /** Delivers a push as the device does: the GCM broadcast to the app's receiver. */
    static void push(String message, String type, String externalId) {
        // Extras are msg, type and registrationExternalId; for a plain message, type and id are
        // left null.
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("nl.jalnedex.projectx.events")
                .putExtra("msg", message).putExtra("type", type).putExtra("registrationExternalId", externalId));
        settle();
    }

    @Test
    public void pushWhileOpenShowsADialogAndALiveUpdateOpensTheParticipant() {
        MainActivity main = launchApp();
        push("Start in 10 minutes", null, null);
        assertEquals("Start in 10 minutes", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        push("Femke passed 30 km", "livetrackingupdate", "r1002");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Femke passed 30 km", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(ParticipantDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A sticky post keeps the Registration on the bus, so the detail activity can take it
        // after it starts.
        assertEquals("r1002", EventBus.getDefault().getStickyEvent(Registration.class).ExternalId);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pushWhileClosedPostsNotificationsThatEachOpenTheirMessage() throws Exception {
        Field active = BaseActivity.class.getDeclaredField("activeActivities");
        active.setAccessible(true);
        ((Map<Integer, Boolean>) active.get(null)).clear(); // no activity on screen
        app().getSettings().setCurrentMultiEventId(EVENT_ID);
        push("First", null, null);
        push("Second", null, null);
        List<Notification> shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, shown.size());
        for (Notification n : shown) {
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertFalse(shadowOf(n.contentIntent).isCanceled());
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
            // The check runs per notification: if both tap intents shared one set of extras, the
            // first notification would carry the second push's text.
            assertEquals(n.extras.getString("android.text"), tap.getStringExtra("received_notification_message"));
        }
    }
}
