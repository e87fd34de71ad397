// Stand-in for the Azure notifications manager (com.microsoft.windowsazure.notifications): keeps the handler class that pushes go to.
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * The handler class is kept in preferences, so a push that starts the process still finds it.
 */
public class NotificationsManager {
    private static final String PREFERENCES = "com.microsoft.windowsazure.notifications";
    private static final String HANDLER_CLASS = "handler_class";

    public static void handleNotifications(Context context, String senderId, Class<? extends NotificationsHandler> handlerClass) {
        Log.i("NotificationsManager", "handle notifications of " + senderId + " with " + handlerClass.getName());
        preferences(context).edit().putString(HANDLER_CLASS, handlerClass.getName()).commit();
    }

    public static void stopHandlingNotifications(Context context) {
        preferences(context).edit().remove(HANDLER_CLASS).commit();
    }

    /**
     * A new instance of the registered handler class, or null when none is registered.
     */
    static NotificationsHandler getHandler(Context context) throws Exception {
        String name = preferences(context).getString(HANDLER_CLASS, null);
        return name == null ? null : (NotificationsHandler) Class.forName(name).newInstance();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
