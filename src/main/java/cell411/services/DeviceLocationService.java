/*
 * Collects device location fixes from the platform location manager and publishes the newest one
 * through an observable value. getLocation, addObserver and loadLocation all run init, which
 * checks the app, the LocationUpdate preference and location permission before doing anything
 * else. It then subscribes one shared listener per provider, seeds fixes from last known locations
 * and, when the fix is stale, asks each provider for a current one. Listener callbacks and
 * current-location results all pass through accept, and the watching set keeps repeated init calls
 * from subscribing twice.
 */
package cell411.services;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.location.LocationManagerCompat;
import androidx.core.os.CancellationSignal;
import androidx.core.os.ExecutorCompat;

import cell411.ui.base.BaseApp;
import cell411.utils.LocationUtil;
import cell411.utils.collect.ObservableValueRW;
import cell411.utils.collect.ValueObserver;

import com.parse.model.ParseGeoPoint;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** LocationService backed by the platform LocationManager. It listens on the enabled
 * gps, network and fused providers and, when no fix has arrived recently, also asks
 * them for a current location. The newest fix is kept in an observable value.
 */
public class DeviceLocationService implements LocationService {
    private final ObservableValueRW<Location> fixes = new ObservableValueRW<>(Location.class, null);
    /**
     * Names of providers already subscribed; synchronized because listener callbacks change it
     * without holding this object's lock.
     */
    private final Set<String> watching = Collections.synchronizedSet(new HashSet<>());
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Starts negative so the first staleness check passes even just after boot: at elapsed time 0,
     * 0 - (-30000) = 30000, which is at least 15000.
     */
    private long lastCurrentRequest = -30000;

    /** Publish only strictly newer elapsed-realtime fixes. Some providers emit cached
     * and current fixes concurrently; time ordering makes the observable monotonic. */
    private synchronized void accept(Location l) {
        Location current = fixes.get();
        if (l != null && (current == null || l.getElapsedRealtimeNanos() > current.getElapsedRealtimeNanos())) fixes.set(l);
    }

    private boolean updatesEnabled() {
        BaseApp app = BaseApp.opt();
        // Without an app, updates count as enabled; otherwise the LocationUpdate preference
        // decides, defaulting to true.
        if (app == null) return true;
        return app.getAppPrefs().getBoolean("LocationUpdate", true);
    }

    private final LocationListener listener = new LocationListener() {
        @Override public void onLocationChanged(Location l) { accept(l); }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
        @Override public void onProviderEnabled(String provider) {
            // Forget the provider so init() subscribes to it again.
            watching.remove(provider);
            init();
        }
        @Override public void onProviderDisabled(String provider) { watching.remove(provider); }
    };

    public synchronized void setUpdatesEnabled(boolean enabled) {
        // Enabling just reruns init; disabling unregisters the single listener from every provider
        // and clears watching so the next init subscribes afresh.
        if (enabled) { init(); return; }
        BaseApp app = BaseApp.opt();
        if (app == null) return;
        LocationManager lm = app.getApplicationContext().getSystemService(LocationManager.class);
        if (lm != null) { try { lm.removeUpdates(listener); } catch (SecurityException ignored) { } }
        watching.clear();
    }

    /** Subscribe listeners on the ready providers and seed the fix from their last known locations.
     * Safe to call repeatedly: each provider is subscribed once. */
    public synchronized void init() {
        BaseApp app = BaseApp.opt();
        if (app == null) return;            // no app -> no platform calls
        if (!updatesEnabled()) return;
        Context ctx = BaseApp.req().getApplicationContext();
        if (ctx.checkSelfPermission(ACCESS_COARSE_LOCATION) != PERMISSION_GRANTED
                && ctx.checkSelfPermission(ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) return;
        LocationManager lm = ctx.getSystemService(LocationManager.class);
        if (lm == null) return;
        List<String> all = lm.getProviders(true);
        boolean network = BaseApp.req().getAppPrefs().getBoolean("LocationAccuracy", true);
        // When the LocationAccuracy preference is off and a network or fused provider is enabled,
        // the gps provider is skipped below.
        boolean localOnly = !network && all.stream().anyMatch(p -> LocationManager.NETWORK_PROVIDER.equals(p) || LocationManager.FUSED_PROVIDER.equals(p));
        // With accuracy on, updates come every 5 seconds with no distance filter; with it off,
        // every 30 seconds and only after 10 meters of movement.
        long updateMs = network ? 5000L : 30000L;
        float updateMeters = network ? 0.0f : 10.0f;
        // Asks for a current fix only when the kept fix is over 30 seconds old (or absent, giving
        // Long.MAX_VALUE) and at least 15 seconds passed since the last such request; e.g. a
        // 40-second-old fix with a request 10 seconds ago asks nothing.
        boolean requestCurrent = locationAge() > 30000
                && SystemClock.elapsedRealtime() - lastCurrentRequest >= 15000;
        if (requestCurrent) lastCurrentRequest = SystemClock.elapsedRealtime();
        for (String p : all) {
            if (!LocationManager.GPS_PROVIDER.equals(p) && !LocationManager.NETWORK_PROVIDER.equals(p)
                    && !LocationManager.FUSED_PROVIDER.equals(p)) continue;
            // Each provider has its own try, so a SecurityException or IllegalArgumentException
            // skips only that provider.
            try { if (localOnly && LocationManager.GPS_PROVIDER.equals(p)) continue;
                  accept(lm.getLastKnownLocation(p));
                  // add returns false for a provider already in watching, so updates are requested
                  // once; on failure the name is removed so a later init retries, and the rethrown
                  // error reaches the outer catch.
                  if (watching.add(p)) {
                      try { lm.requestLocationUpdates(p, updateMs, updateMeters, listener, Looper.getMainLooper()); }
                      catch (SecurityException | IllegalArgumentException error) { watching.remove(p); throw error; }
                  }
                  if (!requestCurrent) continue;
                  CancellationSignal cancelCurrent = new CancellationSignal();
                  // Give up on the current-location request after 20 seconds.
                  main.postDelayed(cancelCurrent::cancel, 20000);
                  LocationManagerCompat.getCurrentLocation(
                    lm, p, cancelCurrent,
                    ExecutorCompat.create(main),
                    this::accept                  );
            } catch (SecurityException | IllegalArgumentException ignored) { }
        }
    }

    @Override public void loadLocation() { init(); }
    @Override public void storeLocation() { }

    @Override public long locationAge() {
        Location l = fixes.get();
        // Age in milliseconds from elapsed-realtime nanoseconds, clamped at zero; e.g. a fix
        // 45,000,000,000 ns old gives 45000.
        return l == null ? Long.MAX_VALUE : Math.max(0, (SystemClock.elapsedRealtimeNanos() - l.getElapsedRealtimeNanos()) / 1_000_000);
    }
    /**
     * init only starts subscriptions and requests, so this returns whatever fix is held now,
     * possibly null.
     */
    @Override public Location getLocation() { init(); return fixes.get(); }
    @Override public ParseGeoPoint getParseGeoPoint() { return LocationUtil.getGeoPoint(getLocation()); }

    @Override public void addObserver(ValueObserver<Location> o) { fixes.addObserver(o); init(); }
    @Override public void removeObserver(ValueObserver<Location> o) { fixes.removeObserver(o); }

    @Override public Set<String> getPermRequests() { return new HashSet<>(Arrays.asList(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)); }
    @Override public void onSharedPreferenceChanged(SharedPreferences s, String k) { }
}
