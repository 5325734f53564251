package cell411.android;

import cell411.config.UtilApp;

public final class DroidUtil {
  private DroidUtil() {
  }

  /** The string resource from the running app; null when no app is running. */
  public static String getString(int resId) {
    UtilApp app = UtilApp.opt();
    return app == null ? null : app.getString(resId);
  }
}
