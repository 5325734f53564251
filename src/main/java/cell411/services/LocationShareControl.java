package cell411.services;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import androidx.core.location.LocationManagerCompat;

import cell411.ui.base.BaseApp;

import com.parse.Parse;

/**
 * Keeps the foreground location-sharing service in the state it should be in:
 * start it or stop it, driven by the sign-in state, the sharing settings,
 * location permission and whether location is enabled.
 */
public class LocationShareControl {

    /** True when auto-share and location updates are enabled, Parse is initialized
     * and a user is signed in. Any failure counts as false.
     */
    public static boolean shouldShare(Context ctx) {
        try {
            // Parse is only asked for the current user once it is initialized.
            BaseApp app = BaseApp.opt();
            if (app == null) return false;
            // Both preferences default to on when unset.
            boolean autoShare = app.getAppPrefs().getBoolean("Location.autoShare", true);
            boolean storeLocation = app.getAppPrefs().getBoolean("LocationUpdate", true);
            return autoShare && storeLocation
                    && Parse.isInitialized()
                    && Parse.getCurrentUser() != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Call at app start, on sign-in/out, and whenever the toggle or permission changes. */
    public static void sync(Context ctx) {
        Context app = ctx.getApplicationContext();

        // Either coarse or fine permission is enough.
        boolean permitted =
                app.checkSelfPermission(ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED
             || app.checkSelfPermission(ACCESS_FINE_LOCATION)   == PERMISSION_GRANTED;
        // loc services
        LocationManager lm = app.getSystemService(LocationManager.class);
        // A missing LocationManager counts as location turned off.
        boolean enabled = lm != null && LocationManagerCompat.isLocationEnabled(lm);

        // All three must hold to start the service. If any fails, the service is stopped. Stopping
        // a service that is not running has no effect, so this is safe to call repeatedly.
        if (shouldShare(app) && permitted && enabled) {
            Intent i = new Intent(app, LocationShareService.class);
            // The system may refuse to start a foreground service; sharing is then skipped.
            try { app.startForegroundService(i); }
            catch (IllegalStateException | SecurityException ignored) { }
        } else {
            app.stopService(new Intent(app, LocationShareService.class));
        }
    }
}
