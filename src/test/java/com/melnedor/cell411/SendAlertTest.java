/*
 * Walks one fire alert from the alert-type page to the server. An empty headline is refused, and
 * the note and photo survive leaving and reopening the page. Sending first reports a missing
 * location fix, then a missing audience, and with Friends ticked the alert is saved for the one
 * friend. A second send, left before it finishes, still reports its result.
 */
package com.melnedor.cell411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.annotation.LooperMode.Mode.INSTRUMENTATION_TEST;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.server.ParseServerStandIn;
import com.parse.server.ParseServerStandIn.Ptr;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/** an alert from the alert-type page: headline rule, photo, draft, location wait, audience, result. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(INSTRUMENTATION_TEST)
@Config(qualifiers = "w411dp-h891dp")
public class SendAlertTest {
  @Test
  public void sendsFireAlertToFriends() {
    // Each person call returns the user's object id, used below in pointers.
    String ann = Host.person("ann@example.com", "secret1", "Ann", "Lee");
    String bob = Host.person("bob@example.com", "secret1", "Bob", "Ray");
    Host.person("cy@example.com", "secret1", "Cy", "Oz");
    // Only the second user is made a friend, so a Friends audience reaches exactly one account and
    // the third user is left out.
    Host.server().saveAsMaster("_User", ann, Map.of("friends", List.of(bob)));
    // A private cell owned by the first user with the friend as its member, so Family shows among
    // the audiences.
    Host.server().saveAsMaster("PrivateCell", null,
      Map.of("name", "Family", "owner", new Ptr("_User", ann), "members", List.of(new Ptr("_User", bob))));
    Host.signIn("ann@example.com", "secret1");
    Host.clickText("Alert Type");
    Host.clickText("Fire");
    Host.untilShown("Family");
    assertTrue(Host.screen().contains("Fire Alert | Headline"));

    Host.click(R.id.txt_btn_send);
    assertEquals("Enter a headline of 1–80 characters.", Host.<TextView>view(R.id.et_alert_headline).getError().toString());
    Host.type(R.id.et_alert_headline, "Smoke on 5th street");
    Host.type(R.id.et_additional_note, "Near the bakery");
    Host.click(R.id.alert_add_photo);
    Host.pickImage();
    Host.until("the photo preview", () -> Host.view(R.id.alert_photo_preview).isShown());

    // Leaving keeps the draft; the same type opens with it.
    Host.run(() -> Host.top().onBackPressed());
    Host.untilShown("PhysicalAbuse");
    Host.clickText("Fire");
    Host.until("the draft's photo", () -> Host.view(R.id.alert_photo_preview).isShown());
    assertTrue(Host.screen().contains("Smoke on 5th street | Near the bakery"));

    Host.click(R.id.txt_btn_send);
    Host.untilShown("Getting current location…");
    // Time moves on by 20_500 with no fix given, long enough for the wait to end with the message
    // below while the draft is kept.
    Host.elapse(20_500);
    Host.untilShown("No fresh location received yet. Your photo and note are kept.");
    Host.click(R.id.txt_btn_send);
    Host.untilShown("Getting current location…");
    // A fix is supplied this time, so the send gets past the location and stops at the missing
    // audience instead.
    Host.fix(40.7, -74.0);
    Host.elapse(600);
    Host.untilShown("Alert not sent: Choose an audience before sending an alert.");

    // Ticks the Friends row by matching its label, on the main thread, so the row's position in
    // the list does not matter.
    Host.run(() -> {
      ViewGroup rows = Host.top().findViewById(R.id.rv_audience);
      for (int i = 0; i < rows.getChildCount(); i++) {
        View row = rows.getChildAt(i);
        if ("Friends".contentEquals(((TextView) row.findViewById(R.id.txt_audience)).getText()))
          row.findViewById(R.id.cb_audience).performClick();
      }
    });
    Host.step();
    // Once Friends is ticked, the test expects the Family row to be gone from the screen.
    assertTrue(!Host.screen().contains("Family"));
    Host.click(R.id.txt_btn_send);
    // One account, because the friend list holds only the second user.
    Host.until("the result", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Alert saved for 1 account(s)."));
    assertTrue(Host.screen().contains("PhysicalAbuse"));

    List<ParseServerStandIn.Rec> alerts = Host.server().find("Alert", r -> true, null, -1);
    assertEquals(1, alerts.size());
    Map<String, Object> alert = alerts.get(0).data;
    assertEquals("Fire", alert.get("problemType"));
    assertEquals("Smoke on 5th street", alert.get("headline"));
    assertEquals("Near the bakery", alert.get("note"));
    assertEquals(List.of(new Ptr("_User", bob)), alert.get("audience"));
    // The photo is stored inline as a base64 JPEG data URI.
    assertTrue(String.valueOf(alert.get("photo")).startsWith("data:image/jpeg;base64,"));

    // Leaving while the send is in flight: the answer still reports the result.
    Host.clickText("Fire");
    Host.type(R.id.et_alert_headline, "Smoke again");
    // The server object's lock is held from the click until the page is left; the result is
    // awaited only after the lock is released.
    synchronized (Host.server()) {
      Host.click(R.id.txt_btn_send);
      Host.untilShown("Sending alert…");
      Host.run(() -> Host.top().onBackPressed());
      Host.untilShown("PhysicalAbuse");
    }
    Host.untilShown("Alert saved for 1 account(s).");
    // The first alert and this one.
    assertEquals(2, Host.server().find("Alert", r -> true, null, -1).size());
  }
}
