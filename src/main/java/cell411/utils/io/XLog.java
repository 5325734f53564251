/*
 * Static logging front end over android.util.Log. It drops messages below a settable minimum
 * level, formats optional arguments and appends a stack trace. Every public method passes buffer
 * id 0 to the private println. The Throwable variants pass the null args field, so they never
 * format; the varargs variants pass the null tr field.
 */
package cell411.utils.io;

import android.util.Log;

import cell411.utils.Util;
import cell411.utils.reflect.XTAG;

public final class XLog {
    static final int LOG_ID_MAIN = 0;
    /**
     * Stays null; it is passed in place of a missing Throwable, as args is for missing arguments.
     */
    static final Throwable tr = null;
    static final Object[] args = null;
    /**
     * SUPER_VERBOSE has ordinal 0, so by default no level is filtered.
     */
    private static Level smLogLevel = Level.SUPER_VERBOSE;

    private XLog() {
    }

    public static int v(XTAG tag, String msg, Object... args) {
        return println(LOG_ID_MAIN, Level.VERBOSE, tag, msg, args, tr);
    }

    public static int v(XTAG tag, String msg, Throwable tr) {
        return println(LOG_ID_MAIN, Level.VERBOSE, tag, msg, args, tr);
    }

    public static int i(XTAG tag, String msg, Object... args) {
        return println(LOG_ID_MAIN, Level.INFO, tag, msg, args, tr);
    }

    public static int d(XTAG tag, String msg, Object... args) {
        return println(LOG_ID_MAIN, Level.DEBUG, tag, msg, args, tr);
    }

    public static int d(XTAG tag, String msg, Throwable tr) {
        return println(LOG_ID_MAIN, Level.DEBUG, tag, msg, args, tr);
    }

    public static int i(XTAG tag, String msg, Throwable tr) {
        return println(LOG_ID_MAIN, Level.INFO, tag, msg, args, tr);
    }

    public static int w(XTAG tag, String msg, Object... args) {
        return println(LOG_ID_MAIN, Level.WARN, tag, msg, args, tr);
    }

    public static int w(XTAG tag, String msg, Throwable tr) {
        return println(LOG_ID_MAIN, Level.WARN, tag, msg, args, tr);
    }

    public static int e(XTAG tag, String msg, Object... args) {
        return println(LOG_ID_MAIN, Level.ERROR, tag, msg, args, tr);
    }

    public static int e(XTAG tag, String msg, Throwable tr) {
        return println(LOG_ID_MAIN, Level.ERROR, tag, msg, args, tr);
    }

    /**
     * Retrieves the minimum log level for logging
     */
    public static int getLogLevel() {
        return smLogLevel.ordinal();
    }

    /**
     * Sets the minimum log level for logging
     */
    public static void setLogLevel(int logLevel) {
        // Only 0 to 7, one per Level constant, are accepted; other values leave the level
        // unchanged without error.
        if (logLevel >= 0 && logLevel <= 7) {
            smLogLevel = Level.values()[logLevel];
        }
    }

    private static int println(int bufID, Level priority, XTAG tag, String msg, Object[] args, Throwable tr) {
        // Returns 0 when filtered, otherwise the length of the final message.
        if (priority.ordinal() < smLogLevel.ordinal())
            return 0;

        // A null or empty args skips formatting, so a msg containing % is logged as written.
        if ((args != null) && args.length > 0)
            msg = Util.format(msg, args);
        if (tr != null) {
            msg += "\n" + Util.getStackTraceString(tr);
        }
        // The ordinal becomes Android's priority: VERBOSE's 2 through ASSERT's 7 match Log.VERBOSE
        // to Log.ASSERT, while the two lowest levels give 0 and 1. A null tag is logged as "null".
        Log.println(priority.ordinal(), String.valueOf(tag), msg);
        return msg.length();
    }

    /**
     * Order matters: ordinals drive both the filter and the Android priority.
     */
    public enum Level {
        SUPER_VERBOSE,
        REALLY_VERBOSE,
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR,
        ASSERT
    }
}
