/*
 * Covers the map screen as seen by a cell member. It checks cell coverage rings and markers, alert
 * markers, and the patrol and radius buttons. It also covers sending a join request from the info
 * strip and opening a cell's page and an alert's detail. The helpers overlays() and tap() are
 * shared with other tests; both run on the main thread through Host and need the top activity to
 * hold map_view.
 */
package com.melnedor.cell411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.annotation.LooperMode.Mode.INSTRUMENTATION_TEST;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.parse.model.ParseGeoPoint;
import com.parse.server.ParseServerStandIn.Ptr;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/** the map: cell rings, alerts, patrol and radius modes, join a cell, view a cell, alert detail. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(INSTRUMENTATION_TEST)
@Config(qualifiers = "w411dp-h891dp")
public class MapBrowseTest {
  /**
   * Renders the overlay list as text: each class's simple name, then "(title / subdescription)"
   * for info-window overlays and "[point count]" for polygons, each ending in "; ". For example:
   * "Polygon(Harbor / Harbor District)[4]; ".
   */
  static String overlays() {
    return Host.onMain(() -> {
      MapView map = Host.top().findViewById(R.id.map_view);
      StringBuilder sb = new StringBuilder();
      for (Overlay o : map.getOverlays()) {
        sb.append(o.getClass().getSimpleName());
        // Polygon is itself an info-window overlay, so a polygon gets both the bracketed title and
        // its point count.
        if (o instanceof OverlayWithIW w)
          sb.append("(").append(w.getTitle()).append(" / ").append(w.getSubDescription()).append(")");
        if (o instanceof Polygon p)
          sb.append("[").append(p.getActualPoints().size()).append("]");
        sb.append("; ");
      }
      return sb.toString();
    });
  }

  static void tap(double lat, double lon) {
    Host.run(() -> {
      MapView map = Host.top().findViewById(R.id.map_view);
      // Draws the map once into an off-screen bitmap of its own size before reading the
      // projection, so the pixel lookup follows a full draw pass.
      map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
      Point p = map.getProjection().toPixels(new GeoPoint(lat, lon), null);
      long t = SystemClock.uptimeMillis();
      // A down and an up 50 apart at the same pixel, 5 pixels above the projected point, make one
      // tap.
      map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
      map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
    });
    // Advances the device clock by 400 so delayed work posted by the tap runs before callers read
    // the screen.
    Host.elapse(400);
  }

  @Test
  public void browseJoinAndOpen() {
    String ann = Host.person("ann@example.com", "secret1", "Ann", "Lee");
    String bob = Host.person("bob@example.com", "secret1", "Bob", "Ray");
    String cy = Host.person("cy@example.com", "secret1", "Cy", "Oz");
    // A 2000-metre circle, expected below as a 72-point ring subtitled "2.0 km".
    String downtown = Host.server().saveAsMaster("PublicCell", null, Map.of("name", "Downtown Watch", "owner", new Ptr("_User", cy),
      "members", List.of(new Ptr("_User", cy)), "location", new ParseGeoPoint(40.70, -74.00), "coverage", "circle", "radiusMeters", 2000.0));
    // An area cell with four bounds, expected as a 4-point polygon subtitled with its area name;
    // Ann is its member.
    Host.server().saveAsMaster("PublicCell", null, Map.of("name", "Harbor", "owner", new Ptr("_User", bob),
      "members", List.of(new Ptr("_User", ann)), "location", new ParseGeoPoint(40.60, -74.05), "coverage", "area", "areaName", "Harbor District",
      "bounds", List.of(new ParseGeoPoint(40.58, -74.08), new ParseGeoPoint(40.62, -74.08), new ParseGeoPoint(40.62, -74.02), new ParseGeoPoint(40.58, -74.02))));
    // No coverage fields at all; the assertion still expects a 96-point ring, with any subtitle.
    Host.server().saveAsMaster("PublicCell", null, Map.of("name", "Old Town", "owner", new Ptr("_User", cy),
      "location", new ParseGeoPoint(41.0, -73.5)));
    Host.server().saveAsMaster("Alert", null, Map.of("owner", new Ptr("_User", bob), "problemType", "Fire", "headline", "Smoke",
      "alertId", "a1", "location", new ParseGeoPoint(40.706, -74.006), "audience", List.of(new Ptr("_User", ann))));
    Host.signIn("ann@example.com", "secret1");
    Host.fix(40.704, -74.004);
    // The alert marker is the last thing waited for, so all overlays are checked once it appears.
    Host.until("cells and alerts", () -> overlays().contains("Marker(Fire"));
    String all = overlays();
    // Each cell's ring is expected directly before its own marker.
    assertTrue(all, all.contains("Polygon(Downtown Watch / 2.0 km)[72]; Marker(Downtown Watch / 2.0 km)"));
    assertTrue(all, all.contains("Polygon(Harbor / Harbor District)[4]; Marker(Harbor / Harbor District)"));
    assertTrue(all, all.matches(".*Polygon\\(Old Town / [^)]*\\)\\[96\\].*"));
    // The alert marker's title is the problem type, and its subtitle starts with the owner's name
    // and " · ".
    assertTrue(all, all.contains("Marker(Fire / Bob Ray · "));

    // Patrol mode shows a toast and appends an untitled 72-point ring last. It also saves
    // patrolMode on Ann's user record, which arrives asynchronously, hence the wait.
    Host.click(R.id.img_map_patrol);
    assertEquals("Patrol mode enabled", ShadowToast.getTextOfLatestToast());
    assertTrue(overlays().endsWith("Polygon(null / null)[72]; "));
    Host.until("patrol mode saved", () -> Boolean.TRUE.equals(Host.server().get(ann).data.get("patrolMode")));

    // Radius mode hides all cell rings until a cell is tapped. Tapping Downtown then shows only
    // its ring, and the info strip's name and radius end the screen.
    Host.click(R.id.img_map_radius_mode);
    assertEquals("Showing the selected cell's ring only", ShadowToast.getTextOfLatestToast());
    assertFalse(overlays().contains("Polygon(Downtown"));
    Host.click(R.id.img_map_recenter);
    tap(40.70, -74.00);
    assertTrue(overlays().contains("Polygon(Downtown Watch / 2.0 km)[72]"));
    assertFalse(overlays().contains("Polygon(Harbor"));
    assertTrue(Host.screen().endsWith("Downtown Watch | 2.0 km |"));
    Host.click(R.id.mapInfoJoin);
    Host.until("the join answer", () -> "Join request sent.".equals(ShadowToast.getTextOfLatestToast()));
    // The always-true filter returns every Request. The first one should come from Ann, go to the
    // owner Cy, point at Downtown and be PENDING.
    Map<String, Object> request = Host.server().find("Request", r -> true, null, -1).get(0).data;
    assertEquals(List.of(new Ptr("_User", ann), new Ptr("_User", cy), new Ptr("PublicCell", downtown), "PENDING"),
      List.of(request.get("owner"), request.get("sentTo"), request.get("cell"), request.get("status")));

    // Tapping the cell again brings back the info strip. For a non-owner, its View page lists
    // members but has no Join requests section.
    tap(40.70, -74.00);
    Host.click(R.id.mapInfoView);
    Host.untilShown("Cy Oz");
    assertTrue(Host.screen().contains("Downtown Watch"));
    assertFalse(Host.screen().contains("Join requests"));
    Host.run(() -> Host.top().onBackPressed());
    // Back returns to the map; the reappearing alert marker shows it has reloaded.
    Host.until("the map again", () -> overlays().contains("Marker(Fire"));
    tap(40.706, -74.006);
    Host.untilShown("Bob Ray");
    assertTrue(Host.screen().contains("Fire | Smoke | "));
    // The go-live button stays hidden on an alert Ann does not own, unlike the owner's case in
    // AlertGoLiveTest.
    assertFalse(Host.view(R.id.fab_go_live).isShown());
  }
}
