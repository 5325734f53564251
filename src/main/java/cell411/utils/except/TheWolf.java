/*
 * Each public method posts its work to the main thread, where the current activity, found through
 * the app object, decides whether the message is shown or only logged. handleException logs on the
 * calling thread first, so the error is recorded even when no activity takes it.
 */
package cell411.utils.except;

import android.app.Activity;

import cell411.LogicApp;
import cell411.config.UtilApp;
import cell411.ui.base.RealMessageForwarder;
import cell411.utils.concurrent.ThreadUtil;
import cell411.utils.io.XLog;
import cell411.utils.reflect.XTAG;

/**
 * Forwards messages on the main thread to the current activity (a RealMessageForwarder /
 * RealExceptionHandler); with no such activity the message is only logged.
 */
public final class TheWolf {
  private static final XTAG TAG = new XTAG();

  private TheWolf() {
  }

  private static Activity current() {
    return UtilApp.opt() instanceof LogicApp app ? app.getCurrentActivity() : null;
  }

  public static void showToast(String text) {
    ThreadUtil.onMain(() -> {
      if (current() instanceof RealMessageForwarder f)
        f.realShowToast(text);
      else
        XLog.i(TAG, "Toast: " + text);
    });
  }

  public static void showAlertDialog(String title, String message) {
    ThreadUtil.onMain(() -> {
      if (current() instanceof RealExceptionHandler h)
        h.realShowAlertDialog(message, title, null);
      else
        XLog.i(TAG, "Alert: " + title + ": " + message);
    });
  }

  public static void handleException(String msg, Throwable t) {
    // String.valueOf turns a null message into "null", so the logged and forwarded text is never
    // null.
    String text = String.valueOf(msg);
    XLog.e(TAG, text, t);
    ThreadUtil.onMain(() -> {
      if (current() instanceof RealMessageForwarder f)
        f.realHandleException(text, t, null, false);
    });
  }
}
