/*
 * Application base that stores the single running instance in the static smRef during
 * attachBaseContext and exposes it through opt(), req() and fut(). Each of those locks smRef, so
 * callers wait while registration is in progress.
 */
package cell411.config;

import android.app.Application;
import android.content.Context;

import cell411.utils.Util;
import cell411.utils.concurrent.ThreadUtil;
import cell411.utils.except.ExceptionHandler;
import cell411.utils.io.XLog;
import cell411.utils.reflect.Reflect;
import cell411.utils.reflect.XTAG;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UtilApp extends Application
      implements ExceptionHandler {
  @Nonnull
  protected static final AtomicReference<UtilApp> smRef =
        new AtomicReference<>();

  private static final XTAG TAG = new XTAG();

  /**
   * True once attachBaseContext has stored an instance in smRef.
   */
  protected static boolean ready() {
    return smRef.get() != null;
  }

  static {
    XLog.w(TAG, "App is starting");
  }

  public UtilApp() {
    Reflect.announce("Building UtilApp");
  }

  @Nonnull public static UtilApp req() {
    synchronized (smRef) {
      return Util.req(opt());
    }
  }

  /**
 * Return (after) the app is ready, or after ~1.00 sec, return
 * an exceptional Future.
 */
@Nonnull public static Future<UtilApp> fut() {
    synchronized(smRef) {
      ThreadUtil.waitUntil(smRef, UtilApp::ready, 100, 1000L);
      return ThreadUtil.submit(UtilApp::req);
    }
  }

  @Nullable public static UtilApp opt() {
    synchronized(smRef){
      return Util.getRef(smRef);
    }
  }

  @Override protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // The 3000 ms sleep happens while this thread holds the smRef lock, so opt(), req() and fut()
    // on other threads block until this instance is registered. A second instance reaching the
    // compareAndSet throws instead of replacing the first.
    synchronized (smRef) {
      ThreadUtil.sleep(3000);
      if (!smRef.compareAndSet(null, this)) {
        throw new RuntimeException("There can be only one!");
      }
    }

  }
  @Override
  public void onCreate() {
    Reflect.announce();
    super.onCreate();
  }
}
