// Stand-in for the Azure notifications handler (com.microsoft.windowsazure.notifications): receives each push with its extras.
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

/**
 * Subclasses need a public no-argument constructor: each push reaches a new instance.
 */
public abstract class NotificationsHandler {
    public abstract void onReceive(Context context, Bundle bundle);
}
