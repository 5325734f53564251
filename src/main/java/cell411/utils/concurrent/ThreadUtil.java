package cell411.utils.concurrent;

import android.os.Handler;
import android.os.Looper;

import cell411.utils.func.Func0;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Main-thread posting, one shared background pool (daemon threads) and monitor waits. No method
 * throws a checked exception.
 */
public final class ThreadUtil {
  private static final ExecutorService smExec = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "exec");
    t.setDaemon(true);
    return t;
  });

  private ThreadUtil() {
  }

  public static boolean isMainThread() {
    return Looper.getMainLooper().getThread() == Thread.currentThread();
  }

  /** Posts r to the main thread (always posted, even from the main thread); null is ignored. */
  public static void onMain(Runnable r) {
    onMain(r, 0);
  }

  public static void onMain(Runnable r, long delayMs) {
    if (r != null)
      new Handler(Looper.getMainLooper()).postDelayed(r, delayMs);
  }

  /** Runs r on the shared pool; an exception goes to the thread's uncaught-exception handler. */
  public static void onExec(Runnable r) {
    smExec.execute(r);
  }

  public static <T> Future<T> submit(Callable<T> c) {
    return smExec.submit(c);
  }

  /** Waits until cond holds, re-checking every pollMs; no timeout. */
  public static boolean waitUntil(Object monitor, Func0<Boolean> cond, long pollMs) {
    return waitUntil(monitor, cond, pollMs, 0);
  }

  /**
   * Waits on monitor (released while waiting; notify(monitor, …) wakes it) until cond holds,
   * re-checking at least every pollMs, for at most timeoutMs (0 = no timeout). Returns whether cond
   * held. An interrupt ends the wait and stays set.
   */
  public static boolean waitUntil(Object monitor, Func0<Boolean> cond, long pollMs, long timeoutMs) {
    long end = timeoutMs > 0 ? System.currentTimeMillis() + timeoutMs : Long.MAX_VALUE;
    while (!Boolean.TRUE.equals(cond.apply())) {
      long left = end - System.currentTimeMillis();
      if (left <= 0)
        return false;
      try {
        synchronized (monitor) {
          monitor.wait(Math.min(pollMs > 0 ? pollMs : Long.MAX_VALUE, left));
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return Boolean.TRUE.equals(cond.apply());
      }
    }
    return true;
  }

  public static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public static void notify(Object monitor, boolean all) {
    synchronized (monitor) {
      if (all)
        monitor.notifyAll();
      else
        monitor.notify();
    }
  }
}
