/*
 * Holds the five trimmed string fields of one push data map. It answers the checks the push
 * pipeline needs: whether the push targets the current user and server, which key identifies its
 * object for dedup and notification ids, and what title and message to show. The shown text
 * depends only on the class name.
 */
package cell411.push;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

public class PushPayload {
    @Nullable
    public final String className;
    @Nullable
    public final String objectId;

    @Nullable
    public final String userId;

    @Nullable
    public final String serverUrl;
    @Nullable
    public final String eventId;

    private PushPayload(
            String aClassName,
            String aObjectId,
            String aUserId,
            String aServerUrl,
            String aEventId) {
        className = aClassName;
        objectId = aObjectId;
        userId = aUserId;
        serverUrl = aServerUrl;
        eventId = aEventId;
    }

    /**
     * Returns null for a null map, or when className, objectId, userId or serverUrl is missing or
     * blank after trimming; eventId is optional and may stay null. For example, className " Alert
     * ", objectId "a1", userId "u" and serverUrl "s" with no eventId give className "Alert" and
     * eventId null.
     */
    @Nullable
    public static PushPayload from(Map<String, String> aData) {
        if (aData == null) {
            return null;
        }

        String className = clean(aData.get(PushContract.KEY_CLASS_NAME));
        String objectId = clean(aData.get(PushContract.KEY_OBJECT_ID));
        String userId = clean(aData.get(PushContract.KEY_USER_ID));
        String serverUrl = clean(aData.get(PushContract.KEY_SERVER_URL));
        String eventId = clean(aData.get(PushContract.KEY_EVENT_ID));

        if (className == null || objectId == null || userId == null || serverUrl == null) {
            return null;
        }
        return new PushPayload(className, objectId, userId, serverUrl, eventId);
    }

    @Nullable
    private static String clean(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Delegates to PushContract.sameServer, so letter case and trailing slashes in either URL are
     * ignored.
     */
    public boolean matchesServer(@Nullable String aClientServerUrl) {
        return PushContract.sameServer(serverUrl, aClientServerUrl);
    }

    /**
     * Returns false for a null current id; otherwise it is an exact, case-sensitive comparison
     * with the payload's user.
     */
    public boolean matchesUser(@Nullable String aCurrentUserId) {
        return aCurrentUserId != null && aCurrentUserId.equals(userId);
    }

    /**
     * The key identifies the object, not the event, so two pushes about Alert a1 both give
     * obj:Alert:a1.
     */
    public String dedupKey() {
        return PushContract.OBJECT_KEY_PREFIX + className + ":" + objectId;
    }

    public String genericTitle() {
        return "Cell 411";
    }

    public String genericMessage() {
        switch (className == null ? "" : className) {
            case PushContract.CLASS_ALERT:
                return "Emergency alert";
            case PushContract.CLASS_REQUEST:
                return "New request";
            case PushContract.CLASS_RESPONSE:
                return "Response update";
            case PushContract.CLASS_CHAT_MSG:
                return "New chat message";
            default:
                return "Update";
        }
    }

    @Override
    public String toString() {
        return String.format(
                Locale.US,
                "PushPayload(%s#%s user=%s server=%s ev=%s)",
                className,
                objectId,
                userId == null ? "null" : "set",
                serverUrl == null ? "null" : "set",
                eventId != null ? "set" : "null");
    }
}
