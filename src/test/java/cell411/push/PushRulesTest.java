/*
 * Robolectric with a bare Application supplies real Intent and Bundle behaviour. The remaining
 * checks are static rules: how server URLs are normalized, which maps go to the register and
 * unregister calls, when a data map yields a PushPayload and what texts it gives, and which extras
 * survive a notification tap.
 */
package cell411.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/** PushContract, PushPayload and the tap-intent extras rule. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushRulesTest {
  /**
   * HashMap allows the null values some tests need, which Map.of would reject.
   */
  private static Map<String, String> data(String cls, String id, String user, String server) {
    Map<String, String> m = new HashMap<>();
    m.put("className", cls);
    m.put("objectId", id);
    m.put("userId", user);
    m.put("serverUrl", server);
    return m;
  }

  @Test
  public void serversCompareIgnoringCaseSpacesAndTrailingSlashes() {
    // Case, surrounding spaces and trailing slashes are ignored, and null equals blank. Only a
    // real path difference, as in parse versus parse2, counts.
    assertTrue(PushContract.sameServer("https://A.example/parse//", " https://a.example/parse "));
    assertTrue(PushContract.sameServer(null, "  "));
    assertFalse(PushContract.sameServer(null, "https://a.example/parse"));
    assertFalse(PushContract.sameServer("https://a.example/parse", "https://a.example/parse2"));
    assertTrue(PushContract.sameServer("https://legacy.example/parse/", "https://CURRENT.example/parse"));
  }

  @Test
  public void paramsAreFreshMapsWithTheDeviceIdUnderOneKey() {
    // Each call returns a new mutable map, so adding to one leaves the next call's map at two
    // entries.
    Map<String, Object> reg = PushContract.registerParams("tok", "dev");
    assertEquals(Map.of("token", "tok", "deviceId", "dev"), reg);
    reg.put("extra", 1);
    assertEquals(2, PushContract.registerParams("tok", "dev").size());
    assertEquals(Map.of("deviceId", "dev"), PushContract.unregisterParams("dev"));
  }

  @Test
  public void payloadNeedsClassObjectUserAndServer() {
    // from returns null when the data is null, the user is missing, or the server is blank.
    assertNull(PushPayload.from(null));
    assertNull(PushPayload.from(data("Alert", "a1", null, "https://s")));
    assertNull(PushPayload.from(data("Alert", "a1", "u1", "   ")));
    PushPayload p = PushPayload.from(data(" Alert ", " a1", "u1 ", "https://S/"));
    assertEquals("obj:Alert:a1", p.dedupKey());
    assertNull(p.eventId);
    assertTrue(p.matchesUser("u1"));
    assertFalse(p.matchesUser(null));
    assertTrue(p.matchesServer("https://s"));
    // toString reports only whether user and server are set, never their values.
    assertEquals("PushPayload(Alert#a1 user=set server=set ev=null)", p.toString());
  }

  @Test
  public void genericTextDependsOnlyOnTheClass() {
    // Each class gets fixed text that does not depend on the payload's ids. PublicCell gets the
    // plain Update text with the app name as title.
    assertEquals("Emergency alert", PushPayload.from(data("Alert", "x", "u", "s")).genericMessage());
    assertEquals("New request", PushPayload.from(data("Request", "x", "u", "s")).genericMessage());
    assertEquals("Response update", PushPayload.from(data("Response", "x", "u", "s")).genericMessage());
    assertEquals("New chat message", PushPayload.from(data("ChatMsg", "x", "u", "s")).genericMessage());
    PushPayload cell = PushPayload.from(data("PublicCell", "x", "u", "s"));
    assertEquals("Update", cell.genericMessage());
    assertEquals("Cell 411", cell.genericTitle());
  }

  @Test
  public void onlyChatExtrasAreCarriedToANewActivity() {
    // For a ChatMsg tap, objectId and userId are copied and serverUrl is not. An Alert tap or a
    // null source copies nothing, so the target has no extras bundle at all.
    Intent chat = new Intent().putExtra("className", "ChatMsg").putExtra("objectId", "m1").putExtra("userId", "u1");
    Intent to = new Intent();
    PushNotifier.copyNotificationExtras(chat, to);
    assertEquals("m1", to.getStringExtra("objectId"));
    assertEquals("u1", to.getStringExtra("userId"));
    assertFalse(to.hasExtra("serverUrl"));

    Intent alertTo = new Intent();
    PushNotifier.copyNotificationExtras(new Intent().putExtra("className", "Alert").putExtra("objectId", "a1"), alertTo);
    PushNotifier.copyNotificationExtras(null, alertTo);
    assertNull(alertTo.getExtras());
  }
}
