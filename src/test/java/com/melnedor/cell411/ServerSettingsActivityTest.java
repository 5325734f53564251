/*
 * Drives the server settings page, opened from the main screen's menu. The field starts with the
 * current address, and a bad address shows ServerAddress's message on the field. A good one is
 * shown normalized in a confirmation dialog, where Cancel keeps the old server. Change stores the
 * new one with a reset pending and kills the process.
 */
package com.melnedor.cell411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.annotation.LooperMode.Mode.INSTRUMENTATION_TEST;

import android.os.Process;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

/** server settings from the main screen's options menu — bad address, confirm, reset at next start. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(INSTRUMENTATION_TEST)
public class ServerSettingsActivityTest {
  @Test
  public void newServerConfirmedAndResetPending() throws Exception {
    Host.person("ann@example.com", "secret1", "Ann", "Lee");
    Host.signIn("ann@example.com", "secret1");
    // Runs on the main thread; the toolbar menu is cast to MenuBuilder to trigger the matching
    // item as a tap would.
    Host.run(() -> {
      MenuBuilder menu = (MenuBuilder) ((Toolbar) Host.top().findViewById(R.id.toolbar)).getMenu();
      for (int i = 0; i < menu.size(); i++) {
        MenuItem item = menu.getItem(i);
        if ("Server Settings".contentEquals(item.getTitle()))
          menu.performItemAction(item, 0);
      }
    });
    Host.until("server settings", () -> Host.top() instanceof ServerSettingsActivity);
    // The page's address field is taken as the first EditText found under the window's decor view.
    EditText address = Host.onMain(() -> find((android.view.ViewGroup) Host.top().getWindow().getDecorView()));
    assertEquals("https://app.server.example/parse/", address.getText().toString());

    // An ftp address fails validation, so the error appears on the field and no confirmation is
    // asked.
    Host.run(() -> address.setText("ftp://other.example/parse"));
    Host.clickText("Save");
    assertEquals("The address must start with https:// or http://.", String.valueOf(address.getError()));

    // Spaces are trimmed, the host lower-cased and the double slash collapsed; 8443 is no default
    // port, so it stays.
    Host.run(() -> address.setText(" Other.Example:8443//parse"));
    Host.clickText("Save");
    Host.untilShown("The app will sign out and restart with the server https://other.example:8443/parse/.");
    Host.clickText("Cancel");
    assertEquals("https://app.server.example/parse/", ServerConfiguration.endpoint(Host.app()));
    Host.clickText("Save");
    Host.clickText("Change");
    // The change ends the app's process, so the next start uses the new server.
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    assertEquals("https://other.example:8443/parse/", ServerConfiguration.endpoint(Host.app()));
    String stored = Files.readString(new File(Host.app().getNoBackupFilesDir(), "server-address.properties").toPath());
    assertTrue(stored, stored.contains("resetPending=true"));
  }

  /**
   * Depth-first over the children in order; returns the first EditText met, or null when the tree
   * has none.
   */
  private static EditText find(android.view.ViewGroup g) {
    for (int i = 0; i < g.getChildCount(); i++) {
      if (g.getChildAt(i) instanceof EditText e)
        return e;
      // A subtree without an EditText falls through to the next sibling instead of returning
      // early.
      if (g.getChildAt(i) instanceof android.view.ViewGroup c && find(c) instanceof EditText e)
        return e;
    }
    return null;
  }
}
