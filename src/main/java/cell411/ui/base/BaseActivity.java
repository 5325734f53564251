/*
 * Turns forwarded messages, errors and questions into toasts and dialogs, posting each to the main
 * thread through ThreadUtil.onMain so callers may be on any thread. Alerts, error reports and
 * yes/no questions all go through showDialog. showDialog posts a DialogShower bound to this
 * activity, which lists the dialog in Dialogs.getShowing(). The dismiss listener unlists the
 * dialog and tells the listener whether the positive button was pressed. The keyboard methods are
 * posted the same way.
 */
package cell411.ui.base;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cell411.methods.Dialogs;
import cell411.utils.OnCompletionListener;
import cell411.utils.concurrent.ThreadUtil;
import cell411.utils.except.RealExceptionHandler;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Activity that shows the toasts, alerts, error reports and yes/no questions forwarded to it, from
 * any thread.
 */
public class BaseActivity extends AppCompatActivity
    implements BaseContext, RealMessageForwarder, RealExceptionHandler {

  @Override
  public void realShowToast(String s) {
    ThreadUtil.onMain(() -> Toast.makeText(this, s, Toast.LENGTH_LONG).show());
  }

  @Override
  public void realShowAlertDialog(String message, String title, OnCompletionListener ocl) {
    // The interface passes message before title; the order is swapped here for showDialog, and a
    // null no label gives a single OK button.
    showDialog(title, message, null, ocl);
  }

  @Override
  public void realHandleException(@Nonnull String msg, @Nonnull Throwable throwable,
                                  @Nullable OnCompletionListener ocl, boolean expected) {
    // Expected failures only reach the user; unexpected ones also print their stack trace.
    if (!expected)
      throwable.printStackTrace();
    // A throwable without a message is named by its class: for msg "saving" and a message-less
    // NullPointerException the text is "Error saving: NullPointerException".
    String why = throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage();
    showDialog("Error", "Error " + msg + ": " + why, null, ocl);
  }

  @Override
  public void realShowYesNoDialog(String title, String msg, OnCompletionListener ocl) {
    // Passing "No" as the negative label turns the dialog into a Yes/No question.
    showDialog(title, msg, "No", ocl);
  }

  public void showYesNoDialog(String title, String message, OnCompletionListener ocl) {
    realShowYesNoDialog(title, message, ocl);
  }

  /** One button ("OK") when no is null, else Yes/no; ocl gets whether the positive one was hit. */
  private void showDialog(String title, String message, String no, OnCompletionListener ocl) {
    ThreadUtil.onMain(new DialogShower(this) {
      @Override
      protected AlertDialog createDialog() {
        // A one-element array lets the button lambda set the flag; it stays false for the No
        // button and for any other way the dialog is dismissed.
        boolean[] yes = {false};
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, getThemeRes())
            .setTitle(title).setMessage(message)
            .setPositiveButton(no == null ? "OK" : "Yes", (d, w) -> yes[0] = true);
        if (no != null)
          builder.setNegativeButton(no, null);
        AlertDialog dialog = builder.create();
        // Every way of closing the dialog runs this listener, so ocl is called exactly once per
        // dialog, after the positive button has had its chance to set the flag.
        dialog.setOnDismissListener(d -> {
          Dialogs.getShowing().remove(d);
          if (ocl != null)
            ocl.done(yes[0]);
        });
        return dialog;
      }
    });
  }

  @Override
  public void hideSoftKeyboard() {
    ThreadUtil.onMain(() -> {
      // A window token is needed; with nothing focused the decor view's token is used.
      View view = getCurrentFocus() != null ? getCurrentFocus() : getWindow().getDecorView();
      InputMethodManager imm = getSystemService(InputMethodManager.class);
      if (imm != null)
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    });
  }

  @Override
  public void showSoftKeyboard() {
    ThreadUtil.onMain(() -> {
      View view = getCurrentFocus() != null ? getCurrentFocus() : getWindow().getDecorView();
      InputMethodManager imm = getSystemService(InputMethodManager.class);
      if (imm != null)
        imm.showSoftInput(view, 0);
    });
  }
}
