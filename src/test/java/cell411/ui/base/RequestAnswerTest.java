package cell411.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.annotation.LooperMode.Mode.INSTRUMENTATION_TEST;

import cell411.logic.LiveQueryService;

import com.melnedor.cell411.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** answering friend requests through the data server; the result dialog says what happened. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(INSTRUMENTATION_TEST)
public class RequestAnswerTest {
  @Test
  public void acceptedRefusedAndUnreloadedAnswers() {
    var srv = Host.server();
    String ann = Host.person("ann@example.com", "secret1", "Ann", "Lee");
    String cara = Host.person("cara@example.com", "secret3", "Cara", "Bobson");
    Host.person("dan@example.com", "secret4", "Dan", "Poe");
    Host.person("eve@example.com", "secret5", "Eve", "Roe");
    ask("cara@example.com", "secret3", "FriendRequest", ann);
    String dans = ask("dan@example.com", "secret4", "FriendRequest", ann);
    Host.signIn("ann@example.com", "secret1");
    Host.clickText("Friend Search");
    Host.untilShown("From: Dan Poe");

    Host.clickText("From: Cara Bobson");
    Host.clickText("Yes");
    Host.untilShown("You are now friends with Cara Bobson.");
    assertFalse(Host.screen().contains("Saved on the server")); // the lists were reloaded
    Host.clickText("OK");
    assertEquals(List.of(cara), srv.get(ann).data.get("friends"));

    // Dan withdraws his request while Ann is deciding.
    Host.clickText("From: Dan Poe");
    ask("dan@example.com", "secret4", "FriendCancel", dans);
    Host.clickText("No");
    Host.untilShown("That request can no longer be answered.");
    Host.clickText("OK");

    // Eve's request is accepted while the live data is gone (as during a log-out): saved, lists stale.
    ask("eve@example.com", "secret5", "FriendRequest", ann);
    Host.clickText("Friend Search"); // reopening reloads the list
    Host.untilShown("From: Eve Roe");
    LiveQueryService.req().clear();
    Host.clickText("From: Eve Roe");
    Host.clickText("Yes");
    Host.untilShown("You are now friends with Eve Roe. Saved on the server, but the latest lists could not be loaded.");
  }

  /** A request action by another person on their own phone; returns the request's id. */
  private static String ask(String email, String password, String type, String target) {
    var srv = Host.server();
    var login = srv.logIn(email, password);
    srv.run("handleRequest", new HashMap<>(Map.of("type", type, "objectId", target)), login.sessionToken());
    return srv.find("Request", r -> login.user().ptr().equals(r.data.get("owner")), null, 1).get(0).id;
  }
}
