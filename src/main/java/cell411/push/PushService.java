/*
 * Receives Firebase Cloud Messaging callbacks and hands them on: data messages go to PushProcessor
 * and new tokens go to PushManager. Null messages, empty data and empty tokens are ignored. Each
 * overridden callback that does work catches and logs its exceptions, so none propagates back to
 * the messaging service.
 */
package cell411.push;

import android.content.Intent;

import cell411.utils.io.XLog;
import cell411.utils.reflect.XTAG;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class PushService extends FirebaseMessagingService {

    private static final XTAG TAG = new XTAG();

    @Override
    public void onMessageReceived(@Nullable RemoteMessage remoteMessage) {
        try {
            Map<String, String> data = remoteMessage == null ? null : remoteMessage.getData();
            if (data == null || data.isEmpty()) {
                return;
            }

            // The data is copied into a fresh HashMap, so processing works on its own map rather
            // than the message's.
            Map<String, String> snapshot = new HashMap<>(data);
            PushProcessor.process(getApplicationContext(), snapshot);
        } catch (Throwable t) {
            XLog.w(TAG, "onMessageReceived failed: %s", t.getClass().getSimpleName());
        }
    }

    @Override
    public void onNewToken(@Nullable String token) {
        try {
            if (token == null || token.isEmpty()) {
                return;
            }
            PushManager.onNewToken(getApplicationContext(), token);
        } catch (Throwable t) {
            XLog.w(TAG, "onNewToken failed: %s", t.getClass().getSimpleName());
        }
    }

    @Override
    public void onDeletedMessages() {
        // Called when pending messages were deleted before delivery; this only logs the event and
        // fetches nothing again.
        XLog.i(TAG, "onDeletedMessages");
    }

    @Override
    public void handleIntent(@Nullable Intent intent) {
        super.handleIntent(intent);
    }
}
