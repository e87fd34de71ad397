/*
 * Robolectric tests of the onboarding flow, run through the real screens. Most tests reach the
 * onboarding activity from the logged-out main screen's drawer; one builds it directly with a
 * login extra. Tests fill fields by view id and tap buttons, then check the validation text on
 * screen and the login state the app object reports. Small static helpers cover typing, tapping,
 * reading text and reading the next started activity, so each test reads as a list of user steps.
 * Some tests call the account service or AccountManager directly after the UI steps, and read the
 * callback's result only after settle, to check what the server stored or returned.
 */
package nl.jalnedex.mmt.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.Preference;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import nl.jalnedex.core.AccountManager;
import nl.jalnedex.core.api.RetrofitApiClient;
import nl.jalnedex.core.viewmodels.LoginViewModel;
import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.event.ActivityRecordEventActivity;
import nl.jalnedex.mmt.fragments.event.livetracking.LiveTrackingOverviewFragment;
import nl.jalnedex.mmt.fragments.event.livetracking.LiveTrackingOverviewFragmentTest;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.AccountStatusModel;
import nl.sybelix.common.api.models.LoginModel;

import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class OnboardingTest extends AppTestCase {

    /** Drawer "My profile" while logged out opens onboarding on its choice screen. */
    private static OnboardingActivity openOnboarding() {
        nl.jalnedex.projectx.events.activities.MainActivity main = launchApp();
        openDrawerItem(main, R.id.nav_profile);
        return startedActivity(main, OnboardingActivity.class);
    }

    /**
     * Only sets the field's text; the submit button still has to be tapped before the screen acts
     * on it.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Settles after every click, so callers can read the screen straight after tapping without
     * their own settle.
     */
    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    /**
     * Works for any TextView subclass, EditText included, and returns a plain String that
     * assertEquals can compare.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The expected text comes from LoginViewModel for a numeric status, so assertions compare
     * against that method's output rather than hard-coded strings.
     */
    private static String message(int status) {
        return LoginViewModel.getValidationMessageForErrorType(app(), status);
    }

    /**
     * Robolectric's getNextStartedActivity removes the intent it returns, so a second call gives
     * the one started after it; if nothing was started the result is null and getComponent throws
     * a NullPointerException.
     */
    private static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** Logs in through drawer → My profile → Log in, and opens the main screen that follows. */
    private static nl.jalnedex.projectx.events.activities.MainActivity logIn(String user, String password) {
        // The login form is opened first so that its username and password fields can be filled.
        OnboardingActivity a = openOnboarding();
        tap(a, R.id.log_in_button);
        type(a, R.id.login_username, user);
        type(a, R.id.login_password, password);
        tap(a, R.id.mmt_fragment_login_button);
        // The main screen is built from the intent that onboarding started after login, and is
        // settled again before it is returned.
        nl.jalnedex.projectx.events.activities.MainActivity main = startedActivity(a, nl.jalnedex.projectx.events.activities.MainActivity.class);
        settle();
        return main;
    }

    /**
     * Fills the email and a fixed five-character password, then submits; the caller picks the
     * sign-up mode and, where needed, types the full name first. Returns the same activity.
     */
    private static OnboardingActivity signUp(OnboardingActivity a, String email) {
        type(a, R.id.sign_up_email_address, email);
        type(a, R.id.sign_up_password, "kees1");
        tap(a, R.id.sign_up_button);
        return a;
    }

    @Test
    public void signUpChecksFieldsThenStoresUserAndWelcomes() {
        OnboardingActivity a = openOnboarding();
        tap(a, R.id.sign_up_email);
        // Each submit below leaves one field wrong in turn, and the expected message is looked up
        // by status number: first the empty form, then an address with no dot after the at sign,
        // then a three-character password.
        tap(a, R.id.sign_up_button);
        assertEquals(message(5), text(a, R.id.signup_message));
        type(a, R.id.sign_up_full_name, "Kees Smit");
        signUp(a, "kees@mail");
        assertEquals(message(6), text(a, R.id.signup_message));
        type(a, R.id.sign_up_email_address, "kees@mail.nl");
        type(a, R.id.sign_up_password, "kee");
        tap(a, R.id.sign_up_button);
        assertEquals(message(10), text(a, R.id.signup_message));
        // None of the rejected submits may log the user in.
        assertFalse(app().isLoggedIn());

        // A valid address with signUp's password is accepted: the user is logged in under the
        // email address as user name, and the welcome step with its accept-terms button is shown.
        signUp(a, "kees@mail.nl");
        assertTrue(app().isLoggedIn());
        assertEquals("kees@mail.nl", app().getUserName());
        assertNotNull(a.findViewById(R.id.accept_terms_button));
    }

    @Test
    public void welcomeSendsProfileThenOpensMain() {
        OnboardingActivity a = openOnboarding();
        tap(a, R.id.sign_up_email);
        type(a, R.id.sign_up_full_name, "Anna");
        signUp(a, "anna@mail.nl");
        a.findViewById(R.id.radio_female).performClick();
        type(a, R.id.bib_tag_text, "1");
        // Without the terms checkbox ticked, accepting shows the terms toast and starts no
        // activity.
        tap(a, R.id.accept_terms_button);
        assertEquals(a.getString(R.string.onboarding_welcome_terms_required), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        ((CheckBox) a.findViewById(R.id.checkbox_terms_privacy)).setChecked(true);
        tap(a, R.id.accept_terms_button);
        assertEquals(MainActivity.class.getName(), next(a));
        // The one-element array lets the anonymous callback hand back its result, because locals
        // captured by an inner class must be effectively final.
        final AccountStatusModel[] status = new AccountStatusModel[1];
        RetrofitApiClient.getAccountService().GetAccountStatus(new CancelableCallback<AccountStatusModel>() {
            public void onSuccess(AccountStatusModel m, Response r) { status[0] = m; }
            public void onFailure(RetrofitError e) { fail(e.toString()); }
        });
        // If the callback never ran, status[0] is still null and the next line throws, which fails
        // the test.
        settle();
        assertFalse(status[0].IsMan);
        assertEquals("1", status[0].EventRegistration.StartNumber);
    }

    @Test
    public void logInShowsStatusErrorThenStoresUser() {
        // A wrong password shows the message for status 9 and keeps the user logged out. The right
        // password stores the guid, user name and photo URL and starts the main screen.
        OnboardingActivity a = openOnboarding();
        tap(a, R.id.log_in_button);
        type(a, R.id.login_username, "sanne");
        type(a, R.id.login_password, "wrong");
        tap(a, R.id.mmt_fragment_login_button);
        assertEquals(message(9), text(a, R.id.login_message));
        assertFalse(app().isLoggedIn());

        type(a, R.id.login_password, "marathon");
        tap(a, R.id.mmt_fragment_login_button);
        assertEquals("6f1c2a4e-3b7d-4c1a-9e55-2d8f0b7a1c01", app().getUserGuid());
        assertEquals("sanne", app().getUserName());
        assertEquals("https://img.utm.example/users/sanne.jpg", app().getSettings().getPasFotoUrl());
        assertEquals(MainActivity.class.getName(), next(a));
    }

    @Test
    public void logInForCallerReturns1337() {
        // Built directly with the start_login extra, so the login fields are filled without
        // tapping log_in_button first.
        ActivityController<OnboardingActivity> c = Robolectric.buildActivity(OnboardingActivity.class,
                new Intent(app(), OnboardingActivity.class).putExtra("start_login", true));
        // The calling activity is set on the shadow before setup, so it is already there when the
        // activity is created and started.
        shadowOf(c.get()).setCallingActivity(new ComponentName(app(), MainActivity.class));
        OnboardingActivity a = c.setup().get();
        type(a, R.id.login_username, "pieter");
        type(a, R.id.login_password, "utrecht");
        tap(a, R.id.mmt_fragment_login_button);
        // The screen returns its result to the caller and finishes itself.
        assertEquals(1337, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void facebookTokenIsSentAndUserStored() {
        OnboardingActivity a = openOnboarding();
        // The real Facebook SDK runs as far as it can: it asks for its own login screen.
        tap(a, R.id.sign_up_facebook);
        // Only the start of the SDK's own flow is checked. The token sync is then tested by
        // calling AccountManager directly with a made-up token, and the result is read after
        // settle.
        assertTrue(next(a).startsWith("com.facebook."));

        final LoginModel[] got = new LoginModel[1];
        AccountManager.syncFacebookAccesTokenOnRegister(app(), "EAAB-token", new CancelableCallback<LoginModel>() {
            public void onSuccess(LoginModel m, Response r) { got[0] = m; }
            public void onFailure(RetrofitError e) { fail(String.valueOf(e)); }
        });
        settle();
        assertTrue(got[0].IsNewUser);
        assertTrue(app().isLoggedIn());
        assertEquals("fb-EAAB-token", app().getUserName());
    }

    @Test
    public void logInLoadsAccountStatusThatSettingsUse() {
        // After a login through the UI, the settings hold the account-status values. The voice
        // listener then accepts a choice that SettingsActivityTest shows being refused for a user
        // without this status.
        nl.jalnedex.projectx.events.activities.MainActivity main = logIn("sanne", "marathon");
        assertTrue(app().getSettings().getHasPlusAccountSetting());
        assertEquals(Integer.valueOf(31), app().getSettings().getLeeftijd());
        assertEquals(Boolean.FALSE, app().getSettings().getIsMan());
        assertEquals(Integer.valueOf(190), app().getSettings().getMaxHartslag());
        assertEquals("https://img.utm.example/users/sanne.jpg", app().getSettings().getPasFotoUrl());
        openDrawerItem(main, R.id.nav_settings);
        SettingsActivity s = startedActivity(main, SettingsActivity.class);
        Preference voice = s.findPreference("audioCoachingActor");
        assertTrue(voice.getOnPreferenceChangeListener().onPreferenceChange(voice, "dolf"));
    }

    @Test
    public void ownRowOpensTheEventRunAfterLogIn() {
        // Uses the live-tracking helpers from LiveTrackingOverviewFragmentTest after logIn.
        // Following 2077, the start number this user has elsewhere, and tapping the first row
        // opens the recording screen.
        LiveTrackingOverviewFragment f = LiveTrackingOverviewFragmentTest.openLiveTracking(logIn("pieter", "utrecht"));
        LiveTrackingOverviewFragmentTest.follow(f, "2077");
        LiveTrackingOverviewFragmentTest.tapRow(f, 0);
        assertEquals(ActivityRecordEventActivity.class.getName(), next(f.getActivity()));
    }

    @Test
    public void skipOpensTheMainScreen() {
        OnboardingActivity a = openOnboarding();
        // Skip starts the main screen without any field being filled.
        tap(a, R.id.skip_log_in);
        assertEquals(MainActivity.class.getName(), next(a));
    }
}
