/*
 * Tracks a captcha challenge and the token it produced. markPending moves EMPTY to PENDING; from
 * PENDING, a valid token leads to READY and an invalid one leads to EXPIRED. Expiry or error while
 * PENDING or READY drops the token and returns to PENDING, and reset returns to EMPTY. Static
 * checks validate the token text and limit the captcha page to one URL.
 */
package cell411.login;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SignupCaptchaBridge {

  public static final String CAPTCHA_URL = "https://captcha-host.example/app/captcha.html";
  public static final String BRIDGE_NAME = "AndroidBridge";
  public static final int MAX_TOKEN_LENGTH = 4096;
  public static final int MIN_TOKEN_LENGTH = 16;
  @Nonnull
  private State mState = State.EMPTY;
  @Nullable
  private String mToken;

  public void markPending() {
    if (mState == State.EMPTY) {
      mState = State.PENDING;
    }
  }

  public void onToken(@Nullable String token) {
    // Tokens arriving outside PENDING are ignored, including a second token once READY and any
    // token after EXPIRED.
    if (mState != State.PENDING) {
      return;
    }
    if (!isValidTokenPayload(token)) {
      mToken = null;
      mState = State.EXPIRED;
      return;
    }
    // Stored trimmed, in the same form that isValidTokenPayload checked.
    mToken = token.trim();
    mState = State.READY;
  }

  public void onExpired() {
    if (mState == State.PENDING || mState == State.READY) {
      mToken = null;
      mState = State.PENDING;
    }
  }

  public void onError() {
    if (mState == State.PENDING || mState == State.READY) {
      mToken = null;
      mState = State.PENDING;
    }
  }

  public void reset() {
    mToken = null;
    mState = State.EMPTY;
  }

  @Nonnull
  public State state() {
    return mState;
  }

  public boolean isReady() {
    return mState == State.READY;
  }

  @Nullable
  public String token() {
    return mToken;
  }

  public static boolean isValidTokenPayload(@Nullable String raw) {
    if (raw == null) {
      return false;
    }
    String trimmed = raw.trim();
    // Length is measured after trimming. For example, 15 characters is rejected, while 16 up to
    // 4096 go on to the character check.
    if (trimmed.length() < MIN_TOKEN_LENGTH || trimmed.length() > MAX_TOKEN_LENGTH) {
      return false;
    }
    for (int i = 0; i < trimmed.length(); i++) {
      char ch = trimmed.charAt(i);
      // Only printable ASCII from 0x21 to 0x7e is allowed, so inner spaces, control characters and
      // non-ASCII letters make the token invalid.
      if (ch < 0x21 || ch > 0x7e) {
        return false;
      }
    }
    return true;
  }

  public static boolean isAllowedUrl(@Nullable String url) {
    if (url == null) {
      return false;
    }
    // The comparison ignores only letter case and surrounding whitespace; any extra query string
    // or fragment makes the URL fail.
    String trimmed = url.trim().toLowerCase(Locale.US);
    return trimmed.equals(CAPTCHA_URL.toLowerCase(Locale.US));
  }

  @Override
  @Nonnull
  public String toString() {
    // The token value is left out of the string form.
    return "SignupCaptchaBridge{state=" + mState + ", " + "token=<withheld>}";
  }

  public enum State {
    EMPTY, PENDING, READY, EXPIRED
  }
}
