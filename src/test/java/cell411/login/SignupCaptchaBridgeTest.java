/*
 * Tests the signup captcha token holder, a state machine with the states EMPTY, PENDING, READY and
 * EXPIRED. Tokens count only after markPending. Expiry or an error drops a ready token back to
 * PENDING. An invalid token moves it to EXPIRED until reset(). Static checks govern the token
 * payload and the captcha page URL.
 */
package cell411.login;

import static cell411.login.SignupCaptchaBridge.State.EMPTY;
import static cell411.login.SignupCaptchaBridge.State.EXPIRED;
import static cell411.login.SignupCaptchaBridge.State.PENDING;
import static cell411.login.SignupCaptchaBridge.State.READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignupCaptchaBridgeTest {
  private static final String TOKEN = "abcdefghijklmnop";

  @Test
  public void tokenAcceptedOnlyWhilePending() {
    SignupCaptchaBridge b = new SignupCaptchaBridge();
    // A token that arrives before markPending is ignored, so the state stays EMPTY.
    b.onToken(TOKEN);
    assertEquals(EMPTY, b.state());
    b.markPending();
    // Surrounding whitespace is trimmed before the token is stored.
    b.onToken("  " + TOKEN + "\n");
    assertTrue(b.isReady());
    assertEquals(TOKEN, b.token());
    b.onToken("zzzzzzzzzzzzzzzzzzzz");
    assertEquals("a late token does not replace a ready one", TOKEN, b.token());
    // toString must not reveal the stored token.
    assertFalse(b.toString().contains(TOKEN));
    // Expiry clears the token and goes back to waiting for a new one.
    b.onExpired();
    assertEquals(PENDING, b.state());
    assertNull(b.token());
    // A fresh token makes it READY again, and onError discards it, so it ends at PENDING.
    b.onToken(TOKEN);
    b.onError();
    assertEquals(PENDING, b.state());
  }

  @Test
  public void invalidTokenExpiresUntilReset() {
    SignupCaptchaBridge b = new SignupCaptchaBridge();
    b.markPending();
    // Five characters fail the payload rule, so the bridge goes to EXPIRED. Expiry, an error, and
    // even markPending followed by a valid token leave it there until reset().
    b.onToken("short");
    assertEquals(EXPIRED, b.state());
    b.onExpired();
    b.onError();
    b.markPending();
    b.onToken(TOKEN);
    assertEquals(EXPIRED, b.state());
    b.reset();
    assertEquals(EMPTY, b.state());
    b.markPending();
    b.onToken(TOKEN);
    assertEquals(READY, b.state());
  }

  @Test
  public void tokenPayloadAndUrlRules() {
    // Length is counted after trimming and must be 16 to 4096. An inner space, an é, or null fail;
    // a run of tildes passes.
    assertTrue(SignupCaptchaBridge.isValidTokenPayload(" " + "a".repeat(16) + " "));
    assertFalse(SignupCaptchaBridge.isValidTokenPayload("a".repeat(15)));
    assertTrue(SignupCaptchaBridge.isValidTokenPayload("~".repeat(4096)));
    assertFalse(SignupCaptchaBridge.isValidTokenPayload("a".repeat(4097)));
    assertFalse(SignupCaptchaBridge.isValidTokenPayload("abcdefgh ijklmnop"));
    assertFalse(SignupCaptchaBridge.isValidTokenPayload("abcdefghijklmnop\u00e9"));
    assertFalse(SignupCaptchaBridge.isValidTokenPayload(null));
    // Surrounding spaces and letter case in scheme and host are accepted. A query string or
    // another host is refused.
    assertTrue(SignupCaptchaBridge.isAllowedUrl(" HTTPS://Captcha-Host.example/app/captcha.html "));
    assertFalse(SignupCaptchaBridge.isAllowedUrl("https://captcha-host.example/app/captcha.html?x=1"));
    assertFalse(SignupCaptchaBridge.isAllowedUrl("https://evil.example/app/captcha.html"));
    assertFalse(SignupCaptchaBridge.isAllowedUrl(null));
  }
}
