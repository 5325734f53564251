/*
 * Runs one push data map through a chain of gates before notifying: payload validation, Parse
 * initialization, a logged-in user matching the payload's user, and a matching server. It then
 * schedules token registration and fetches the referenced object from the server. Because the
 * session can change during the fetch, it repeats the user and server checks afterwards, then asks
 * PushDedup whether the object's key should be announced. A failing gate logs a reason and
 * returns, and any exception is logged and swallowed.
 */
package cell411.push;

import android.content.Context;

import cell411.ui.base.BaseApp;
import cell411.utils.io.XLog;
import cell411.utils.push.PushDedup;
import cell411.utils.reflect.XTAG;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.http.ParseSyncUtils;
import com.parse.model.ParseObject;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PushProcessor {

    private static final long PARSE_INIT_TIMEOUT_MS = 20_000L;
    private static final XTAG TAG = new XTAG();

    private PushProcessor() {
    }

    public static void process(@Nonnull Context aContext, @Nonnull Map<String, String> aData) {
        PushPayload payload = PushPayload.from(aData);
        if (payload == null) {
            XLog.i(TAG, "push dropped: payload failed validation");
            return;
        }

        try {
            if (!ensureParseReady()) {
                XLog.i(TAG, "push dropped: Parse not ready");
                return;
            }

            if (Parse.getCurrentUser() == null) {
                XLog.i(TAG, "push dropped: no logged-in user");
                return;
            }

            if (!payload.matchesUser(Parse.getCurrentUser().getObjectId())) {
                XLog.i(TAG, "push dropped: user mismatch");
                return;
            }

            if (!payload.matchesServer(Parse.getServer())) {
                XLog.i(TAG, "push dropped: server mismatch");
                return;
            }

            // Registration is scheduled only for pushes that passed the user and server checks,
            // and before the fetch.
            PushManager.scheduleRegistration();

            // A null object means the class name has no mapping or the fetch threw a
            // ParseException; the push is then dropped without a notice.
            ParseObject object = fetchObject(payload);
            if (object == null) {
                XLog.i(TAG, "push dropped: object not fetchable (%s)", payload.eventId);
                return;
            }

            final String currentUserId = Parse.getCurrentUser() == null
                    ? null
                    : Parse.getCurrentUser().getObjectId();
            if (currentUserId == null || !payload.matchesUser(currentUserId)) {
                XLog.i(TAG, "push dropped: session changed during fetch");
                return;
            }

            if (!payload.matchesServer(Parse.getServer())) {
                XLog.i(TAG, "push dropped: session changed during fetch");
                return;
            }

            // This check comes last, so pushes dropped by an earlier gate never reach
            // shouldNotify.
            if (!PushDedup.get().shouldNotify(payload.dedupKey())) {
                XLog.i(TAG, "push suppressed: already announced (%s)", payload.eventId);
                return;
            }

            PushNotifier.notify(aContext.getApplicationContext(), payload);
        } catch (Throwable t) {
            XLog.w(TAG, "push processing error: %s", t.getClass().getSimpleName());
        }
    }

    /**
     * Returns true at once if Parse is ready. Otherwise it calls BaseApp.initParse again every 500
     * ms while it throws, for up to 20 seconds. A call that returns normally ends the loop with
     * the current state, and a missing BaseApp or an interrupt returns false. For example, three
     * failing attempts followed by a success return after about 1.5 s of sleeping on the caller's
     * thread.
     */
    private static boolean ensureParseReady() {
        if (Parse.isInitialized()) {
            return true;
        }

        long deadline = System.currentTimeMillis() + PARSE_INIT_TIMEOUT_MS;
        while (true) {
            try {
                BaseApp app = BaseApp.opt();
                if (app == null) {
                    return false;
                }
                app.initParse();
                return Parse.isInitialized();
            } catch (Throwable t) {
                XLog.w(TAG, "Parse init attempt failed: %s", t.getClass().getSimpleName());
            }

            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller's thread still sees the interruption.
                Thread.currentThread().interrupt();
                return false;
            }

            if (System.currentTimeMillis() >= deadline) {
                return Parse.isInitialized();
            }
        }
    }

    @Nullable
    private static ParseObject fetchObject(@Nonnull PushPayload aPayload) {
        // Maps the class name to a registered ParseObject subclass; a name with no mapping drops
        // the push.
        Class<? extends ParseObject> clazz = ParseSyncUtils.getClassForTable(aPayload.className);
        if (clazz == null) {
            XLog.i(TAG, "push dropped: unknown className %s", aPayload.className);
            return null;
        }

        ParseObject object = Parse.getOrStub(aPayload.objectId, clazz);
        // fetch reloads the object from the server; a ParseException becomes null and is not
        // logged here.
        try {
            return object.fetch();
        } catch (ParseException ignored) {
            return null;
        }
    }
}
