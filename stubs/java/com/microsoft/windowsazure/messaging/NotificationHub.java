// Stand-in for the Azure notification hub (com.microsoft.windowsazure.messaging): registering answers a registration with a new id.
package com.microsoft.windowsazure.messaging;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

public class NotificationHub {
    private final String mNotificationHubPath;

    public NotificationHub(String notificationHubPath, String connectionString, Context context) {
        mNotificationHubPath = notificationHubPath;
    }

    public Registration register(String pnsHandle, String... tags) throws Exception {
        // Makes up a random id without contacting any service, unlike the Azure hub.
        Registration registration = new Registration(UUID.randomUUID().toString());
        Log.i("NotificationHub", mNotificationHubPath + ": registered " + pnsHandle + " with tags "
                + Arrays.toString(tags) + " as " + registration.getRegistrationId());
        return registration;
    }
}
