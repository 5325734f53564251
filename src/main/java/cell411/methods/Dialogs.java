/*
 * Shows app-wide dialogs and keeps a shared list of the dialogs now open. showYesNoDialog hands
 * the question to whichever activity BaseApp reports as current. showForgotPasswordDialog builds
 * an email prompt through a DialogShower on the main thread, sends the reset request on an
 * executor thread, and takes itself out of the list when dismissed.
 */
package cell411.methods;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import cell411.ui.base.BaseActivity;
import cell411.ui.base.BaseApp;
import cell411.ui.base.DialogShower;
import cell411.utils.OnCompletionListener;
import cell411.utils.concurrent.ThreadUtil;

import com.parse.model.ParseUser;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App-wide dialogs, and the list of dialogs now showing (each removes itself when dismissed).
 */
public final class Dialogs {
  /**
   * Copy-on-write, so the list can be iterated while a dismiss listener removes an entry without a
   * ConcurrentModificationException.
   */
  private static final List<DialogInterface> smShowing = new CopyOnWriteArrayList<>();

  private Dialogs() {
  }

  public static List<DialogInterface> getShowing() {
    // Returns the live list, not a copy.
    return smShowing;
  }

  /** Asks on the current activity (none: nothing happens); done(true) = yes. */
  public static void showYesNoDialog(String title, String message, OnCompletionListener ocl) {
    BaseActivity activity = BaseApp.req().getCurrentActivity();
    // With no current activity, ocl is never called.
    if (activity != null)
      activity.showYesNoDialog(title, message, ocl);
  }

  /** Asks for the account email and has the server send a reset mail; done(true) = sent. */
  public static void showForgotPasswordDialog(Activity activity, OnCompletionListener ocl) {
    ThreadUtil.onMain(new DialogShower(activity) {
      @Override
      protected AlertDialog createDialog() {
        EditText email = new EditText(mActivity);
        email.setHint("Email");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        AlertDialog dialog = new AlertDialog.Builder(mActivity, getThemeRes())
            .setTitle("Forgot password")
            .setMessage("Enter the email address of your account. We will send you a link to reset your password.")
            .setView(email)
            .setPositiveButton("Send", (d, w) -> {
              // Lower-cased with Locale.US so the device language cannot change letters such as
              // "I". An empty address sends nothing and gives done(false).
              String address = email.getText().toString().trim().toLowerCase(Locale.US);
              // ocl.done runs on this executor thread, with false when the request throws.
              ThreadUtil.onExec(() -> {
                boolean sent = false;
                try {
                  if (!address.isEmpty()) {
                    ParseUser.requestPasswordReset(address);
                    sent = true;
                  }
                } catch (RuntimeException e) {
                  e.printStackTrace();
                }
                ocl.done(sent);
              });
            })
            .setNegativeButton("Cancel", null)
            .create();
        // Runs on every close, whether Send or Cancel was pressed. Cancel never calls ocl.
        dialog.setOnDismissListener(d -> smShowing.remove(d));
        return dialog;
      }
    });
  }
}
