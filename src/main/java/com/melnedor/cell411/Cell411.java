/*
 * Wires the application at start: onCreate prepares the server configuration, registers lifecycle
 * callbacks, starts the uncaught-exception catcher and watchdog, sets up push and location
 * sharing, and finally starts the FragmentSelector, which pushActivity kicks whenever an activity
 * arrives. initParse registers the model classes, initialises Parse against the configured
 * endpoint and publishes an AppConfig, skipping all of it when that is already done for the same
 * endpoint. AppConfig answers settings from resources, build constants and the app's directories,
 * creating each directory it hands out.
 */
package com.melnedor.cell411;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import cell411.android.LifeCycleIH;
import cell411.android.UncaughtHandler;
import cell411.config.Config;
import cell411.config.ConfigDepot;
import cell411.imgstore.ImageStore;
import cell411.imgstore.ImageStoreConnection;
import cell411.logic.LiveQueryService;
import cell411.model.XAlert;
import cell411.model.XChatMsg;
import cell411.model.XChatRoom;
import cell411.model.XPrivateCell;
import cell411.model.XPublicCell;
import cell411.model.XRequest;
import cell411.model.XUser;
import cell411.push.PushManager;
import cell411.services.LocationShareControl;
import cell411.ui.base.BaseActivity;
import cell411.ui.base.BaseApp;
import cell411.utils.concurrent.ThreadUtil;

import com.parse.Parse;
import com.parse.model.ParseObject;

import java.io.File;
import java.util.List;
import java.util.concurrent.Future;

import okhttp3.OkHttpClient;

/**
 * The application: start-up wiring, Parse set-up and the services the start-up thread starts.
 */
public class Cell411 extends BaseApp {
    /**
     * Registered with ParseObject before Parse.initialize in initParse, so Parse builds these
     * subclasses for objects of their types.
     */
    private static final List<Class<? extends ParseObject>> MODEL_CLASSES = List.of(XUser.class,
            XAlert.class, XChatRoom.class, XChatMsg.class, XPublicCell.class, XPrivateCell.class, XRequest.class);
    /**
     * Null until onCreate assigns it in its last steps.
     */
    private FragmentSelector mSelector;

    public static Cell411 req() {
        // Casts the app that BaseApp holds; if it is another BaseApp subclass, the cast throws
        // ClassCastException.
        return (Cell411) BaseApp.req();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ServerConfiguration.prepareBeforeStartup(this);
        registerActivityLifecycleCallbacks(LifeCycleIH.create());
        UncaughtHandler.startCatcher();
        UncaughtHandler.startWatchdog();
        PushManager.init(this);
        LocationShareControl.sync(this);
        mSelector = new FragmentSelector();
        mSelector.start();
    }

    /** Also wakes the start-up thread, which waits on the activities. */
    @Override
    public void pushActivity(BaseActivity activity) {
        super.pushActivity(activity);
        // An activity pushed before onCreate assigns the selector wakes nothing, hence the null
        // check.
        if (mSelector != null)
            mSelector.kick();
    }

    /**
     * Synchronized so two threads cannot both register the classes and initialise Parse at the
     * same time.
     */
    @Override
    public synchronized void initParse() {
        String server = ServerConfiguration.endpoint(this);
        // Returns early only when all three hold: Parse is set up, it points at this endpoint, and
        // a config is published; a changed endpoint runs registration and initialisation again.
        if (Parse.isInitialized() && server.equals(Parse.getServer()) && ConfigDepot.opt() != null)
            return;
        for (Class<? extends ParseObject> type : MODEL_CLASSES)
            ParseObject.registerSubclass(type);
        Parse.initialize(this, server, getString(R.string.parse_application_id),
                getString(R.string.parse_client_key));
        // The config is set only after Parse has been initialised here, so a non-null config in
        // the check above follows a finished run.
        ConfigDepot.set(new AppConfig(server));
    }

    public Future<LiveQueryService> startLiveQueryService() {
        return LiveQueryService.start();
    }

    public Future<ImageStore> startImageStore() {
        // The connection runs on the shared background pool; the Future yields the store once that
        // call returns.
        return ThreadUtil.submit(new ImageStoreConnection(this));
    }

