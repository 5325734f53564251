/*
 * Owner-side flow for a public cell. Cy owns Downtown Watch with members Cy and Bob, and Ann has a
 * pending Request to join it. Signed in as Cy, the test taps the cell on the map and opens its
 * view. It then approves Ann through a Yes dialog and an OK confirmation, and checks both the
 * member list on screen and the request's status on the server.
 */
package com.melnedor.cell411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.annotation.LooperMode.Mode.INSTRUMENTATION_TEST;

import com.parse.model.ParseGeoPoint;
import com.parse.server.ParseServerStandIn.Ptr;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/** the cell's owner sees its members and answers a join request. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(INSTRUMENTATION_TEST)
@Config(qualifiers = "w411dp-h891dp")
public class CellJoinAnswerTest {
  @Test
  public void ownerApprovesJoinRequest() {
    String ann = Host.person("ann@example.com", "secret1", "Ann", "Lee");
    String bob = Host.person("bob@example.com", "secret1", "Bob", "Ray");
    String cy = Host.person("cy@example.com", "secret1", "Cy", "Oz");
    // A circle coverage of 2000 metres; the cell's centre is the point later tapped on the map.
    String cell = Host.server().saveAsMaster("PublicCell", null, Map.of("name", "Downtown Watch", "description", "Blocks 1-9",
      "owner", new Ptr("_User", cy), "members", List.of(new Ptr("_User", cy), new Ptr("_User", bob)),
      "location", new ParseGeoPoint(40.70, -74.00), "coverage", "circle", "radiusMeters", 2000.0));
    // The request links the asker (owner), the cell's owner (sentTo) and the cell, starting as
    // PENDING.
    String request = Host.server().saveAsMaster("Request", null, Map.of("owner", new Ptr("_User", ann),
      "sentTo", new Ptr("_User", cy), "cell", new Ptr("PublicCell", cell), "status", "PENDING"));
    Host.signIn("cy@example.com", "secret1");
    Host.fix(40.704, -74.004);
    Host.until("the cell on the map", () -> MapBrowseTest.overlays().contains("Marker(Downtown"));
    Host.click(R.id.img_map_recenter);
    MapBrowseTest.tap(40.70, -74.00);
    Host.click(R.id.mapInfoView);
    Host.untilShown("Ann Lee");
    // The owner's view shows the member count, the members in name order, then a Join requests
    // section listing Ann.
    assertTrue(Host.screen().contains("Downtown Watch | Blocks 1-9 | Members: 2 | Bob Ray | Cy Oz | Join requests | Ann Lee |"));
    // Tapping Ann's row raises the approve dialog answered with Yes.
    Host.clickText("Ann Lee");
    Host.clickText("Yes");
    Host.untilShown("Ann Lee can now join Downtown Watch.");
    Host.clickText("OK");
    // After approval, Ann should be counted and listed among the members, and the join requests
    // section should no longer name her.
    Host.until("Ann among the members", () -> Host.screen().contains("Members: 3 | Ann Lee | Bob Ray | Cy Oz | Join requests |"));
    // The stored request itself is expected to change from PENDING to APPROVED.
    assertEquals("APPROVED", Host.server().get(request).data.get("status"));
  }
}
