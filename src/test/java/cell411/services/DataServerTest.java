/*
 * Drives DataServer.handleRequest against a server created for a fresh URL, with Ann signed in and
 * Bob as the target user. The callback's JSON reply is captured in a future. Its success flag must
 * equal the callback's ok argument. The tests then check the message and whether refreshPending is
 * set.
 */
package cell411.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cell411.enums.RequestType;
import cell411.json.JSONObject;

import com.parse.Parse;
import com.parse.model.ParseObject;
import com.parse.model.ParseUser;
import com.parse.server.ParseServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The data server's request handling: the server's verdict and message, and refreshPending after an accepted action. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataServerTest {
  /**
   * Counter that gives each sign-in a new server URL, so each test gets its own users and
   * requests.
   */
  private static int smRun;
  private ParseServerStandIn mServer;
  private ParseObject mBob;

  private void signInAnn() {
    String url = "https://data" + ++smRun + ".example/parse/";
    Parse.initialize(RuntimeEnvironment.getApplication(), url, "app", "key");
    mServer = ParseServerStandIn.forUrl(url);
    mServer.createUser("ann", "pw", "ann@example.com", true, null);
    // Bob is referenced through an unsaved ParseObject that carries only his id, which is enough
    // to act as a request target.
    mBob = new ParseObject("_User");
    mBob.setObjectId(mServer.createUser("bob", "pw", "bob@example.com", true, null));
    ParseUser.logIn("ann", "pw");
  }

  private static JSONObject send(RequestType type, ParseObject target) throws Exception {
    CompletableFuture<JSONObject> answer = new CompletableFuture<>();
    // The reply may arrive on another thread. The future carries it back, and get waits up to ten
    // seconds before failing with a timeout.
    new DataServer().handleRequest(type, target, null, (ok, js) -> {
      assertEquals(ok, js.optBoolean("success"));
      answer.complete(js);
    });
    return answer.get(10, TimeUnit.SECONDS);
  }

  @Test
  public void acceptedActionsWithoutLiveDataLeaveARefreshPending() throws Exception {
    signInAnn();
    JSONObject sent = send(RequestType.FriendRequest, mBob);
    assertTrue(sent.optBoolean("success"));
    assertEquals("Friend request sent.", sent.optString("message"));
    assertTrue(sent.optBoolean("refreshPending")); // saved, but this process has no graph to reload

    // The server refuses a second identical request with its own message. A refused call sets no
    // refreshPending key at all.
    JSONObject again = send(RequestType.FriendRequest, mBob);
    assertFalse(again.optBoolean("success"));
    assertEquals("A friend request is already pending.", again.optString("message"));
    assertFalse(again.has("refreshPending"));
  }

  @Test
  public void aFailingCallReportsItsReason() throws Exception {
    signInAnn();
    // Signing out first makes the call fail. The query afterwards confirms that no Request row was
    // saved.
    ParseUser.logOut();
    JSONObject js = send(RequestType.FriendRequest, mBob);
    assertFalse(js.optBoolean("success"));
    assertEquals("Please sign in first.", js.optString("message"));
    assertTrue(mServer.find("Request", r -> true, null, -1).isEmpty());
  }
}