    /** A location permission and, on API 33+, the notification permission. */
    public boolean hasPermissions() {
        // Either location permission is enough, e.g. coarse alone passes.
        boolean location = checkSelfPermission(ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED
                || checkSelfPermission(ACCESS_FINE_LOCATION) == PERMISSION_GRANTED;
        // Before API 33 (TIRAMISU) POST_NOTIFICATIONS is not a runtime permission, so only
        // location counts there.
        return location && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(POST_NOTIFICATIONS) == PERMISSION_GRANTED);
    }

    @Override
    public Class<? extends Activity> getActivityClass() {
        return Cell411Activity.class;
    }

    @Override
    public SharedPreferences getAppPrefs() {
        // Uses the same file name as the default preferences of PreferenceManager, so both reach
        // one store.
        return getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
    }

    @Override
    public SharedPreferences getPrefs() {
        return getSharedPreferences("cell411", MODE_PRIVATE);
    }

    @Override
    public int getLargeIcon() {
        return R.mipmap.ic_launcher;
    }

    @Override
    public IconCompat getSmallIcon() {
        return IconCompat.createWithResource(this, R.drawable.ic_push_stat);
    }

    @Override
    public int getNotificationHeight() {
        // The platform dimension converted to pixels for this device's density.
        return getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
    }

    @Override
    public int getNotificationWidth() {
        return getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
    }

    @Override
    public int getPrimaryColor() {
        return ContextCompat.getColor(this, R.color.colorPrimary);
    }

    @Override
    public Drawable getUserPlaceholder() {
        return ContextCompat.getDrawable(this, R.drawable.ic_placeholder_user);
    }

    /** The app's settings as the config interface gives them. */
    class AppConfig implements Config {
        /**
         * The endpoint initParse passed in; getParseUrl returns it unchanged.
         */
        private final String mServer;

        AppConfig(String server) {
            mServer = server;
        }

        /**
         * Creates missing parents too; a directory that already exists is returned as is.
         */
        private File dir(File parent, String name) {
            File dir = new File(parent, name);
            dir.mkdirs();
            return dir;
        }

        @Override public String getFlavor() { return BuildConfig.BUILD_TYPE; }
        @Override public String getParseUrl() { return mServer; }
        @Override public String getAppName() { return getString(R.string.app_name); }
        @Override public String getClientKey() { return getString(R.string.parse_client_key); }
        @Override public String getAppId() { return getString(R.string.parse_application_id); }
        @Override public String getString(int resourceId) { return Cell411.this.getString(resourceId); }
        @Override public OkHttpClient.Builder getHttpClientBuilder() { return new OkHttpClient.Builder(); }
        /**
         * Each scheme gets its own subdirectory of the app cache.
         */
        @Override public File getCacheDir(String scheme) { return dir(Cell411.this.getCacheDir(), scheme); }
        @Override public File getAvatarDir() { return dir(Cell411.this.getCacheDir(), "avatars"); }
        @Override public String getVersionName() { return BuildConfig.VERSION_NAME; }
        @Override public int getVersionCode() { return BuildConfig.VERSION_CODE; }
        @Override public String getAppVersion() { return BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")"; }
        @Override public String getPackageName() { return Cell411.this.getPackageName(); }
        @Override public File getTempDir() { return dir(Cell411.this.getCacheDir(), "tmp"); }
        @Override public File getDocDir() { return dir(getFilesDir(), "docs"); }
        @Override public File getParseDir() { return dir(getFilesDir(), "parse"); }
        @Override public File getPicDir() { return dir(getFilesDir(), "pics"); }
        /**
         * Not made by dir(): getExternalFilesDir creates the directory itself and returns null
         * when external storage is unavailable.
         */
        @Override public File getExtDir(String type) { return getExternalFilesDir(type); }
        @Override public File getPictureDir() { return dir(getFilesDir(), "pictures"); }

        @Override
        public boolean isConnected() {
            ConnectivityManager cm = getSystemService(ConnectivityManager.class);
            // True when any network is active; this does not test whether that network reaches the
            // server.
            return cm != null && cm.getActiveNetwork() != null;
        }
    }
}
