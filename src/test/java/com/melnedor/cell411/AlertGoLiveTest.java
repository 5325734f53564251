package com.melnedor.cell411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.annotation.LooperMode.Mode.INSTRUMENTATION_TEST;

import cell411.streaming.StreamingActivity;

import com.parse.model.ParseGeoPoint;
import com.parse.server.ParseServerStandIn.Ptr;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/** the owner opens their alert from the map and goes live for it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(INSTRUMENTATION_TEST)
@Config(qualifiers = "w411dp-h891dp")
public class AlertGoLiveTest {
  @Test
  public void ownerGoesLiveFromAlertDetail() {
    String ann = Host.person("ann@example.com", "secret1", "Ann", "Lee");
    String bob = Host.person("bob@example.com", "secret1", "Bob", "Ray");
    // saveAsMaster returns the stored object's id, which is compared with the streaming intent's
    // extra at the end.
    String alert = Host.server().saveAsMaster("Alert", null, Map.of("owner", new Ptr("_User", ann), "problemType", "Medical",
      "headline", "Fell on stairs", "note", "Back entrance", "alertId", "a1", "location", new ParseGeoPoint(40.706, -74.006),
      "audience", List.of(new Ptr("_User", bob))));
    Host.signIn("ann@example.com", "secret1");
    Host.fix(40.704, -74.004);
    Host.until("the alert on the map", () -> MapBrowseTest.overlays().contains("Marker(Medical"));
    // Recentring on the fix before tapping keeps the alert's coordinates on the visible map, since
    // tap converts them to screen pixels.
    Host.click(R.id.img_map_recenter);
    MapBrowseTest.tap(40.706, -74.006);
    Host.untilShown("Ann Lee");
    // screen() joins the visible texts with " | ", so this expectation fixes the order: type,
    // headline, note.
    assertTrue(Host.screen().contains("Medical | Fell on stairs | Back entrance | "));
    Host.click(R.id.fab_go_live);
    Host.until("the streaming screen", () -> Host.top() instanceof StreamingActivity);
    // The alert is passed to the streaming screen as the server object id, not the "a1" alertId
    // field.
    assertEquals(alert, Host.top().getIntent().getStringExtra(StreamingActivity.EXTRA_ALERT_OBJECT_ID));
  }
}
