package cell411.ui.base;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import cell411.methods.Dialogs;

/**
 * Shows the dialog that createDialog() builds, on the activity given (or else the current one),
 * and lists it in Dialogs.getShowing(). Post it to the main thread. The dialog's own dismiss
 * listener takes it off that list.
 */
public abstract class DialogShower implements Runnable {
  protected Activity mActivity;

  protected DialogShower() {
  }

  protected DialogShower(Activity activity) {
    mActivity = activity;
  }

  protected abstract AlertDialog createDialog();

  /** 0: the activity theme's alertDialogTheme. */
  protected int getThemeRes() {
    return 0;
  }

  @Override
  public void run() {
    if (mActivity == null)
      mActivity = BaseApp.req().getCurrentActivity();
    if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed())
      return;
    AlertDialog dialog = createDialog();
    Dialogs.getShowing().add(dialog);
    dialog.show();
  }
}
