package nl.jalnedex.mmt.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.microsoft.windowsazure.notifications.NotificationsHandler;

import de.greenrobot.event.EventBus;

import java.util.Random;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.interfaces.events.NotificationEvent;
import nl.sybelix.common.util.StringUtil;

/**
 * Turns each push message into either a bus event or a system notification.
 */
public class EventNotificationHandler extends NotificationsHandler {

    private Context mContext;
    @Override
    public void onReceive(Context context, Bundle bundle) {
        // Kept so sendNotification can reach preferences, resources and system services.
        mContext = context;

        // Any of these keys may be absent, giving null.
        String nhMessage = bundle.getString("msg");
        String nhExternalId = bundle.getString("registrationExternalId");
        String nhTpe = bundle.getString("type");

        // sometimes msg is empty and message is filled
        if (StringUtil.isNullOrEmpty(nhMessage)) {
            nhMessage = bundle.getString("message");
        }

        // An event whose message is null or empty is dropped in sendNotification.
        sendNotification(new NotificationEvent(nhMessage, nhTpe, nhExternalId));
    }

    private void sendNotification(NotificationEvent event) {
        if(!StringUtil.isNullOrEmpty(event.Message)) {


            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Notifications count as enabled when the setting was never saved.
            boolean notificationsEnabled = prefs.getBoolean(mContext.getString(R.string.settings_general_notifications_key), true);

            if (notificationsEnabled) {
                /***
                 * When an activity is available, post this event on the bus and
                 * let an activity or fragment decide what to do with the message.
                 *
                 * When the app has no active activity, show a system notification.
                 */
                if (BaseActivity.appHasActiveActivity()){

                    // Only this path sets showDialog; no system notification is built when an
                    // activity is active.
                    event.showDialog = true;
                    EventBus.getDefault().post(event);

                } else {



                    NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                    Intent intent = new Intent(mContext, MainActivity.class);


                    intent.putExtra("received_notification_message", event.Message);
                    intent.putExtra("received_notification_type", event.Type);
                    intent.putExtra("received_notification_externalid", event.externalId);

                    // A request code of its own per notification, so FLAG_CANCEL_CURRENT does not
                    // cancel the PendingIntents of earlier notifications still on screen.
                    PendingIntent contentIntent = PendingIntent.getActivity(mContext, new Random().nextInt(Integer.MAX_VALUE), intent, PendingIntent.FLAG_CANCEL_CURRENT);

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
                            .setSmallIcon(R.drawable.lightbulb)
                            .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher))
                            .setContentTitle(mContext.getString(R.string.app_name))
                            .setOngoing(false)
                            .setAutoCancel(true)
                            .setContentIntent(contentIntent)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(event.Message))
                            .setContentText(event.Message);

                    /***
                     *  Use a random ID for each notification so they don't replace each other.
                     **/
                    Random r = new Random();
                    // Yields 0 to MAX_VALUE - 1; two notifications can still draw the same id by
                    // chance and replace each other.
                    int randInt = r.nextInt(Integer.MAX_VALUE);

                    mNotificationManager.notify(randInt, mBuilder.build());
                }
            }
        }
    }
}
