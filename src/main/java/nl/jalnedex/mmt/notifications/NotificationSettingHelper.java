/*
 * Stores a per-registration notification on or off flag in default shared preferences, under the
 * key notification_ followed by the external id.
 */
package nl.jalnedex.mmt.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class NotificationSettingHelper {


    /**
     * Returns false for an id that was never saved, so notifications stay off until
     * saveNotificationState stores true; a null externalId becomes the key notification_null.
     */
    public static boolean notifcationsEnabled(Context context, String externalId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("notification_" + externalId, false);

    }


    public static void saveNotificationState(Context context, String externalId, boolean state) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("notification_" + externalId, state);

        // Commit the edits!
        editor.commit();
    }
}
