/*
 * Checks what the settings switches do to services, stored preferences and location listeners. It
 * then tests the video settings page: its grouped service list and search, choosing a service and
 * its server, the required stream key and the key link. Last come the saved values that return
 * when the page is reopened.
 */
package com.melnedor.cell411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.LooperMode.Mode.INSTRUMENTATION_TEST;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.view.View;
import android.widget.Spinner;

import cell411.services.DeviceLocationService;
import cell411.services.LocationShareService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** The settings switches; the video settings page (service list, search, save, saved values). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(INSTRUMENTATION_TEST)
public class SettingsTest {
  /** Flips a switch and returns the service the app then started (null) or stopped. */
  static Intent flip(int id, boolean stop) {
    View v = Host.view(id);
    Host.run(v::performClick);
    // Robolectric hands back the next recorded start or stop of a service and takes it off its
    // queue, so each flip sees only the change it caused.
    return Host.onMain(() -> stop ? shadowOf(Host.app()).getNextStoppedService() : shadowOf(Host.app()).getNextStartedService());
  }

  /** Whether the app's location service listens to the device's providers. */
  static boolean listening() {
    // Looks through the location manager's registered listeners for one whose class is nested in
    // DeviceLocationService.
    return shadowOf(Host.app().getSystemService(LocationManager.class)).getLocationUpdateListeners().stream()
      .anyMatch(l -> l.getClass().getEnclosingClass() == DeviceLocationService.class);
  }

  @Test
  public void switchesAndVideoSettings() {
    Host.person("ann@example.com", "secret1", "Ann", "Lee");
    Host.signIn("ann@example.com", "secret1");
    // Read directly to check what each switch stores.
    SharedPreferences prefs = Cell411.req().getAppPrefs();

    Host.drawer("Settings");
    Host.untilShown("Share my location automatically");
    String share = LocationShareService.class.getName();
    // Turning auto-share off stops LocationShareService; the default true in the read below means
    // false can only come from a stored value.
    assertEquals(share, flip(R.id.sw_auto_location, true).getComponent().getClassName());
    assertFalse(prefs.getBoolean("Location.autoShare", true));
    // Turning it back on starts the same service again.
    assertEquals(share, flip(R.id.sw_auto_location, false).getComponent().getClassName());
    assertTrue(listening());
    flip(R.id.fab_location_updates, true);
    // Turning location updates off both stores false and removes the device listener.
    assertFalse(prefs.getBoolean("LocationUpdate", true) || listening());
    flip(R.id.fab_location_updates, false);
    flip(R.id.fab_gps_accurate_tracking, false);
    // With updates back on, turning accurate tracking off stores false while the listener stays.
    assertTrue(!prefs.getBoolean("LocationAccuracy", true) && listening());

    Host.clickText("Video settings");
    Host.untilShown("Common | Example Live | Example Video | All services | Example Community TV");
    // Search ignores case: COMMUN keeps the community entry and hides the others.
    Host.type(R.id.stream_provider_filter, "COMMUN");
    Host.until("the search", () -> Host.screen().contains("Example Community TV") && !Host.screen().contains("Example Live"));
    // Clearing the filter brings the full list back before a service is picked.
    Host.type(R.id.stream_provider_filter, "");
    Host.clickText("Example Live");
    // Picking a service fills in its first server and that server's ingest URL.
    Host.untilShown("Example Live | Primary | rtmps://live.example.com:443/app");
    Host.click(R.id.stream_save_btn);
    Host.untilShown("stream key is required");
    Host.type(R.id.stream_key, "live-key-1");
    Host.type(R.id.stream_watch_url, "https://watch.example/ann");
    Host.click(R.id.stream_save_btn);
    Host.untilShown("Saved");
    Host.click(R.id.stream_key_link_btn);
    // The key link opens the service's key page through a system intent.
    assertEquals("https://live.example.com/settings/stream-key", Host.smSystemIntents.get(Host.smSystemIntents.size() - 1).getDataString());

    Host.run(() -> Host.top().onBackPressed());
    Host.clickText("Video settings");
    Host.untilShown("Example Live | Primary | rtmps://live.example.com:443/app | live-key-1");
    // The second server is kept when the page is reopened, and so is a URL of no listed server.
    Spinner server = Host.view(R.id.stream_server);
    // Index 1 is the service's second listed server.
    Host.run(() -> server.setSelection(1));
    Host.untilShown("Example Live | Backup | rtmp://backup.live.example.com/app");
    Host.click(R.id.stream_save_btn);
    Host.untilShown("Saved");
    Host.run(() -> Host.top().onBackPressed());
    Host.clickText("Video settings");
    Host.untilShown("Example Live | Backup | rtmp://backup.live.example.com/app | live-key-1");
    Host.type(R.id.stream_ingest_url, "rtmp://own.example/app");
    Host.click(R.id.stream_save_btn);
    Host.untilShown("Saved");
    Host.run(() -> Host.top().onBackPressed());
    Host.clickText("Video settings");
    // The expected text pairs the first server's label with the typed URL, so a URL that matches
    // no listed server is kept as typed.
    Host.untilShown("Example Live | Primary | rtmp://own.example/app | live-key-1");
  }
}
