package cell411.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melnedor.cell411.R;

/**
 * Foreground service that shows an ongoing notification while location sharing
 * is on. It stops itself when it could not enter the foreground or when
 * LocationShareControl.shouldShare() no longer holds.
 */
public class LocationShareService extends Service {
    private static final String CHANNEL_ID = "location_share";
    /**
     * startForeground() rejects a notification id of 0.
     */
    private static final int    NOTIFICATION_ID = 7111;

    /**
     * True only after startForeground() succeeded. onStartCommand() stops the service without it.
     */
    private boolean mForeground;

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Location sharing",
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Shown while Cell411 keeps your position updated so friends can find you.");
        // Creating a channel that already exists is allowed. The existing channel keeps its
        // importance.
        nm.createNotificationChannel(ch);

        Notification n = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_push_stat)
                .setContentTitle("Location sharing")
                .setContentText("Cell411 is updating your position so friends can find you.")
                .setOngoing(true)
                .build();
        // Entering the foreground can be refused; stop instead of crashing.
        try {
            startForeground(NOTIFICATION_ID, n);
            mForeground = true;
        } catch (SecurityException | IllegalStateException ignored) {
            stopSelf();
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The conditions are checked again on every start command, because sync() may start the
        // service just as they change. START_STICKY lets the system recreate the service after
        // killing it.
        if (mForeground && LocationShareControl.shouldShare(this)) {
            return START_STICKY;
        }
        // Stopping conditions met: drop foreground status and the notification, then stop.
        stopForeground(true);
        stopSelf();
        // NOT_STICKY keeps the system from recreating a service that chose to stop.
        return START_NOT_STICKY;
    }

    /**
     * Binding is not supported.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
