/*
 * Runs one end-to-end push scenario against the in-process server from Host.server(). Bob and Ann
 * are friends and share a chat room with one message. Ann signs in, and the service gets an FCM
 * token that must register an installation tied to her. A push addressed to Bob is dropped and a
 * repeat push is not shown again. Tapping the notification opens the chat, and logging out removes
 * the installation.
 */
package cell411.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.LooperMode.Mode.INSTRUMENTATION_TEST;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;
import com.melnedor.cell411.Host;
import com.parse.server.ParseServerStandIn.Ptr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.util.List;
import java.util.Map;

/** Push: token registered, chat push shown once, its tap opens the chat room, logout deregisters. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(INSTRUMENTATION_TEST)
@Config(qualifiers = "h1000dp") // room for the whole drawer menu
public class PushTest {
  @Test
  public void tokenMessageDedupTapAndLogout() {
    var srv = Host.server();
    String ann = Host.person("ann@example.com", "secret1", "Ann", "Lee");
    String bob = Host.person("bob@example.com", "secret2", "Bob", "Ray");
    // Saved with master rights, so Bob's friends include Ann without either of them signing in.
    srv.saveAsMaster("_User", bob, Map.of("friends", List.of(ann)));
    String room = Host.chatRoom("bob@example.com", "secret2", ann);
    String msg = srv.saveAsMaster("ChatMsg", null, Map.of("owner", new Ptr("_User", bob),
      "chatRoom", new Ptr("ChatRoom", room), "text", "Are you safe?"));
    Host.signIn("ann@example.com", "secret1");

    // Firebase hands the app its token; the server binds this device to Ann.
    PushService fcm = Host.onMain(() -> Robolectric.buildService(PushService.class).create().get());
    // The wait below looks for exactly one _Installation with this token and a pointer to Ann.
    fcm.onNewToken("token-1");
    Host.until("the device registered", () -> srv.find("_Installation",
      r -> "token-1".equals(r.data.get("deviceToken")) && new Ptr("_User", ann).equals(r.data.get("user")), null, -1).size() == 1);

    NotificationManager nm = Host.app().getSystemService(NotificationManager.class);
    // Clearing first means the count below sees only notifications from these pushes.
    nm.cancelAll();
    fcm.onMessageReceived(push(msg, bob)); // meant for Bob: dropped
    fcm.onMessageReceived(push(msg, ann));
    // One notification, carrying the generic chat text rather than the message body, shows that
    // the push addressed to Bob was dropped.
    List<Notification> shown = shadowOf(nm).getAllNotifications();
    assertEquals(1, shown.size());
    assertEquals("New chat message", shadowOf(shown.get(0)).getContentText());
    nm.cancelAll();
    // Cancelling the notification does not reset deduplication, so this repeat must post nothing.
    fcm.onMessageReceived(push(msg, ann)); // the same push again
    assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

    // The tap goes through Host.run. A failed PendingIntent send is turned into an AssertionError
    // so the test fails.
    Host.run(() -> {
      try {
        shown.get(0).contentIntent.send(); // Ann taps the notification
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
    Host.untilShown("Chat | Bob Ray | Bob Ray: Are you safe? |");

    Host.drawer("Log Out");
    Host.untilShown("Log In");
    // Every installation is counted, so any leftover row fails the wait.
    Host.until("the device dropped", () -> srv.find("_Installation", r -> true, null, -1).isEmpty());
  }

  private static RemoteMessage push(String msgId, String userId) {
    // The data carries the class, id, user and server that PushPayload requires, plus a fixed
    // event id, so repeated calls build identical pushes.
    return new RemoteMessage.Builder("123@fcm.googleapis.com").setData(Map.of("className", "ChatMsg",
      "objectId", msgId, "userId", userId, "serverUrl", Host.server().url, "eventId", "e1")).build();
  }
}
