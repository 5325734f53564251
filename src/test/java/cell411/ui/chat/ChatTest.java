/*
 * Checks chat end to end through Host. Three people are created, and two of them are made friends
 * directly on the server. A short conversation is seeded into their chat room. The signed-in
 * person then searches, sees that a stranger's profile cannot start a chat, opens the friend's
 * chat from his profile, and sends messages. Each sent message is checked both on screen and in
 * the server's ChatMsg records. A message then saved on the server by the friend must appear in
 * the open chat with no action on screen.
 */
package cell411.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.annotation.LooperMode.Mode.INSTRUMENTATION_TEST;

import android.widget.SearchView;

import com.melnedor.cell411.Host;
import com.melnedor.cell411.R;
import com.parse.server.ParseServerStandIn.Ptr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.List;
import java.util.Map;

/**
 * a friend's profile opens the chat with them (a stranger's cannot): their messages, newest last; the
 * person's own messages are sent and stored, a blank one is not, and the friend's new message arrives live.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(INSTRUMENTATION_TEST)
public class ChatTest {
  @Test
  public void profileMessageButtonOpensTheRoom() throws Exception {
    var srv = Host.server();
    String ann = Host.person("ann@example.com", "secret1", "Ann", "Lee");
    String bob = Host.person("bob@example.com", "secret2", "Bob", "Ray");
    Host.person("cara@example.com", "secret3", "Cara", "Bobson");
    // Friendship is written into both user records with saveAsMaster, so no friend request is
    // needed.
    srv.saveAsMaster("_User", ann, Map.of("friends", List.of(bob)));
    srv.saveAsMaster("_User", bob, Map.of("friends", List.of(ann)));
    // Bob wrote to Ann earlier, and she answered.
    Ptr roomPtr = new Ptr("ChatRoom", Host.chatRoom("bob@example.com", "secret2", ann));
    srv.saveAsMaster("ChatMsg", null, Map.of("owner", new Ptr("_User", bob), "chatRoom", roomPtr, "text", "Are you safe?"));
    // The short sleep gives the two seeded messages different creation times, so their order on
    // screen is fixed.
    Thread.sleep(5); // distinct creation times
    srv.saveAsMaster("ChatMsg", null, Map.of("owner", new Ptr("_User", ann), "chatRoom", roomPtr, "text", "Yes, home."));

    Host.signIn("ann@example.com", "secret1");
    Host.clickText("Friend Search");
    SearchView search = Host.view(R.id.searchview_user);
    // Submitting "bob" also matches the surname Bobson, which brings a person who is not a friend
    // into the results.
    Host.run(() -> search.setQuery("bob", true));
    Host.untilShown("Cara Bobson");
    Host.clickText("Cara Bobson\ncara@example.com");
    Host.untilShown("cara@example.com | Message");
    // The message button is disabled on the profile of someone who is not a friend.
    assertFalse(Host.view(R.id.btn_message_friend).isEnabled());
    Host.run(() -> Host.top().onBackPressed());

    Host.clickText("Bob Ray\nbob@example.com");
    Host.untilShown("bob@example.com | Message");
    assertTrue(Host.view(R.id.btn_message_friend).isEnabled());
    Host.click(R.id.btn_message_friend);
    // The seeded messages are listed oldest first, each after its author's full name.
    Host.untilShown("Chat | Bob Ray | Bob Ray: Are you safe? | Ann Lee: Yes, home. |");

    Host.type(R.id.et_chat_message, "On my way");
    Host.click(R.id.btn_send_message);
    Host.untilShown("Ann Lee: Yes, home. | Ann Lee: On my way | Send");
    // A message of only spaces is not sent. The next screen check expects "Call me" directly after
    // "On my way".
    Host.type(R.id.et_chat_message, "  ");
    Host.click(R.id.btn_send_message);
    Host.type(R.id.et_chat_message, "Call me");
    Host.click(R.id.btn_send_message);
    Host.untilShown("Ann Lee: On my way | Ann Lee: Call me | Send");
    Ptr annPtr = new Ptr("_User", ann);
    // Exactly three messages by the signed-in person are stored in this room, so the blank one
    // never reached the server. The texts are sorted because the order find returns them in is not
    // part of the check.
    assertEquals(List.of("Call me", "On my way", "Yes, home."), srv.find("ChatMsg", m -> roomPtr.equals(m.get("chatRoom"))
      && annPtr.equals(m.get("owner")), null, 10).stream().map(m -> (String) m.get("text")).sorted().toList());

    // Saved straight on the server rather than through the app, so only a live update can put it
    // on screen.
    srv.saveAsMaster("ChatMsg", null, Map.of("owner", new Ptr("_User", bob), "chatRoom", roomPtr, "text", "Good."));
    Host.untilShown("Ann Lee: Call me | Bob Ray: Good. | Send");
  }
}
