package cell411.utils.reflect;

import cell411.utils.io.XLog;

/**
 * Trace logging that names the calling class and method.
 */
public final class Reflect {
  private static final XTAG TAG = new XTAG();

  private Reflect() {
  }

  /** "a.b.Outer$Inner" gives "Inner"; anonymous classes keep their outer name ("Outer$1"). */
  static String simpleName(String className) {
    String s = className.substring(className.lastIndexOf('.') + 1);
    int i = s.lastIndexOf('$');
    if (i >= 0 && i + 1 < s.length() && !Character.isDigit(s.charAt(i + 1)))
      s = s.substring(i + 1);
    return s;
  }

  /** "Class.method" of the caller of the Reflect method that calls this. */
  private static String caller() {
    StackTraceElement e = new Throwable().getStackTrace()[2];
    return simpleName(e.getClassName()) + "." + e.getMethodName();
  }

  public static void announce() {
    XLog.i(TAG, caller());
  }

  public static void announce(String msg) {
    XLog.i(TAG, caller() + ": " + msg);
  }

  public static void announce(Throwable t) {
    XLog.i(TAG, caller(), t);
  }

  /** Logs msg like announce(String) and returns it. */
  public static String announceStr(String msg) {
    XLog.i(TAG, caller() + ": " + msg);
    return msg;
  }
}
