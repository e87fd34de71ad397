// Stand-in for the Azure notifications receiver (com.microsoft.windowsazure.notifications): hands each push broadcast to the registered handler.
package com.microsoft.windowsazure.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Declared in the manifest for the push action com.google.android.c2dm.intent.RECEIVE. The
 * broadcast's extras are the push payload; without a registered handler the push is dropped.
 */
public class NotificationsBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationsHandler handler;
        try {
            handler = NotificationsManager.getHandler(context);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (handler != null) {
            handler.onReceive(context, intent.getExtras());
        }
    }
}
