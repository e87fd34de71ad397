package nl.sybelix.common.util;

import android.content.Context;

public class SharedPreferencesHelper {

    private static final String PREFERENCES = "General";
    /**
     * The number of event updates the user has seen. The updates screen stores it on leaving, the
     * home screen reads it back as the badge's baseline, so both use this one key.
     */
    private static final String NOTIFICATIONS_COUNT = "NotificationsCount";

    public static int getNotificationsCount(Context context) {
        return context.getSharedPreferences(PREFERENCES, 0).getInt(NOTIFICATIONS_COUNT, 0);
    }

    public static void setNotificationsCount(Context context, int count) {
        context.getSharedPreferences(PREFERENCES, 0).edit().putInt(NOTIFICATIONS_COUNT, count).apply();
    }
}
