/*
 * Checks ServerConfiguration's start-up reset and server selection. The first start, and the first
 * start after a new address is chosen, delete the app's files, cache, preferences, databases and
 * webview data and record that no reset is pending. Other entries in the data folder stay, and
 * choosing the current address again changes nothing.
 */
package com.melnedor.cell411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerConfigurationTest {
  private final Context mContext = RuntimeEnvironment.getApplication();

  /**
   * Creates the folder chain and a one-character file, so deletion can be checked by existence.
   */
  private File file(File dir, String name) throws Exception {
    dir.mkdirs();
    File f = new File(dir, name);
    Files.writeString(f.toPath(), "x");
    return f;
  }

  /**
   * The stored selection lives in the no-backup folder, which the wipe leaves in place.
   */
  private String stored() throws Exception {
    return Files.readString(new File(mContext.getNoBackupFilesDir(), "server-address.properties").toPath());
  }

  @Test
  public void firstStartWipesAppStorageButKeepsOtherEntriesAndTheSelection() throws Exception {
    File data = mContext.getDataDir();
    File[] wiped = {file(mContext.getFilesDir(), "a"), file(new File(mContext.getFilesDir(), "sub"), "b"),
      file(mContext.getCacheDir(), "c"), file(new File(data, "shared_prefs"), "p.xml"),
      file(new File(data, "databases"), "d.db"), file(new File(data, "app_webview"), "w")};
    File kept = file(new File(data, "other"), "k");
    File outside = file(new File(data, "outside"), "t");
    // A link inside the files folder points at a folder outside the wiped set; the wipe must
    // remove the link itself, not what it points to.
    Files.createSymbolicLink(new File(mContext.getFilesDir(), "link").toPath(), outside.getParentFile().toPath());

    ServerConfiguration.prepareBeforeStartup(mContext);

    for (File f : wiped)
      assertFalse(f.getPath(), f.exists());
    assertTrue(kept.exists());
    assertTrue("a symbolic link is removed, never followed", outside.exists());
    // With no selection stored, the default address is used.
    assertEquals("https://app.server.example/parse/", ServerConfiguration.endpoint(mContext));
    assertTrue(stored().contains("resetPending=false"));
  }

  @Test
  public void selectionTakesEffectWithAResetAtTheNextStartOnly() throws Exception {
    // An address equal to the default after normalization counts as no change: select returns
    // false and nothing is written.
    assertFalse(ServerConfiguration.select(mContext, "APP.server.example/parse"));
    assertFalse(new File(mContext.getNoBackupFilesDir(), "server-address.properties").exists());

    // A new address is stored at once and reports true, but its data reset waits for the next
    // start.
    assertTrue(ServerConfiguration.select(mContext, "other.example/parse"));
    assertEquals("https://other.example/parse/", ServerConfiguration.endpoint(mContext));
    assertTrue(stored().contains("resetPending=true"));
    File old = file(mContext.getFilesDir(), "old-server-cache");
    ServerConfiguration.prepareBeforeStartup(mContext);
    assertFalse(old.exists());
    assertTrue(stored().contains("resetPending=false"));

    File fresh = file(mContext.getFilesDir(), "new-server-cache");
    ServerConfiguration.prepareBeforeStartup(mContext);
    assertTrue("no reset without a new selection", fresh.exists());
    assertEquals("https://other.example/parse/", ServerConfiguration.endpoint(mContext));
  }
}
