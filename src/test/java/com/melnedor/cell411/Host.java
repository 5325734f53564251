package com.melnedor.cell411;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import cell411.imgstore.ImageStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import com.parse.server.ParseServerStandIn;

import keystore.AndroidKeyStoreStandIn;

/**
 * Plays the Android system's part for the app under Robolectric (INSTRUMENTATION_TEST looper mode):
 * drives the main looper, launches the activities and services the app starts, binds ImageStore,
 * finishes what the app finishes, and reads what the screen shows. Everything shown is the app's.
 */
public final class Host {
  private static final List<ActivityController<? extends Activity>> smActivities = new ArrayList<>();
  private static final List<ServiceController<? extends Service>> smServices = new ArrayList<>();
  /** Intents for the system's own screens (permission dialog, browser, chooser, picker), newest last. */
  public static final List<Intent> smSystemIntents = new ArrayList<>();
  private static String smLastScreen = "";
  public static boolean smEcho = false;

  private Host() {
  }

  public static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Installs the device keystore, offers ImageStore for binding and launches the launcher activity. */
  public static void boot() {
    AndroidKeyStoreStandIn.install();
    onMain(() -> {
      ServiceController<ImageStore> store = Robolectric.buildService(ImageStore.class).create();
      smServices.add(store);
      Intent intent = new Intent(app(), ImageStore.class);
      shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
        new ComponentName(app(), ImageStore.class), store.get().onBind(intent));
      smActivities.add(Robolectric.buildActivity(LoginActivity.class).setup());
      return null;
    });
  }

  public static <T> T onMain(Callable<T> work) {
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Throwable> error = new AtomicReference<>();
    InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
      try {
        result.set(work.call());
      } catch (Throwable t) {
        error.set(t);
      }
    });
    if (error.get() != null)
      throw new AssertionError(error.get());
    return result.get();
  }

  public static void run(Runnable work) {
    onMain(() -> {
      work.run();
      return null;
    });
  }

  /** One round of the system's work: idle the main looper, start what was started, end what finished. */
  public static void step() {
    onMain(() -> {
      shadowOf(Looper.getMainLooper()).idle();
      Intent next;
      while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
        if (next.getComponent() == null) {
          smSystemIntents.add(next);
          continue;
        }
        Class<? extends Activity> cls =
          Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> last = smActivities.isEmpty() ? null : smActivities.get(smActivities.size() - 1);
        if ((next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && last != null && last.get().getClass() == cls
            && !last.get().isFinishing()) {
          last.pause().newIntent(next).resume(); // singleTop: the top activity gets the intent
          continue;
        }
        smActivities.add(Robolectric.buildActivity(cls, next).setup());
      }
      while ((next = shadowOf(app()).getNextStartedService()) != null) {
        if (next.getComponent() == null)
          continue;
        Class<? extends Service> cls =
          Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> sc = Robolectric.buildService(cls, next).create();
        sc.startCommand(0, 1);
        smServices.add(sc);
      }
      for (ActivityController<? extends Activity> c : new ArrayList<>(smActivities)) {
        if (c.get().isFinishing()) {
          smActivities.remove(c);
          c.pause().stop().destroy();
        }
      }
      shadowOf(Looper.getMainLooper()).idle();
      return null;
    });
  }

  /** Steps until cond holds; fails with the screen's text after timeoutMs. */
  public static void until(String what, BooleanSupplier cond, long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs;
    while (true) {
      step();
      if (onMain(cond::getAsBoolean))
        return;
      if (System.currentTimeMillis() > end)
        throw new AssertionError("Timed out waiting for " + what + "; screen: " + screen());
      echo();
      sleep(50);
    }
  }

  public static void until(String what, BooleanSupplier cond) {
    until(what, cond, 40_000);
  }

  public static void untilShown(String text) {
    until("'" + text + "' on screen", () -> screen().contains(text));
  }

  public static void pause(long ms) {
    long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end) {
      step();
      sleep(50);
    }
  }

  /** Advances the device clock by ms (runs the delayed posts due by then), then steps. */
  public static void elapse(long ms) {
    run(() -> shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms)));
    step();
  }

  /** The system picker answers the app's newest picker request with an image (a content Uri). */
  public static void pickImage() {
    Intent request = smSystemIntents.get(smSystemIntents.size() - 1);
    android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
    bm.eraseColor(0xFFFF0000);
    java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
    bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
    android.net.Uri uri = android.net.Uri.parse("content://media/picked/" + System.nanoTime());
    shadowOf(app().getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(png.toByteArray()));
    run(() -> shadowOf(top()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri)));
    step();
  }

  /** A location fix from the device's GPS, timed now. */
  public static void fix(double lat, double lon) {
    run(() -> {
      android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
      l.setLatitude(lat);
      l.setLongitude(lon);
      l.setTime(System.currentTimeMillis());
      l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
      shadowOf(app().getSystemService(android.location.LocationManager.class)).simulateLocation(l);
    });
    step();
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  /** The resumed activity on top, or null. */
  public static Activity top() {
    for (int i = smActivities.size() - 1; i >= 0; i--) {
      Activity a = smActivities.get(i).get();
      if (!a.isFinishing() && !a.isDestroyed())
        return a;
    }
    return null;
  }

  /** The Parse server stand-in behind the app's default endpoint (usable before the app initialises Parse). */
  public static ParseServerStandIn server() {
    return ParseServerStandIn.forUrl("https://app.server.example/parse/");
  }

  /** A verified user on the server; returns its id. */
  public static String person(String email, String password, String first, String last) {
    return server().createUser(email, password, email, true, Map.of("firstName", first, "lastName", last));
  }

  /** The chat room another person opens, on their own phone, with the user userId; returns the room's id. */
  public static String chatRoom(String email, String password, String userId) {
    ParseServerStandIn srv = server();
    Map<?, ?> room = (Map<?, ?>) srv.run("ensureChatRoom", new java.util.HashMap<>(Map.of("entityClass", "_User", "entityId", userId)),
      srv.logIn(email, password).sessionToken());
    return (String) room.get("roomId");
  }

  /** Boots with permissions already granted, logs in through the login form and consents: ends on the main screen. */
  public static void signIn(String email, String password) {
    shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    boot();
    logIn(email, password);
  }

  /** From the login form: logs in and consents; ends on the main screen. */
  public static void logIn(String email, String password) {
    until("the login form", () -> top() != null && top().findViewById(R.id.txt_btn_login) != null);
    type(R.id.et_email, email);
    type(R.id.et_password, password);
    click(R.id.txt_btn_login);
    until("consent or the main screen", () -> top() instanceof Cell411Activity || (top() != null && top().findViewById(R.id.txt_btn_ok) != null));
    if (!(top() instanceof Cell411Activity))
      click(R.id.txt_btn_ok);
    until("the main screen", () -> top() instanceof Cell411Activity && screen().contains("Map"));
  }

  /** The system permission dialog: the person grants what the top activity asked for. */
  public static void grantRequested() {
    answerRequested(true);
  }

  /** The system permission dialog answered (granted or refused), as the system dispatches it. */
  public static void answerRequested(boolean grant) {
    run(() -> {
      Activity a = top();
      ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
      if (r == null)
        throw new AssertionError("No permission request on " + a);
      if (grant)
        shadowOf(app()).grantPermissions(r.requestedPermissions);
      int[] results = new int[r.requestedPermissions.length];
      java.util.Arrays.fill(results, grant ? 0 : -1);
      // The system's dispatch ends the pending request, so the app may ask again.
      org.robolectric.util.ReflectionHelpers.setField(a, "mHasCurrentPermissionsRequest", false);
      a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
    });
    step();
  }

  /** The text of the newest toast, or null. */
  public static String toast() {
    return onMain(org.robolectric.shadows.ShadowToast::getTextOfLatestToast);
  }

  public static Dialog dialog() {
    return onMain(() -> {
      Dialog d = ShadowDialog.getLatestDialog();
      return d != null && d.isShowing() ? d : null;
    });
  }

  /** The visible text of the top window: the showing dialog, else the top activity. */
  public static String screen() {
    return onMain(() -> {
      StringBuilder sb = new StringBuilder();
      Dialog d = ShadowDialog.getLatestDialog();
      if (d != null && d.isShowing()) {
        sb.append("[dialog] ");
        collect(d.getWindow().getDecorView(), sb);
      }
      Activity a = top();
      if (a != null) {
        sb.append("[").append(a.getClass().getSimpleName()).append("] ");
        collect(a.getWindow().getDecorView(), sb);
      }
      return sb.toString().trim();
    });
  }

  private static void collect(View v, StringBuilder sb) {
    if (v.getVisibility() != View.VISIBLE)
      return;
    if (v instanceof TextView tv) {
      CharSequence t = tv.getText();
      if (t == null || t.length() == 0)
        t = tv.getHint();
      if (t != null && t.length() > 0)
        sb.append(t).append(" | ");
    }
    if (v instanceof ViewGroup g)
      for (int i = 0; i < g.getChildCount(); i++)
        collect(g.getChildAt(i), sb);
  }

  /** Prints the screen when it changed (the start command's output). */
  public static void echo() {
    if (!smEcho)
      return;
    String now = screen();
    if (!now.equals(smLastScreen)) {
      smLastScreen = now;
      System.out.println("SCREEN: " + now);
    }
  }

  public static <V extends View> V view(int id) {
    return onMain(() -> {
      Dialog d = ShadowDialog.getLatestDialog();
      View v = d != null && d.isShowing() ? d.findViewById(id) : null;
      if (v == null)
        v = top().findViewById(id);
      if (v == null)
        throw new AssertionError("No view " + id + " on " + screen());
      @SuppressWarnings("unchecked") V r = (V) v;
      return r;
    });
  }

  public static void click(int id) {
    View v = view(id);
    run(v::performClick);
    step();
  }

  public static void type(int id, String text) {
    TextView v = view(id);
    run(() -> v.setText(text));
  }

  /** Taps the first visible view whose text is exactly label and that takes a tap (dialog first). */
  public static void clickText(String label) {
    run(() -> {
      Dialog d = ShadowDialog.getLatestDialog();
      if (d == null || !d.isShowing() || !tap(d.getWindow().getDecorView(), label))
        if (!tap(top().getWindow().getDecorView(), label))
          throw new AssertionError("No '" + label + "' on " + screen());
    });
    step();
  }

  /**
   * Opens the main screen's drawer and taps its menu item label. Drawer slides never finish here (no
   * drawing), so the drawer opens and, after the tap, ends shut without one.
   */
  public static void drawer(String label) {
    Activity a = top();
    androidx.drawerlayout.widget.DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
    run(() -> drawer.openDrawer(android.view.Gravity.START, false));
    step();
    run(() -> {
      if (!tap(a.findViewById(R.id.nav_view), label))
        throw new AssertionError("No '" + label + "' in the drawer");
    });
    step();
    run(() -> drawer.closeDrawer(android.view.Gravity.START, false));
    step();
  }

  private static boolean tap(View root, String label) {
    List<View> found = new ArrayList<>();
    find(root, label, found);
    for (View v : found) {
      Runnable tap = tapOf(v);
      if (tap != null) {
        tap.run();
        return true;
      }
    }
    if (found.isEmpty())
      return false;
    found.get(0).performClick();
    return true;
  }

  /** A tap on v lands on v (a button, a switch) or the nearest ancestor that takes clicks (a list row, a menu item). */
  private static Runnable tapOf(View v) {
    for (View t = v; ; ) {
      if (t.hasOnClickListeners() || t == v && v.isClickable())
        return t::performClick;
      if (!(t.getParent() instanceof View parent))
        return null;
      if (parent instanceof android.widget.AdapterView<?> list) {
        View row = t;
        int pos = list.getPositionForView(row);
        return () -> list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
      }
      t = parent;
    }
  }

  private static void find(View v, String label, List<View> found) {
    if (v.getVisibility() != View.VISIBLE)
      return;
    if (v instanceof TextView tv && label.contentEquals(tv.getText()))
      found.add(v);
    if (v instanceof ViewGroup g)
      for (int i = 0; i < g.getChildCount(); i++)
        find(g.getChildAt(i), label, found);
  }
}
