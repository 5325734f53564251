/*
 * Checks canMessage: only a friend who is not blocked, with a non-empty id that differs from one's
 * own non-empty id, can be messaged.
 */
package cell411.profile;

import static cell411.profile.FriendProfilePolicy.canMessage;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FriendProfilePolicyTest {
  @Test
  public void onlyAnUnblockedFriendWhoIsSomeoneElseCanBeMessaged() {
    // Each later case breaks one condition of this passing case.
    assertTrue(canMessage("me", "bob", true, false));
    assertFalse(canMessage("me", "bob", false, false));
    assertFalse(canMessage("me", "bob", true, true));
    assertFalse(canMessage("me", "me", true, false));
    assertFalse(canMessage(null, "bob", true, false));
    assertFalse(canMessage("", "bob", true, false));
    assertFalse(canMessage("me", null, true, false));
    assertFalse(canMessage("me", "", true, false));
  }
}
