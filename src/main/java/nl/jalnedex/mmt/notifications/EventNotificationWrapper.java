/*
 * Registers the device for push messages when the loaded configuration supplies a sender ID, hub
 * key and hub name. setupNotifications installs EventNotificationHandler as the receiver for
 * incoming messages, then starts a background task. That task gets a GCM handle and registers it
 * with an Azure notification hub under an event tag, plus a user tag when logged in. It then saves
 * the handle, app version code and login state in default shared preferences. getRegistrationId
 * reads those three values back to judge whether a stored handle is still valid, but the task is
 * started either way.
 */
package nl.jalnedex.mmt.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.messaging.Registration;
import com.microsoft.windowsazure.notifications.NotificationsManager;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.MmtApplication;
import nl.sybelix.common.util.StringUtil;

public class EventNotificationWrapper {

    private MmtApplication mApp;
    private GoogleCloudMessaging gcm;

    public EventNotificationWrapper(MmtApplication app) {
        mApp = app;
    }

    // region notifications
    public void setupNotifications() {

        // The parent model may be null; notifications then stays null and the else branch only
        // logs.
        EventConfigurationModel mConfigurationModel = mApp.ConfigurationFactory().getParentModel();
        EventConfigurationModel.AppConfigModel notifications = null;
        if (mConfigurationModel != null) {
            notifications = mConfigurationModel.Configuration;
        }
        // All three values must be non-empty; if any one is missing, setup is skipped entirely, so
        // no handler is installed and nothing is registered.
        if (notifications != null && StringUtil.isNotNullOrEmpty(notifications.AndroidMessagingSenderID)
                && StringUtil.isNotNullOrEmpty(notifications.NotificationHubKey)
                && StringUtil.isNotNullOrEmpty(notifications.NotificationHubName)) {

            Log.i("EventNotificationWrapper", "Push notification configuration loaded, setting up...");

            // Installs EventNotificationHandler as the receiver of incoming messages for this
            // sender ID before any registration happens.
            NotificationsManager.handleNotifications(mApp, notifications.AndroidMessagingSenderID, EventNotificationHandler.class);

            // Kept in the field so the background task can reuse it; the task also creates it
            // itself if it is still null.
            gcm = GoogleCloudMessaging.getInstance(mApp);
            String regid = getRegistrationId(mApp);

            // Both branches start the same task, so a stored, still valid ID does not skip
            // registration; the result only changes the log line.
            if (regid.isEmpty()) {
                Log.i("EventNotificationWrapper", "Start registering for notifications...");
                new RegisterInBackgroundTask().execute(null, null, null);
            } else {
                Log.i("EventNotificationWrapper", "Already registered for this app version / user, but running again incase user disabled/enabled notifications in settings.");
                new RegisterInBackgroundTask().execute(null, null, null);
            }

        } else {
            Log.i("EventNotificationWrapper", "No push notification configuration available.");
        }

    }

    /**
     * Gets the stored registration ID for application on GCM service, if there is one
     * and it is still valid for the current login state and app version.
     *
     * @return registration ID, or empty string if a new registration is needed.
     */
    private String getRegistrationId(Context context) {


        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // Uses the same key strings that storeRegistrationId writes; renaming a key on only one
        // side would make every stored registration look missing.
        String registrationId = prefs.getString("propery_reg_id", "");

        if (registrationId.isEmpty()) {
            Log.i("EventNotificationWrapper", "Registration not found.");
            registrationId = "";
        } else {
            // The default false means a record with no stored login state counts as saved while
            // logged out.
            boolean loggedInDuringRegistration = prefs.getBoolean("property_app_logged_in_state", false);

            // Only a change from logged out to logged in forces a new ID; logging out leaves the
            // stored one valid. Example: stored false and now logged in returns an empty string
            // without checking the version.
            if (!loggedInDuringRegistration && mApp.isLoggedIn()) {
                Log.i("EventNotificationWrapper", "User has logged in, Should register again.");
                registrationId = "";
            } else {

                // Integer.MIN_VALUE as the default makes a missing stored version differ from a
                // normal version code, so an ID saved without one is treated as stale.
                int registeredVersion = prefs.getInt("property_app_version", Integer.MIN_VALUE);
                int currentVersion = mApp.getVersieCode();

                if (registeredVersion != currentVersion) {
                    Log.i("EventNotificationWrapper", "App version changed.");
                    registrationId = "";
                }
            }
        }

        return registrationId;
    }

    /**
     * Runs the registration off the main thread, since gcm.register and hub.register are blocking
     * network calls.
     */
    private class RegisterInBackgroundTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            String regid = "";
            try {
                // Reads the configuration again through getEventConfigurationModel rather than
                // getParentModel; a null model or Configuration throws here and ends up in the
                // catch below.
                EventConfigurationModel.AppConfigModel notifications = mApp.ConfigurationFactory().getEventConfigurationModel().Configuration;

                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(mApp.getApplicationContext());
                }

                // Blocks until GCM returns a handle for the sender ID; if it throws, the catch
                // runs and nothing is stored.
                regid = gcm.register(notifications.AndroidMessagingSenderID);
                NotificationHub hub = new NotificationHub(notifications.NotificationHubName,
                        notifications.NotificationHubKey, mApp);

                Log.i("EventNotificationWrapper", "Push notification handle received: " + regid);

                // Register by tagging with logged in user's id et cetera.
                Registration reg = null;
                // Tags decide which pushes reach this device: always the event tag, plus a
                // lowercased user tag when logged in, so a GUID of AB12 gives user:ab12.
                if (mApp.isLoggedIn()) {
                    String tagUserId = "user:" + mApp.getUserGuid().toLowerCase();
                    String tagEventId = "event:" + mApp.getEventId();
                    reg = hub.register(regid, tagUserId, tagEventId);
                } else {
                    String tagEventId = "event:" + mApp.getEventId();
                    reg = hub.register(regid, tagEventId);
                }

                // A null Registration is only logged as not ok; the handle is still stored on the
                // next line.
                Log.i("EventNotificationWrapper", "Push notification handle registered: " + (reg == null ? "not ok" : "ok"));
                // Save the registration together with the login state and app version.
                storeRegistrationId(regid, mApp.isLoggedIn());
            } catch (Exception e) {

                // Every exception is logged, including those with a null message.
                if (e != null) {
                    // Also prints the stack trace; the task returns null whether or not
                    // registration succeeded.
                    Log.e("EventNotificationWrapper", e.getMessage() + ": \n", e);
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Stores the registration ID, the app versionCode and the login state in the application's
         * {@code SharedPreferences}.
         *
         * @param regId registration ID
         */
        private void storeRegistrationId(String regId, boolean loggedIn) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
            int appVersion = mApp.getVersieCode();
            Log.i("EventNotificationWrapper", "Saving regId on app version " + appVersion);
            SharedPreferences.Editor editor = prefs.edit();
            // These three keys must match the ones getRegistrationId reads.
            editor.putString("propery_reg_id", regId);
            editor.putInt("property_app_version", appVersion);
            editor.putBoolean("property_app_logged_in_state", loggedIn);
            // commit writes synchronously, here on the task's background thread.
            editor.commit();
        }
    }
    // endregion

}
