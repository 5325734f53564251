package cell411.utils.except;

import cell411.android.DroidUtil;

/**
 * Message defaults for any class: each forwards on the main thread to the current activity
 * (see TheWolf), or logs when there is none.
 */
public interface ExceptionHandler {
  default void handleException(String msg, Throwable t) {
    TheWolf.handleException(msg, t);
  }

  default void showAlertDialog(String title, String message) {
    TheWolf.showAlertDialog(title, message);
  }

  default void showToast(String text) {
    TheWolf.showToast(text);
  }

  default void showToast(int resId) {
    showToast(DroidUtil.getString(resId));
  }
}
