/*
 * Keeps an activity session running as a foreground service with an ongoing notification that
 * reopens the activity class passed in the start intent. Each non-null start command rebuilds that
 * notification. When the intent says the start came from wear and the application's run data is
 * not yet running, it starts the timer through the shared ActivityViewModel and posts that model
 * on the default EventBus. START_STICKY lets the system restart the service after killing it, with
 * a null intent that handleCommand then ignores.
 */
package nl.jalnedex.core.session;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import de.greenrobot.event.EventBus;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.R;
import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.sybelix.common.LocalBinder;

public class TrackActivityService extends Service
{
    private boolean _shouldStop;

    public TrackActivityService()
    {
        _shouldStop = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        handleCommand(intent);

        return Service.START_STICKY;
    }

    void handleCommand(Intent intent)
    {
        if (intent != null)
        {

            CharSequence contentTitle = getString(R.string.app_name);
            CharSequence contentText = getString(R.string.activity_shared_notification_content_text);
            Bitmap icon = drawableToBitmap(getResources().getDrawable(R.drawable.notification));

            //Get Extra's
            Intent extra = intent;
            Bundle bundle = extra.getExtras();
            // Precondition: the intent must carry extras holding a Class under
            // KEY_RETURN_ACTIVITY; with no extras at all getExtras returns null and this line
            // throws.
            Class clazz = (Class) bundle.getSerializable("KEY_RETURN_ACTIVITY");

            //Maak een intent voor wanneer er op de notificatie wordt geklikt. laat de juiste class van het Launcher Icon zien.
            Intent nIntent = new Intent(this, clazz);

            //Create a PendingIntent
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, nIntent, 0);

            //TODO: Create Custom notification!
            Notification notification = new NotificationCompat.Builder(getBaseContext())
                    .setContentText(contentText).setContentTitle(contentTitle)
                    .setSmallIcon(R.drawable.notification)
                    .setLargeIcon(icon)
                    .setWhen(System.currentTimeMillis()).setContentIntent(pIntent)
                    .setOngoing(true).build();

            if (intent.getBooleanExtra("KEY_STARTED_FROM_WEAR", false))
            {
                // Als de activiteit vanaf de wear application gestart wordt, dan moet de tijd starten.
                BaseApplication application = (BaseApplication) getApplication();
                // The isRunning check keeps a repeated wear start from restarting a timer that is
                // already counting.
                if (application != null && application.getRunData() != null && !application.getRunData().isRunning())
                {
                    ActivityViewModel viewModel = ActivityViewModel.getInstance();
                    viewModel.attach(this);
                    viewModel.startTijdFromWear();
                    EventBus.getDefault().post(viewModel);
                }
            }

            // startForeground needs a non-zero notification id, which a string resource id always
            // is.
            startForeground(R.string.foreground_service_started, notification); //Give the notification id. Needs to be unique
            _shouldStop = false;
        }
    }

    /**
     * Reuses a BitmapDrawable's own bitmap; any other drawable is painted at its intrinsic size
     * onto a new ARGB_8888 bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable)
        {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else
        {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    @Override
    public void onDestroy()
    {
        _shouldStop = true;
        // Passing true also removes the ongoing notification as the service leaves the foreground.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<TrackActivityService>(this, intent);
    }
}
