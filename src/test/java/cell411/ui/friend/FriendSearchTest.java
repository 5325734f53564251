/*
 * Signs in one of three people and searches for "BOB". The search must ignore case, list both
 * people whose name contains it, and leave out the searcher. A friend request is then sent, and a
 * second one to the same person is refused. The recipient approves with his own session directly
 * on the server. That approval must empty the signed-in person's pending list without any action
 * on screen and store the recipient as the only friend.
 */
package cell411.ui.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.annotation.LooperMode.Mode.INSTRUMENTATION_TEST;

import android.widget.SearchView;

import com.melnedor.cell411.Host;
import com.melnedor.cell411.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** find people, send a friend request (once), and the other person's answer reaches the list. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(INSTRUMENTATION_TEST)
public class FriendSearchTest {
  @Test
  public void searchRequestAndAnswer() {
    var srv = Host.server();
    String ann = Host.person("ann@example.com", "secret1", "Ann", "Lee");
    String bob = Host.person("bob@example.com", "secret2", "Bob", "Ray");
    Host.person("cara@example.com", "secret3", "Cara", "Bobson");
    Host.signIn("ann@example.com", "secret1");
    Host.clickText("Friend Search");
    Host.untilShown("No pending friend requests");

    SearchView search = Host.view(R.id.searchview_user);
    Host.run(() -> search.setQuery("BOB", true));
    // Waiting for the surname match also confirms the search ignores case, since it was typed in
    // capitals.
    Host.untilShown("Cara Bobson\ncara@example.com");
    assertTrue(Host.screen().contains("Bob Ray\nbob@example.com"));
    assertFalse(Host.screen().contains("Ann Lee"));

    Host.clickText("Add friend"); // Bob's row comes first
    // Once sent, the request appears in the pending list as "To:" followed by the recipient's
    // name.
    Host.untilShown("To: Bob Ray");
    assertEquals("Friend request sent.", Host.toast());
    Host.clickText("Add friend");
    // A repeat request to a person with one already pending is refused with this toast.
    Host.until("the refusal", () -> "A friend request is already pending.".equals(Host.toast()));

    // Bob accepts on his own phone; Ann's list follows.
    String request = srv.find("Request", r -> true, null, -1).get(0).id;
    srv.run("handleRequest", new HashMap<>(Map.of("type", "FriendApprove", "objectId", request)),
      srv.logIn("bob@example.com", "secret2").sessionToken());
    Host.untilShown("No pending friend requests");
    assertEquals(List.of(bob), srv.get(ann).data.get("friends"));
  }
}
