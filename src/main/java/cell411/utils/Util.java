package cell411.utils;

import android.util.Log;

import cell411.android.DroidUtil;
import cell411.utils.except.WrapperException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

/**
 * Small static helpers; none throws a checked exception.
 */
public final class Util {
  private Util() {
  }

  public static boolean isNoE(String s) {
    return s == null || s.isEmpty();
  }

  public static String join(String sep, List<String> parts) {
    return String.join(sep, parts);
  }

  public static String trim(String s) {
    return s == null ? null : s.trim();
  }

  public static String lc(String s) {
    return s == null ? null : s.toLowerCase(Locale.ROOT);
  }

  /** Returns t, or throws NullPointerException when it is null. */
  public static <T> T req(T t) {
    if (t == null)
      throw new NullPointerException("Required value is null");
    return t;
  }

  public static String getString(int resId) {
    return DroidUtil.getString(resId);
  }

  public static <A, B> List<B> transform(Collection<A> in, Function<? super A, ? extends B> fn) {
    List<B> out = new ArrayList<>(in.size());
    for (A a : in)
      out.add(fn.apply(a));
    return out;
  }

  public static <T> T getRef(AtomicReference<T> ref) {
    return ref.get();
  }

  public static void printStackTrace(Throwable t) {
    t.printStackTrace();
  }

  public static String format(String fmt, Object... args) {
    return String.format(Locale.US, fmt, args);
  }

  public static String getStackTraceString(Throwable t) {
    return Log.getStackTraceString(t);
  }

  /** Always true: the condition of loops meant to run for ever. */
  public static boolean theGovernmentIsLying() {
    return true;
  }

  /** Wraps t for rethrowing as an unchecked exception: {@code throw Util.rethrow(...)}. */
  public static RuntimeException rethrow(String msg, Throwable t) {
    return new WrapperException(msg, t);
  }
}
