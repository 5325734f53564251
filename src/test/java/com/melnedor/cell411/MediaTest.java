/*
 * Checks the media page against files the test writes itself into the app's external pictures and
 * movies folders. The page must list only the photo and the video, with a count and a total size.
 * It opens and shares the chosen item through system intents that Host records, and a confirmed
 * delete removes the file from disk and from the totals.
 */
package com.melnedor.cell411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.annotation.LooperMode.Mode.INSTRUMENTATION_TEST;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** the saved photos and videos listed, viewed, shared and deleted. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(INSTRUMENTATION_TEST)
public class MediaTest {
  static File make(String type, String name, int bytes, long time) throws Exception {
    // Each file goes into a cell411 folder under the app's own external folder for that media
    // type; mkdirs does no harm when the folder already exists.
    File dir = new File(Host.app().getExternalFilesDir(type), "cell411");
    dir.mkdirs();
    File f = new File(dir, name);
    // Only the length matters, so the content is zeros; the 1500 and 3000 byte files give the
    // totals checked below.
    Files.write(f.toPath(), new byte[bytes]);
    // A fixed modification time keeps the listing order independent of when the test wrote the
    // files.
    f.setLastModified(time);
    return f;
  }

  /**
   * The newest intent the app handed to the system; get throws if none was recorded.
   */
  static Intent lastSystemIntent() {
    return Host.smSystemIntents.get(Host.smSystemIntents.size() - 1);
  }

  @Test
  public void listViewShareDelete() throws Exception {
    File photo = make(Environment.DIRECTORY_PICTURES, "IMG-1.jpg", 1500, 1_700_000_000_000L);
    make(Environment.DIRECTORY_MOVIES, "stream-2.mp4", 3000, 1_700_000_100_000L);
    make(Environment.DIRECTORY_MOVIES, "notes.txt", 10, 1_700_000_200_000L);
    Host.person("ann@example.com", "secret1", "Ann", "Lee");
    Host.signIn("ann@example.com", "secret1");

    Host.drawer("Media");
    // 4500 bytes / 1024 = 4.39, shown as 4.4 KB; the video alone is 3000 / 1024 = 2.93, shown as
    // 2.9 KB.
    Host.untilShown("2 items · 4.4 KB | Video  stream-2.mp4 | 2.9 KB");
    assertFalse(Host.screen().contains("notes.txt"));
    Host.clickText("Video  stream-2.mp4");
    Host.clickText("View");
    assertEquals("video/mp4", lastSystemIntent().getType());
    // The view intent carries a content URI of the app's file provider, not a raw file path.
    assertEquals("com.melnedor.cell411.file.provider", lastSystemIntent().getData().getAuthority());
    Host.clickText("Photo  IMG-1.jpg");
    Host.clickText("Share");
    // Share goes through a chooser, so the real share intent sits in its EXTRA_INTENT extra.
    Intent share = lastSystemIntent().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/jpeg", share.getType());
    assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("IMG-1.jpg"));

    Host.clickText("Photo  IMG-1.jpg");
    Host.clickText("Delete");
    Host.untilShown("Delete this file from the device?");
    // The second Delete is the confirming button of the dialog just shown.
    Host.clickText("Delete");
    // Only the 3000-byte video is left, so the totals drop to one item and 2.9 KB.
    Host.untilShown("1 items · 2.9 KB");
    assertFalse(photo.exists());
  }
}
