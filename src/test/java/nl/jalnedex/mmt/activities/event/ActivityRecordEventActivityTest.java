/*
 * Robolectric tests of the event recording screen for the logged-in user's own registration.
 * trackMe sets the user, launches the app, waits for start-up and builds the screen the way the
 * own live-tracking row opens it. serverBib changes the start number on the user's server profile,
 * which decides whether the screen finds a registration. The tests cover the missing-registration
 * path through the connect page, the approved path with its race data and location request, and a
 * full recording with live tracking that ends on the save screen.
 */
package nl.jalnedex.mmt.activities.event;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import nl.jalnedex.core.activity.PermissionsManager;
import nl.jalnedex.core.api.RetrofitApiClient;
import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.ActivitySaveActivity;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.UserProfileUpdate;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ActivityRecordEventActivityTest extends AppTestCase {

    /**
     * Guid of a user whose registration is approved; PIETER's user has a start number only once
     * serverBib sets one.
     */
    private static final String SANNE = "6f1c2a4e-3b7d-4c1a-9e55-2d8f0b7a1c01";
    private static final String PIETER = "0b8e7d62-91aa-4f3c-8c2e-5e4d3c2b1a02";


    /** The app starts logged in as the user, who opens "track me" as live tracking's own row does. */
    private static ActivityController<ActivityRecordEventActivity> trackMe(String guid) {
        // The permission state is reset so that the location request can be asked again in each
        // test.
        app().setUserGuid(guid);
        PermissionsManager.resetAskingForPermissions(); // a new process asks afresh
        launchApp();
        // Waits for start-up loading before the recording screen is built with CLEAR_TOP, as the
        // own-row tap does, and then waits again for the screen's own loading.
        settle(4000);
        ActivityController<ActivityRecordEventActivity> c = Robolectric.buildActivity(ActivityRecordEventActivity.class,
                new Intent(app(), ActivityRecordEventActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup();
        settle(2000);
        return c;
    }

    /** Saves the start number on the user's profile, as the registration's connect page does. */
    private static void serverBib(String bib) {
        // Both callbacks are empty, so a failed update is not reported here and shows up only in
        // later assertions.
        RetrofitApiClient.getAccountService().UpdateUserProfile(Collections.singletonList(new UserProfileUpdate(5, bib)),
                new CancelableCallback<GenericModel>() {
                    public void onSuccess(GenericModel m, Response r) { }
                    public void onFailure(RetrofitError e) { }
                });
        settle(500);
    }

    private static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.activity_event_setup_start_number_text)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void withoutRegistrationAddsItThroughConnectPage() {
        // An empty number leaves this user without a registration. The warning panel then shows
        // the no-registration text, and the recording buttons stay hidden.
        app().setUserGuid(PIETER);
        serverBib("");
        ActivityRecordEventActivity a = trackMe(PIETER).get();
        assertTrue(shown(a, R.id.activity_event_pager_no_registration_warning_panel));
        assertEquals(a.getString(R.string.activity_event_no_registration_found), status(a));
        assertFalse(shown(a, R.id.event_activity_buttons_holder));

        // The number is saved on the server before the button is tapped, so the reload that
        // follows the connect page finds it.
        serverBib("2077");
        a.findViewById(R.id.btnAddRegistration).performClick();
        WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.browser_dialog_webview);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://app.example/inapp/profile/connect?eventId=1618&UserGuid=" + PIETER));
        // The connect page is never loaded in the WebView. Its client is handed the success URL
        // directly, and after settle the status shows the new number, the buttons and the share
        // dialog.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://app.example/inapp/profile/connectsuccess");
        settle(2000);
        assertTrue(status(a), status(a).contains("2077"));
        assertTrue(shown(a, R.id.event_activity_buttons_holder));
        assertTrue(a.shareDialogFragment.isAdded());
    }

    @Test
    public void approvedRegistrationFindsRaceAndOwnParticipantAndAsksLocation() {
        ActivityRecordEventActivity a = trackMe(SANNE).get();
        // The status text names the race and start number, and the bar's maximum is the race
        // distance in meters.
        assertTrue(status(a), status(a).contains("Marathon") && status(a).contains("1234"));
        assertEquals(42195, ((ProgressBar) a.findViewById(R.id.activity_event_progress_bar)).getMax());
        boolean found = false;
        // The user's own registration is expected among the participants that live tracking
        // follows.
        for (Registration r : app().getLiveTrackingManager().mCurrentlyTrackingParticipants)
            found |= "1234".equals(r.Bibtag);
        assertTrue(found);

        // With no location permission granted, tapping search asks for it with request code 202.
        a.findViewById(R.id.btnSearchGPS).performClick();
        settle(300);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(202, asked.requestCode);
    }

    @Test
    public void recordsWithLiveTrackingAndProgressThenSaves() {
        // Debug build, location permissions and an enabled GPS provider are set up before the
        // screen opens, so the first fix and the start can happen.
        debugBuild();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<ActivityRecordEventActivity> c = trackMe(SANNE);
        ActivityRecordEventActivity a = c.get();
        firstFixThenStart(a);
        assertTrue(app().getSettings().enableLiveTracking());
        assertTrue(shown(a, R.id.pnlButtonsAan));
        // The screen goes to the background and comes back: progress keeps following the run.
        c.pause().resume();
        walk(5, 10);
        settle(1100);
        ProgressBar progress = (ProgressBar) a.findViewById(R.id.activity_event_progress_bar);
        // Progress is the run distance truncated to whole meters, and it is over 40 after the
        // walk.
        assertEquals((int) app().getRunData().getDistance(), progress.getProgress());
        assertTrue(progress.getProgress() > 40);
        boolean live = false;
        // Live tracking is shown to have started by a restAdapter log line for the livestart path.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("restAdapter"))
            live |= l.msg.contains("/json/livestart");
        assertTrue(live);

        // Stopping opens the save screen.
        a.findViewById(R.id.btnStop).performClick();
        settle(300);
        assertEquals(ActivitySaveActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
