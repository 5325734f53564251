/*
 * Checks pure helpers of the email-verification flow. One maps a login error code and message to a
 * view state; the others build the texts shown after signup and after a resend request.
 */
package cell411.login;

import static cell411.login.EmailVerificationFlow.ViewState.NONE;
import static cell411.login.EmailVerificationFlow.ViewState.UNVERIFIED_LOGIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EmailVerificationFlowTest {
  @Test
  public void onlyCode205SayingNotVerifiedIsAnUnverifiedLogin() {
    // Code and text must both match. Code 205 with another message or with null, and code 101 with
    // a not-verified message, all give NONE.
    assertEquals(UNVERIFIED_LOGIN, EmailVerificationFlow.viewStateFor(205, "User email is NOT VERIFIED."));
    assertEquals(NONE, EmailVerificationFlow.viewStateFor(205, "No user found with email x."));
    assertEquals(NONE, EmailVerificationFlow.viewStateFor(205, null));
    assertEquals(NONE, EmailVerificationFlow.viewStateFor(101, "User email is not verified."));
  }

  @Test
  public void messages() {
    // The address is trimmed before it goes into the text. Null becomes an empty address, not the
    // word null.
    assertTrue(EmailVerificationFlow.checkEmailMessage("  cat@example.com ")
      .startsWith("We sent a confirmation link to cat@example.com. Click it"));
    assertTrue(EmailVerificationFlow.checkEmailMessage(null).startsWith("We sent a confirmation link to . Click"));
    String fallback = "If that address has an account, a new confirmation email is on its way.";
    // A null or blank reply falls back to a fixed text. Any other reply is returned untouched,
    // spaces included.
    assertEquals(fallback, EmailVerificationFlow.resendResultMessage(null));
    assertEquals(fallback, EmailVerificationFlow.resendResultMessage(" \n "));
    assertEquals(" Sent. ", EmailVerificationFlow.resendResultMessage(" Sent. "));
  }
}
