/*
 * Turns a validated PushPayload into a system notification with generic text, posted on one of
 * three channels chosen by class name. It also copies chat push extras from one intent to another.
 * Tapping the notification opens Cell411Activity with the payload's class, object, event, user and
 * server as string extras. Notification ids and PendingIntent request codes are hashes of class
 * and object id, so a newer push about the same object replaces the earlier notification.
 */
package cell411.push;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import cell411.utils.io.XLog;
import cell411.utils.reflect.XTAG;

import com.melnedor.cell411.Cell411Activity;
import com.melnedor.cell411.R;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PushNotifier {

    private static final String CHANNEL_CHAT = "pushChat";
    private static final String CHANNEL_REQUEST = "pushRequest";
    private static final String CHANNEL_ALERT = "pushAlert";

    private static final XTAG TAG = new XTAG();

    private PushNotifier() {
    }

    /**
     * Acts only when the source intent's className extra is ChatMsg; a null source or any other
     * class leaves the destination untouched. Extras missing from the source are skipped rather
     * than written as null.
     */
    public static void copyNotificationExtras(Intent source, Intent destination) {
        String className = source == null ? null : source.getStringExtra(PushContract.KEY_CLASS_NAME);
        if (!PushContract.CLASS_CHAT_MSG.equals(className)) {
            return;
        }

        String[] keys = new String[]{
                PushContract.KEY_CLASS_NAME,
                PushContract.KEY_OBJECT_ID,
                PushContract.KEY_EVENT_ID,
                PushContract.KEY_USER_ID,
                PushContract.KEY_SERVER_URL
        };
        for (String key : keys) {
            String value = source.getStringExtra(key);
            if (value != null) {
                destination.putExtra(key, value);
            }
        }
    }

    public static void notify(@Nonnull Context aAppContext, @Nonnull PushPayload aPayload) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(aAppContext);
        String channelId = channelIdFor(aPayload.className);
        // Runs on every call, ahead of the permission check; on the platform, re-creating an
        // existing channel with the same values does nothing.
        createChannel(aAppContext, manager, channelId);

        // From Android 13 (TIRAMISU) on, posting needs the runtime POST_NOTIFICATIONS grant.
        // Without it the push is logged and dropped, with no retry.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            int granted = ActivityCompat.checkSelfPermission(aAppContext, Manifest.permission.POST_NOTIFICATIONS);
            if (granted != PackageManager.PERMISSION_GRANTED) {
                XLog.i(TAG, "notification skipped: POST_NOTIFICATIONS not granted");
                return;
            }
        }

        Intent intent = new Intent(aAppContext, Cell411Activity.class);
        // NEW_TASK is needed to start an activity from a non-activity context. SINGLE_TOP delivers
        // the intent to an existing top instance instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(PushContract.KEY_CLASS_NAME, aPayload.className);
        intent.putExtra(PushContract.KEY_OBJECT_ID, aPayload.objectId);
        intent.putExtra(PushContract.KEY_EVENT_ID, aPayload.eventId);
        intent.putExtra(PushContract.KEY_USER_ID, aPayload.userId);
        intent.putExtra(PushContract.KEY_SERVER_URL, aPayload.serverUrl);

        // UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
        // code, and IMMUTABLE stops those extras being changed when it is sent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // Different objects normally get different request codes; for example Alert#a1 and
        // Alert#b2 give two PendingIntents whose extras do not overwrite each other.
        int requestCode = (aPayload.className + "#" + aPayload.objectId).hashCode();
        PendingIntent contentIntent = PendingIntent.getActivity(aAppContext, requestCode, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(aAppContext, channelId)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_push_stat)
                .setContentIntent(contentIntent)
                .setContentTitle(aPayload.genericTitle())
                .setContentText(aPayload.genericMessage())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(aPayload.genericMessage()));

        // The id is derived from obj:className:objectId, not from eventId, so two events about one
        // object share a notification id.
        int notificationId = aPayload.dedupKey().hashCode();

        try {
            manager.notify(notificationId, builder.build());
            XLog.i(TAG, "notification posted: %s", aPayload.eventId);
        } catch (SecurityException se) {
            XLog.w(TAG, "notification rejected", se);
        }
    }

    @Nonnull
    private static String channelIdFor(@Nullable String className) {
        // Alert gets its own channel, and Request and Response share one. ChatMsg, PublicCell,
        // null and any other class all fall through to the chat channel.
        switch (className == null ? "" : className) {
            case PushContract.CLASS_ALERT:
                return CHANNEL_ALERT;
            case PushContract.CLASS_REQUEST:
            case PushContract.CLASS_RESPONSE:
                return CHANNEL_REQUEST;
            default:
                return CHANNEL_CHAT;
        }
    }

    private static void createChannel(
            @Nonnull Context aAppContext,
            @Nonnull NotificationManagerCompat aManager,
            @Nonnull String aChannelId) {
        // Only the alert channel gets maximum importance; the request and chat channels use the
        // default level.
        int importance = aChannelId.equals(CHANNEL_ALERT)
                ? NotificationManagerCompat.IMPORTANCE_MAX
                : NotificationManagerCompat.IMPORTANCE_DEFAULT;

        NotificationChannelCompat.Builder channel =
                new NotificationChannelCompat.Builder(aChannelId, importance)
                        .setName(channelName(aChannelId));
        aManager.createNotificationChannel(channel.build());
    }

    @Nonnull
    private static String channelName(@Nonnull String aChannelId) {
        switch (aChannelId) {
            case CHANNEL_ALERT:
                return "Emergency Alerts (Push)";
            case CHANNEL_REQUEST:
                return "Requests (Push)";
            default:
                return "Chat (Push)";
        }
    }
}
