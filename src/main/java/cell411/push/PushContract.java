/*
 * Holds the string names shared with the server's cloud functions and with push data maps, builds
 * the parameter maps for the register and unregister calls, and compares server URLs after
 * normalizing them.
 */
package cell411.push;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class PushContract {
    private PushContract() {}

    public static final String FN_REGISTER = "registerPushDevice";
    public static final String FN_UNREGISTER = "unregisterPushDevice";

    public static final String PARAM_TOKEN = "token";
    public static final String PARAM_DEVICE_ID = "deviceId";
    /**
     * Has the same key text as PARAM_DEVICE_ID, so the unregister map names the device id the same
     * way the register map does.
     */
    public static final String PARAM_DEVICE_ID_ONLY = "deviceId";

    public static final String KEY_CLASS_NAME = "className";
    public static final String KEY_OBJECT_ID = "objectId";
    public static final String KEY_EVENT_ID = "eventId";
    public static final String KEY_USER_ID = "userId";
    public static final String KEY_SERVER_URL = "serverUrl";

    public static final String CLASS_ALERT = "Alert";
    public static final String CLASS_REQUEST = "Request";
    public static final String CLASS_CHAT_MSG = "ChatMsg";
    public static final String CLASS_RESPONSE = "Response";
    public static final String CLASS_PUBLIC_CELL = "PublicCell";

    /**
     * Starts the dedup key that PushPayload builds; class Alert and object a1 give obj:Alert:a1.
     */
    public static final String OBJECT_KEY_PREFIX = "obj:";

    @Nonnull
    public static Map<String, Object> registerParams(
            @Nonnull String token,
            @Nonnull String deviceId) {
        // Each call builds a new HashMap holding exactly the token and the device id.
        Map<String, Object> params = new HashMap<>();
        params.put(PARAM_TOKEN, token);
        params.put(PARAM_DEVICE_ID, deviceId);
        return params;
    }

    @Nonnull
    public static Map<String, Object> unregisterParams(@Nonnull String deviceId) {
        Map<String, Object> params = new HashMap<>();
        params.put(PARAM_DEVICE_ID_ONLY, deviceId);
        return params;
    }

    /**
     * Two nulls compare equal because both normalize to the empty string, while a null and any
     * non-empty URL do not.
     */
    public static boolean sameServer(@Nullable String a, @Nullable String b) {
        String na = normalizeForCompare(a);
        String nb = normalizeForCompare(b);
        return na.equalsIgnoreCase(nb);
    }

    @Nonnull
    static String normalizeForCompare(@Nullable String url) {
        if (url == null) {
            return "";
        }
        String value = url.trim().toLowerCase(Locale.US);
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        // Treat the legacy server URL as the current one.
        if (value.equals("https://legacy.example/parse")) {
            return "https://current.example/parse";
        }
        return value;
    }
}
