/*
 * Registers this install's push token with the server through the register cloud function and
 * removes it through the unregister one. init runs once per process: it stores the application
 * context and, on a background executor, creates the device id, sets up FirebaseApp from string
 * resources, watches the login state and asks for the current token. New tokens are saved to the
 * push-state preferences, and the login observer, new tokens and onResume all lead to
 * scheduleRegistration. registerNow skips the cloud call when the same user, server and token were
 * already recorded as registered. One LOCK guards the init flag, the token-request timestamp and
 * the preference reads and writes.
 */
package cell411.push;

import android.content.Context;
import android.content.SharedPreferences;

import cell411.utils.concurrent.ThreadUtil;
import cell411.utils.io.XLog;
import cell411.utils.reflect.XTAG;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.parse.LoginState;
import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.model.ParseUser;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PushManager {

    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_LAST_TOKEN = "lastToken";
    /**
     * These three record the token, server and user of the last successful registration call.
     * registerNow compares against them to skip repeat calls, and deregistration clears them.
     */
    private static final String KEY_REG_TOKEN = "registeredToken";
    private static final String KEY_REG_SERVER = "registeredServer";
    private static final String KEY_REG_USER = "registeredUser";

    /**
     * This is the minimum gap between getToken requests; a request within 60 seconds of the
     * previous one returns without asking Firebase again.
     */
    private static final long TOKEN_RETRY_INTERVAL_MS = 60_000L;

    private static final XTAG TAG = new XTAG();
    /**
     * It is set once under LOCK and never reset, so init runs its body only on the first call in a
     * process.
     */
    private static volatile boolean smInitStarted;
    private static final Object LOCK = new Object();
    /**
     * Holds the wall-clock time of the last getToken request and is touched only under LOCK. It
     * starts at 0, so the first request passes the interval check.
     */
    private static long smLastTokenRequestMs;

    private PushManager() {
    }

    public static void init(@Nonnull Context aAppContext) {
        // The check and the set happen together under LOCK, so two concurrent first calls cannot
        // both start initialization.
        synchronized (LOCK) {
            if (smInitStarted) {
                return;
            }
            smInitStarted = true;
        }
        // The context is stored before the background work starts, so onResume and registerNow can
        // find it while initBg is still running.
        setAppContext(aAppContext.getApplicationContext());
        ThreadUtil.onExec(
                () -> initBg(aAppContext.getApplicationContext())
                         );
    }

    /**
     * Order matters here: the device id and FirebaseApp exist before any registration or token
     * request. The observer covers later logins, and the direct check covers a user already logged
     * in at start. Exceptions are logged by class name only, and init is not retried because
     * smInitStarted stays true.
     */
    private static void initBg(@Nonnull Context aAppContext) {
        try {
            deviceId(aAppContext);
            initFirebase(aAppContext);

            Parse.getLoginState().addObserver((newValue, oldValue) -> {
                if (newValue == LoginState.UserLoggedIn) {
                    scheduleRegistration();
                }
            });

            if (Parse.getLoginState().get() == LoginState.UserLoggedIn) {
                scheduleRegistration();
            }

            // The token is requested last, after FirebaseApp setup; if initFirebase returned
            // early, no app exists and requestCurrentToken returns at once.
            requestCurrentToken(aAppContext);
        } catch (Throwable t) {
            XLog.w(TAG, "PushManager init failed: %s", t.getClass().getSimpleName());
        }
    }

    /**
     * Returns the random UUID stored for this install, creating and saving one on first use or
     * when the stored value is empty. It takes LOCK itself, and Java monitors are reentrant, so
     * registerNow can call it while already holding LOCK.
     */
    @Nonnull
    public static String deviceId(@Nonnull Context aContext) {
        synchronized (LOCK) {
            SharedPreferences prefs = prefs(aContext);
            String current = prefs.getString(KEY_DEVICE_ID, null);
            if (current == null || current.isEmpty()) {
                current = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_DEVICE_ID, current).apply();
            }
            return current;
        }
    }

    /**
     * Builds FirebaseApp by hand from string resources looked up by name, and returns at once if
     * an app already exists. project_id falls back to google_project_id. A missing app id, key,
     * project or sender leaves push off without an error, and the storage bucket is optional.
     */
    private static void initFirebase(@Nonnull Context aAppContext) {
        if (!FirebaseApp.getApps(aAppContext).isEmpty()) {
            return;
        }

        String appId = resString(aAppContext, "google_app_id");
        String apiKey = resString(aAppContext, "google_api_key");
        String projectId = resString(aAppContext, "project_id");
        if (projectId == null) {
            projectId = resString(aAppContext, "google_project_id");
        }
        String senderId = resString(aAppContext, "gcm_defaultSenderId");

        if (appId == null || apiKey == null || projectId == null || senderId == null) {
            XLog.i(TAG, "Firebase config resources missing; push disabled until supplied");
            return;
        }

        FirebaseOptions.Builder builder = new FirebaseOptions.Builder()
                .setApplicationId(appId)
                .setApiKey(apiKey)
                .setProjectId(projectId)
                .setGcmSenderId(senderId);

        String bucket = resString(aAppContext, "google_storage_bucket");
        if (bucket != null && !bucket.isEmpty()) {
            builder.setStorageBucket(bucket);
        }

        FirebaseApp.initializeApp(aAppContext, builder.build());
        XLog.i(TAG, "FirebaseApp initialized for background push");
    }

    @Nullable
    private static String resString(@Nonnull Context aContext, @Nonnull String name) {
        // getIdentifier returns 0 when this package has no string resource of that name, and this
        // method maps that case to null.
        int id = aContext.getResources().getIdentifier(name, "string", aContext.getPackageName());
        if (id == 0) {
            return null;
        }
        return aContext.getString(id);
    }

    /**
     * Asks Firebase for the current token at most once per 60-second window and hands the result
     * to onNewToken. Failures are only logged, so a later onResume outside the window tries again.
     */
    private static void requestCurrentToken(@Nonnull Context aAppContext) {
        if (FirebaseApp.getApps(aAppContext).isEmpty()) {
            return;
        }

        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            if (now - smLastTokenRequestMs < TOKEN_RETRY_INTERVAL_MS) {
                return;
            }
            // The time is stamped before the request is sent, so a failing request also starts the
            // wait. After a first request at time T, a call at T+30 s returns early and a call at
            // T+61 s requests again.
            smLastTokenRequestMs = now;
        }

        FirebaseMessaging.getInstance()
                .getToken()
                .addOnSuccessListener(token -> onNewToken(aAppContext.getApplicationContext(), token))
                .addOnFailureListener(t -> XLog.w(TAG, "getToken failed: %s", t.getClass().getSimpleName()));
    }

    /**
     * Saves the token as the latest one and schedules registration; registerNow then decides
     * whether the server already has this token.
     */
    public static void onNewToken(@Nonnull Context aContext, @Nonnull String aToken) {
        synchronized (LOCK) {
            prefs(aContext).edit().putString(KEY_LAST_TOKEN, aToken).apply();
        }
        scheduleRegistration();
    }

    /**
     * Does nothing until init has stored a context. After that it re-requests the token, subject
     * to the 60-second limit, and re-runs the registration check.
     */
    public static void onResume() {
        Context context = appContext();
        if (context == null) {
            return;
        }
        requestCurrentToken(context);
        scheduleRegistration();
    }

    /**
     * Hands registerNow to ThreadUtil's executor, so the cloud call runs off the caller's thread.
     */
    public static void scheduleRegistration() {
        ThreadUtil.onExec(PushManager::registerNow);
    }

    /**
     * Registers only when Parse is initialized, a user is logged in, a context is known and a
     * token is stored. If any of these is missing it returns quietly, and a later trigger runs the
     * check again.
     */
    static void registerNow() {
        try {
            if (!Parse.isInitialized()) {
                return;
            }

            ParseUser user = Parse.getCurrentUser();
            if (user == null) {
                return;
            }

            Context context = appContext();
            if (context == null) {
                return;
            }

            final String token;
            final String deviceId;
            // The token and the device id are read in one locked section of the preferences.
            synchronized (LOCK) {
                token = prefs(context).getString(KEY_LAST_TOKEN, null);
                deviceId = deviceId(context);
            }

            if (token == null || token.isEmpty()) {
                return;
            }

            String server = Parse.getServer();
            String userId = user.getObjectId();

            // Skips the cloud call when user, server and token all equal the last recorded
            // registration. A change in any one of them triggers a new call, for example logging
            // in as another user on the same device.
            synchronized (LOCK) {
                SharedPreferences prefs = prefs(context);
                if (userId.equals(prefs.getString(KEY_REG_USER, null))
                        && server.equals(prefs.getString(KEY_REG_SERVER, null))
                        && token.equals(prefs.getString(KEY_REG_TOKEN, null))) {
                    return;
                }
            }

            // The registration record is written only after run returns. If run throws, the catch
            // below logs it and nothing is recorded, so the next trigger tries again.
            ParseCloud.run(PushContract.FN_REGISTER, PushContract.registerParams(token, deviceId));

            synchronized (LOCK) {
                prefs(context).edit()
                        .putString(KEY_REG_TOKEN, token)
                        .putString(KEY_REG_SERVER, server)
                        .putString(KEY_REG_USER, userId)
                        .apply();
            }

            XLog.i(TAG, "Push device registered");
        } catch (Throwable t) {
            XLog.w(TAG, "Push registration failed: %s", t.getClass().getSimpleName());
        }
    }

    /**
     * When a user is logged in, sends the unregister call for this device id and then clears the
     * registration record, so the next login registers again. On the main thread the work moves to
     * the executor; on other threads it runs inline. All errors are logged and swallowed.
     */
    public static void deregisterBestEffort() {
        try {
            if (!Parse.isInitialized() || Parse.getCurrentUser() == null) {
                return;
            }

            Context context = appContext();
            if (context == null) {
                return;
            }

            final String deviceId;
            synchronized (LOCK) {
                // Reads the stored id directly instead of calling deviceId, so a device that never
                // created an id does not create one just to unregister it.
                deviceId = prefs(context).getString(KEY_DEVICE_ID, null);
            }
            if (deviceId == null) {
                return;
            }

            Runnable work = () -> {
                try {
                    ParseCloud.run(PushContract.FN_UNREGISTER, PushContract.unregisterParams(deviceId));
                    synchronized (LOCK) {
                        SharedPreferences.Editor editor = prefs(context).edit();
                        // Only the registration record is cleared; the device id and the last
                        // token stay, so registerNow can send the same token again after the next
                        // login.
                        editor.remove(KEY_REG_TOKEN);
                        editor.remove(KEY_REG_SERVER);
                        editor.remove(KEY_REG_USER);
                        editor.apply();
                    }
                    XLog.i(TAG, "Push device deregistered");
                } catch (Throwable t) {
                    XLog.w(TAG, "Push deregistration ignored: %s", t.getClass().getSimpleName());
                }
            };

            if (ThreadUtil.isMainThread()) {
                ThreadUtil.onExec(work);
            } else {
                work.run();
            }
        } catch (Throwable t) {
            XLog.w(TAG, "deregisterBestEffort failed: %s", t.getClass().getSimpleName());
        }
    }

    @Nullable
    private static Context appContext() {
        Context base = BaseContextHolder.get();
        return base != null ? base.getApplicationContext() : null;
    }

    @Nonnull
    private static SharedPreferences prefs(@Nonnull Context aContext) {
        return aContext.getApplicationContext()
                .getSharedPreferences("push-state", Context.MODE_PRIVATE);
    }

    static void setAppContext(@Nonnull Context aAppContext) {
        BaseContextHolder.set(aAppContext.getApplicationContext());
    }

    /**
     * Keeps the application context in a static field for the methods that get no context
     * argument.
     */
    private static final class BaseContextHolder {
        static Context smContext;

        static void set(@Nonnull Context context) {
            smContext = context.getApplicationContext();
        }

        static Context get() {
            return smContext;
        }
    }
}
