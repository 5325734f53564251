/*
 * Keeps the main thread running after exceptions. startCatcher posts an instance to the main
 * looper, and its run() installs it as the default uncaught handler and runs Looper.loop() inside
 * a catch-and-retry loop until BaseApp reports it is done. Exceptions from other threads are
 * rethrown on the main thread as BackgroundException, so both kinds end in the same catch blocks.
 * startWatchdog separately logs thread dumps when the main looper stalls.
 */
package cell411.android;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import cell411.ui.base.BaseActivity;
import cell411.ui.base.BaseApp;
import cell411.utils.concurrent.ThreadUtil;
import cell411.utils.except.BackgroundException;
import cell411.utils.except.ExceptionHandler;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

public class UncaughtHandler
      implements Thread.UncaughtExceptionHandler, Runnable, ExceptionHandler {

   /**
    * Captured when the instance is constructed, before run() installs this object as the default,
    * so it holds the handler that was in place earlier, possibly null.
    */
   private final Thread.UncaughtExceptionHandler mSystemUncaughtHandler =
         Thread.getDefaultUncaughtExceptionHandler();

   private UncaughtHandler() {
   }

   public static void startCatcher() {
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(new UncaughtHandler());
   }

   /**
    * Starts a background daemon that logs a thread dump to logcat whenever
    * the main thread fails to pump its message queue within a few seconds.
    * It doesn't kill anything or interrupt any work — it only records what
    * every thread was doing.
    * <p>
    * Reported in logcat with tag "Cell411" at error level.
    */
   @SuppressWarnings("deprecation")
   public static void startWatchdog() {
      // Whichever thread calls this is labelled main in the dump, while the ticks always run on
      // the main looper, so the two agree only when this is called on the main thread.
      Thread main = Thread.currentThread();
      final AtomicLong beat =
            new AtomicLong(SystemClock.uptimeMillis());
      final Handler handler = new Handler(Looper.getMainLooper());

      // Ticker runs ON the main thread; it stamps "now" onto beat every second.
      // If the main thread stops pumping messages, beat freezes and the
      // watchdog stops getting fresh stamps.
      Runnable tick = new Runnable() {
         @Override public void run() {
            beat.set(SystemClock.uptimeMillis());
            handler.postDelayed(this, 1000);
         }
      };
      handler.post(tick);

      Thread watchdog = new Thread(() -> {
         long lastReport = 0;
         while (true) {
            try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
            long now = SystemClock.uptimeMillis();
            long stall = now - beat.get();
            // Stalled > 6s and we haven't spammed for 15s -> dump.
            if (stall > 6000 && (now - lastReport) > 15000) {
               lastReport = now;
               StringBuilder sb = new StringBuilder();
               sb.append("MAIN HUNG ").append(stall).append("ms");
               StackTraceElement[] mine = main.getStackTrace();
               // The main thread gets up to 25 frames, while every other thread gets only its
               // name, state and top frame.
               for (int j = 0; j < Math.min(mine.length, 25); j++) {
                  sb.append("\n  main@").append(mine[j]);
               }
               for (Map.Entry<Thread, StackTraceElement[]> entry
                     : Thread.getAllStackTraces().entrySet()) {
                  Thread t = entry.getKey();
                  if (t == main) continue;
                  StackTraceElement[] s = entry.getValue();
                  sb.append("\n  T ").append(t.getName())
                     .append(' ').append(t.getState());
                  if (s != null && s.length > 0) sb.append(" @ ").append(s[0]);
               }
               Log.e("Cell411", sb.toString());
            }
         }
      }, "main-watchdog");
      watchdog.setDaemon(true);
      watchdog.start();
   }

   /**
    * True only when BaseApp has a current activity that is neither finishing nor destroyed and
    * whose decor view is attached; any exception, including one from BaseApp.req(), yields false.
    */
   static boolean canShowFailure(){
      try {
         BaseActivity activity = BaseApp.req().getCurrentActivity();
         if(activity==null || activity.isFinishing() || activity.isDestroyed())
            return false;
         if (activity.getWindow() == null
               || !activity.getWindow().getDecorView().isAttachedToWindow())
            return false;
         return true;
      }catch(Throwable t){
         return false;
      }
   }

   @Override public void uncaughtException(Thread t, @Nonnull Throwable e) {
      String name = t.getName();
      ThreadUtil.onMain(() -> {
         throw new BackgroundException(e, 0, name);
      });
   }

   @Override public void run() {
      Thread currentThread = Thread.currentThread();
      String oldName = currentThread.getName();
      try {
         currentThread.setName("UI Thread");
         Thread.setDefaultUncaughtExceptionHandler(this);
         while (!BaseApp.req().isDone()) {
            try {
               // An exception thrown while dispatching a message propagates out of Looper.loop()
               // to the catches below, after which the while loop enters it again.
               Looper.loop();
               Thread.setDefaultUncaughtExceptionHandler(mSystemUncaughtHandler);
               // Reached only if the loop returns; the earlier default handler is restored first,
               // and this throw lands in the catch (Throwable) below like any other failure.
               throw new RuntimeException("Main thread loop unexpectedly exited");
            } catch (BackgroundException be) {
               // Background exceptions carry the real exception as their cause.
               Throwable innerError;
               if (be.getCause() == null) {
                  innerError = be;
               } else {
                  innerError = be.getCause();
               }
               Log.e("Cell411", "Running main loop", innerError);
               this.handleException("Running main loop", innerError);
            } catch (Throwable t) {
               Log.e("Cell411", "Running main loop", t);
               // With no visible activity to show the failure in, the earlier default handler
               // receives the exception and run() ends; if there was none, run() simply ends.
               if(!canShowFailure()) {
                  if(mSystemUncaughtHandler==null)
                     return;
                  mSystemUncaughtHandler.uncaughtException(currentThread, t);
                  return;
               }
               handleException("Running main loop", t);
            }
         }
      } finally {
         currentThread.setName(oldName);
      }
   }
}
