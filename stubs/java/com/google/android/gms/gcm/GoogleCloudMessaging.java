// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm): registering answers a made-up registration id.
package com.google.android.gms.gcm;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging sInstance;
    private final String mRegistrationId = UUID.randomUUID().toString();

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    /**
     * Answers the same id on every call.
     */
    public String register(String... senderIds) throws IOException {
        Log.i("GoogleCloudMessaging", "register " + Arrays.toString(senderIds) + ": " + mRegistrationId);
        return mRegistrationId;
    }
}
