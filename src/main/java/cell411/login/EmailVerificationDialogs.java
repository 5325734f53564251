/*
 * Shows the check-email and unverified-login dialogs on the main thread, using text from
 * EmailVerificationFlow. When an address is known, a resend button calls the resendVerification
 * cloud function on the background executor and shows the outcome as a toast back on the main
 * thread. Dismissing either dialog removes it from the shared Dialogs showing list; for the
 * check-email dialog, dismissal also runs the back-to-login callback.
 */
package cell411.login;

import androidx.appcompat.app.AlertDialog;

import cell411.methods.Dialogs;
import cell411.ui.base.DialogShower;
import cell411.utils.Util;
import cell411.utils.concurrent.ThreadUtil;
import cell411.utils.except.TheWolf;

import com.parse.ParseCloud;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EmailVerificationDialogs {

  public static void showCheckEmailDialog(@Nullable String submittedEmail,
                                          @Nullable Runnable onBackToLogin) {
    show(submittedEmail, EmailVerificationFlow.checkEmailMessage(submittedEmail), "Back to login",
        onBackToLogin);
  }

  public static void showUnverifiedLoginDialog(@Nullable String email) {
    show(email, EmailVerificationFlow.unverifiedLoginMessage(), "OK", null);
  }

  private static void show(@Nullable String email, @Nonnull String message,
                           @Nonnull String dismissLabel, @Nullable Runnable onBackToLogin) {
    // When Util.isNoE reports the address as missing, no resend button is added.
    boolean hasAddress = !Util.isNoE(email);
    ThreadUtil.onMain(new DialogShower() {
      @Override
      protected AlertDialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, getThemeRes());
        builder.setTitle(EmailVerificationFlow.checkEmailTitle());
        builder.setMessage(message);
        if (hasAddress)
          builder.setPositiveButton("Resend confirmation email",
              (d, w) -> sendResendRequest(email));
        builder.setNegativeButton(dismissLabel, null);
        AlertDialog dialog = builder.create();
        // Not cancelable, so a back press does not close the dialog; the buttons do.
        dialog.setCancelable(false);
        dialog.setOnDismissListener(d -> {
          // The entry is removed by identity, so only this exact dialog leaves the shared showing
          // list.
          Dialogs.getShowing().removeIf(e -> e == d);
          if (onBackToLogin != null) {
            onBackToLogin.run();
          }
        });
        return dialog;
      }
    });
  }

  private static void sendResendRequest(@Nonnull String email) {
    ThreadUtil.onExec(() -> {
      String message;
      try {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        Map<String, Object> result =
            ParseCloud.run("resendVerification", params);
        // A null result or a missing message falls back to the generic text in
        // resendResultMessage. A message value that is not a String throws ClassCastException
        // inside this try and ends in the catch below.
        message = EmailVerificationFlow.resendResultMessage(result == null ? null :
            (String) result.get("message"));
      } catch (Throwable t) {
        // Any Throwable from the cloud call becomes the fixed failure text.
        message = EmailVerificationFlow.resendFailureMessage();
      }
      // Copied to a local that is never reassigned, so the main-thread lambda can capture it.
      String finalMessage = message;
      ThreadUtil.onMain(() -> TheWolf.showToast(finalMessage));
    });
  }
}
