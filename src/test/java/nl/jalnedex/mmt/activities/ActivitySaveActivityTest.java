/*
 * Covers the screen that follows a stopped workout: rating and commenting, editing time and
 * distance, share toggles and connecting an account, saving offline with a backup, and the prompt
 * to register for a logged-out user. Most tests call startRun, which logs in a fixed user, grants
 * location, opens the workout from the drawer and records a short walk, and then stop, which
 * reaches the save screen. Outcomes are checked in three ways: the result code the save screen
 * sets, the POST body that sentSave rebuilds from the REST log, and the latest time that
 * latestTime fetches from the account service. The main field is set by startRun and by
 * loggedOutAsksToMakeAnAccount, and is reused later to open settings from the drawer.
 */
package nl.jalnedex.mmt.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import nl.jalnedex.core.api.RetrofitApiClient;
import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;
import nl.sybelix.common.api.models.TijdSamenvatting;
import nl.sybelix.common.ui.NumberPicker;
import nl.sybelix.common.ui.TimeWithSecondsPicker;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ActivitySaveActivityTest extends AppTestCase {

    /**
     * A fixed user guid that startRun sets before the app launches.
     */
    private static final String SANNE = "6f1c2a4e-3b7d-4c1a-9e55-2d8f0b7a1c01";
    /**
     * Set by startRun, so a test can later open another drawer entry, such as settings, from the
     * same main screen.
     */
    private nl.jalnedex.projectx.events.activities.MainActivity main;


    /** Sanne records a short workout from the drawer and starts it; stop() ends it. */
    private ActivityActivity startRun() {
        // The guid is set before launchApp so that the app starts with this user logged in.
        app().setUserGuid(SANNE);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main = launchApp();
        openDrawerItem(main, R.id.nav_workout);
        ActivityActivity w = startedActivity(main, ActivityActivity.class);
        // firstFixThenStart leaves the workout running, and the walk that follows gives the save
        // some distance and time to carry.
        firstFixThenStart(w);
        walk(5, 10);
        settle(1100);
        return w;
    }

    private static ActivitySaveActivity stop(ActivityActivity w) {
        w.findViewById(R.id.btnStop).performClick();
        settle(300);
        // The stop click must have started the save screen, and that instance is returned.
        return startedActivity(w, ActivitySaveActivity.class);
    }

    private static boolean shown(ActivitySaveActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Types the comment in the comment dialog that shows and saves it, which closes the dialog. */
    private static void writeComment(String comment) {
        // Takes the most recently shown dialog, so the comment dialog must be the last one opened.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.txtCommentaarInput)).setText(comment);
        d.findViewById(R.id.save_comments_button).performClick();
        settle(300);
        // The closed dialog shows that the save button accepted the text.
        assertFalse(d.isShowing());
    }

    /** The body of the last tijdopslaan POST, as the app's REST log wrote it. */
    private static String sentSave() {
        StringBuilder b = new StringBuilder();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("restAdapter")) {
            // An entry naming both POST and tijdopslaan starts a new request, so the buffer is
            // cleared there and that entry and every later one, body lines included, are appended;
            // with two save requests logged, only the second and what follows it remain.
            if (l.msg.contains("POST") && l.msg.contains("tijdopslaan")) b.setLength(0);
            b.append(l.msg);
        }
        return b.toString();
    }

    /** The user's times as the app's route-challenge list loads them. */
    private static TijdSamenvatting latestTime() {
        // Holds the profile the callback delivers; on failure it stays null, and the get below
        // then throws a NullPointerException.
        final StatistiekenVoorGebruikerModel[] got = new StatistiekenVoorGebruikerModel[1];
        RetrofitApiClient.getAccountService().GetProfiel(new CancelableCallback<StatistiekenVoorGebruikerModel>() {
            public void onSuccess(StatistiekenVoorGebruikerModel m, Response r) { got[0] = m; }
            public void onFailure(RetrofitError e) { }
        });
        settle();
        // The first entry of Tijden is taken as the latest time, so an empty list throws
        // IndexOutOfBoundsException.
        return got[0].Tijden.get(0);
    }

    private static String clock(long s) {
        // Formats seconds as h:mm:ss without padding the hours: 3723 gives 1:02:03 and 61 gives
        // 0:01:01.
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    @Test
    public void rateCommentAndSaveOnline() {
        debugBuild();
        ActivitySaveActivity s = stop(startRun());
        // Running time is read after stopping, so it is the value that the save must send and the
        // profile must show.
        long seconds = app().getRunData().getRunningTime();
        ((RatingBar) s.findViewById(R.id.ratingEMI)).setRating(3.5f);
        s.findViewById(R.id.btnCommentaar).performClick();
        settle(300);
        writeComment("Lekker gelopen");

        s.findViewById(R.id.btnOpslaan).performClick();
        settle();
        // An online save ends with result code 109, while the offline save below ends with 108.
        assertEquals(109, shadowOf(s).getResultCode());
        assertTrue(s.isFinishing());
        // Passing the body as the message prints what was logged whenever the check fails.
        assertTrue(sentSave(), sentSave().contains("\"emi\":\"7\"") && sentSave().contains("\"opmerkingen\":\"Lekker gelopen\""));
        assertEquals(clock(seconds), latestTime().Tijd);
    }

    @Test
    public void editedTimeAndDistanceAreSaved() {
        ActivitySaveActivity s = stop(startRun());
        shadowOf(s).clickMenuItem(R.id.action_edit_time);
        settle(300);
        assertEquals(s.getString(R.string.kilometers_short), ((android.widget.TextView) s.findViewById(R.id.lblEenheid)).getText().toString());
        NumberPicker distance = (NumberPicker) s.findViewById(R.id.txtEditDistance);
        // The text is set directly and then followed by a key-up for the last digit, as typing
        // would end.
        distance.valueText.setText("12.5");
        distance.valueText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
        s.findViewById(R.id.btnDuur).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Only hour, minute and second are set on the Calendar; its date parts keep the current
        // day.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 1);
        c.set(Calendar.MINUTE, 2);
        c.set(Calendar.SECOND, 3);
        ((TimeWithSecondsPicker) shadowOf(picker).getView()).setCalender(c);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.findViewById(R.id.btnEditTimeDone).performClick();
        settle(300);

        s.findViewById(R.id.btnOpslaan).performClick();
        settle();
        assertEquals(109, shadowOf(s).getResultCode());
        TijdSamenvatting t = latestTime();
        assertEquals("1:02:03", t.Tijd);
        // The 12.5 entered comes back from the server as a distance written with a decimal comma.
        assertEquals("12,50 km", t.Afstand);
    }

    /** Turning the device while the comment dialog shows keeps it working on the save screen's data. */
    @Test
    public void commentDialogWorksAfterRecreation() {
        ActivityActivity w = startRun();
        w.findViewById(R.id.btnStop).performClick();
        settle(300);
        ActivityController<ActivitySaveActivity> c = startedController(w, ActivitySaveActivity.class);
        c.get().findViewById(R.id.btnCommentaar).performClick();
        settle(300);
        // recreate destroys the save screen and builds a new one while the comment dialog is open,
        // and the comment must still be accepted afterward.
        c.recreate();
        settle(300);
        writeComment("Lekker gelopen");
        // The comment is checked on the app's shared run data, not on either screen instance.
        assertEquals("Lekker gelopen", app().getRunData().userComments);
    }

    @Test
    public void shareStatesAndConnect() {
        ActivityActivity w = startRun();
        w.findViewById(R.id.btnStop).performClick();
        settle(300);
        // A save screen of an earlier workout, since closed.
        Robolectric.buildActivity(ActivitySaveActivity.class).setup().pause().stop().destroy();
        // The earlier screen's teardown must not disturb this one: both retry buttons show and the
        // Twitter share toggle stays hidden until the account is connected.
        ActivitySaveActivity s = startedActivity(w, ActivitySaveActivity.class);
        settle();
        assertTrue(shown(s, R.id.facebook_button_retry));
        assertTrue(shown(s, R.id.twitter_button_retry));
        assertFalse(shown(s, R.id.activity_save_toggle_share_twitter));

        s.findViewById(R.id.facebook_button_retry).performClick();
        // The Facebook retry launches the Facebook SDK's login activity.
        assertEquals("com.facebook.FacebookActivity", shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        s.findViewById(R.id.twitter_button_retry).performClick();
        WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.browser_dialog_webview);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://www.sportsapp.example/twitter/starttwitterconnect?"));
        // Feeds the success address to the dialog's WebViewClient, as if the web view had reached
        // it, which must reveal the Twitter toggle.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.sportsapp.example/twitter/twitterconnectsuccess?oauth_token=t");
        settle(300);
        assertTrue(shown(s, R.id.activity_save_toggle_share_twitter));
    }

    @Test
    public void offlineSaveKeepsBackupThatSettingsSends() {
        ActivityActivity w = startRun();
        String id = app().getRunData().getBackupId();
        // Running time is set to 61 seconds, so the time restored from the backup later reads
        // 0:01:01.
        app().getRunData().setRunningTime(61);
        settle(1100);
        // A backup already exists during the run, before the workout is stopped.
        assertTrue(app().getBackupManager().hasBackup(id));
        ActivitySaveActivity s = stop(w);
        ProxySelector online = ProxySelector.getDefault();
        // A selector that throws for every URI makes each connection that consults the default
        // selector fail as if offline; finally puts the default back even if the click throws, so
        // later tests stay online.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                throw new UncheckedIOException(new UnknownHostException("offline"));
            }
            public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
        });
        try {
            s.findViewById(R.id.btnOpslaan).performClick();
            settle();
        } finally {
            ProxySelector.setDefault(online);
        }
        // Offline, the save ends with result code 108 and the backup is kept.
        assertEquals(108, shadowOf(s).getResultCode());
        assertTrue(app().getBackupManager().hasBackup(id));

        openDrawerItem(main, R.id.nav_settings);
        SettingsActivity settings = startedActivity(main, SettingsActivity.class);
        Preference p = settings.findPreference(settings.getString(R.string.settings_info_restore_backup_key));
        // Runs the restore preference's click listener directly and confirms its dialog;
        // afterwards the backup must be gone and its time must be on the server.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(app().getBackupManager().hasBackup(id));
        assertEquals("0:01:01", latestTime().Tijd);
    }

    @Test
    public void loggedOutAsksToMakeAnAccount() {
        // No user guid is set here, so opening the workout asks the user to register.
        main = launchApp();
        openDrawerItem(main, R.id.nav_workout);
        ActivityActivity w = startedActivity(main, ActivityActivity.class);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(w.getString(R.string.activity_register_dialog_message), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        assertTrue(shadowOf(w).getNextStartedActivity().getBooleanExtra("start_register", false));
    }
}
