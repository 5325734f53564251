/*
 * Supplies the decision helpers and user-facing text for the email verification flow. It
 * classifies a login error as unverified and returns the dialog titles and messages used by
 * EmailVerificationDialogs.
 */
package cell411.login;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EmailVerificationFlow {

  public static final int CODE_EMAIL_NOT_FOUND = 205;

  private EmailVerificationFlow() {
  }

  public static boolean isUnverifiedLoginError(int errorCode, @Nullable String errorMessage) {
    // A login error counts as unverified only when the code is 205 and the message, lowercased
    // with Locale.US, contains "not verified". For example, (205, "Email Not Verified") matches,
    // while (205, null) and (101, "not verified") do not.
    return errorCode == CODE_EMAIL_NOT_FOUND && errorMessage != null && errorMessage.toLowerCase(Locale.US).contains("not verified");
  }

  @Nonnull
  public static ViewState viewStateFor(int errorCode, @Nullable String errorMessage) {
    return isUnverifiedLoginError(errorCode, errorMessage) ? ViewState.UNVERIFIED_LOGIN : ViewState.NONE;
  }

  @Nonnull
  public static String checkEmailTitle() {
    return "Check your email";
  }

  @Nonnull
  public static String checkEmailMessage(@Nullable String email) {
    // A null email leaves an empty address in the sentence; any other email is trimmed.
    String address = email == null ? "" : email.trim();
    return "We sent a confirmation link to " + address + ". Click it to activate your account, then log in.\n\n" + "It can take a minute to arrive - check your spam folder too.";
  }

  @Nonnull
  public static String unverifiedLoginMessage() {
    return "Your email is not confirmed yet. Check your inbox (and spam folder) for the confirmation link.";
  }

  @Nonnull
  public static String resendResultMessage(@Nullable String serverMessage) {
    // A blank server message such as "  " falls through to the generic reply, while a non-blank
    // one is returned untrimmed.
    if (serverMessage != null && !serverMessage.trim().isEmpty()) {
      return serverMessage;
    }
    return "If that address has an account, a new confirmation email is on its way.";
  }

  @Nonnull
  public static String resendFailureMessage() {
    return "Could not send the confirmation email. Please try again later.";
  }

  public enum ViewState {
    NONE, UNVERIFIED_LOGIN
  }
}
