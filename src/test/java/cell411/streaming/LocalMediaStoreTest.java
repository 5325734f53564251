/*
 * Builds files in temporary Pictures and Movies folders and checks LocalMediaStore's static
 * helpers. Files live in the subfolder given by directory(base), so a file placed directly in the
 * base folder is not listed. Listing keeps media files from both folders and sorts them by
 * modification time, newest first.
 */
package cell411.streaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** LocalMediaStore: which files are listed and in what order, capture names, copies, sizes, deletes. */
public class LocalMediaStoreTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes a zero-filled file of the given size into the store's folder and sets its modification
   * time, which drives the sort order.
   */
  private File file(File base, String name, int bytes, long modified) throws Exception {
    File dir = LocalMediaStore.directory(base);
    dir.mkdirs();
    File f = new File(dir, name);
    Files.write(f.toPath(), new byte[bytes]);
    f.setLastModified(modified);
    return f;
  }

  @Test
  public void listsOnlyMediaOfBothFoldersNewestFirst() throws Exception {
    File pictures = tmp.newFolder("Pictures"), movies = tmp.newFolder("Movies");
    // By time: new.webp 3,000,000, mid.mkv 2,000,000, old.JPG 1,000,000, clip.3gp 500,000.
    // notes.txt is newer but not media, and loose.jpg sits outside the store's folder, so both are
    // left out. The sizes 30+20+10+50 give 110.
    file(pictures, "old.JPG", 10, 1_000_000L);
    file(movies, "mid.mkv", 20, 2_000_000L);
    file(pictures, "new.webp", 30, 3_000_000L);
    file(movies, "notes.txt", 40, 4_000_000L);
    file(pictures, "clip.3gp", 50, 500_000L);
    new File(pictures, "loose.jpg").createNewFile();
    List<LocalMediaStore.Item> items = LocalMediaStore.list(pictures, movies);
    assertArrayEquals(new String[]{"new.webp", "mid.mkv", "old.JPG", "clip.3gp"},
      items.stream().map(i -> i.file.getName()).toArray());
    assertEquals(LocalMediaStore.Kind.VIDEO, items.get(3).kind);
    assertEquals(LocalMediaStore.Kind.PHOTO, items.get(2).kind);
    assertEquals(110, LocalMediaStore.totalBytes(items));
    // A missing folder and a null folder both give an empty list rather than an error.
    assertTrue(LocalMediaStore.list(new File(pictures, "none"), null).isEmpty());
  }

  @Test
  public void captureFilesAndCopies() throws Exception {
    File pictures = tmp.newFolder("Pictures");
    // A capture name is the prefix, a dash, digits and the extension, and the file is placed in
    // the store's folder.
    File capture = LocalMediaStore.newCaptureFile(pictures, "IMG", "jpg");
    assertEquals(LocalMediaStore.directory(pictures), capture.getParentFile());
    assertTrue(capture.getName().matches("IMG-\\d+\\.jpg"));
    File src = tmp.newFile("src");
    Files.write(src.toPath(), new byte[]{1, 2, 3});
    // The target already holds 100 bytes. persistCopy replaces them, leaving exactly the source's
    // three bytes.
    Files.write(capture.toPath(), new byte[100]);
    LocalMediaStore.persistCopy(src, capture);
    assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(capture.toPath()));
  }

  @Test
  public void humanSizesUse1024Units() {
    // Below 1024 whole bytes are shown. 1536 is 1.5 KB and 1572864 is 1.5 MB, each with one
    // decimal. 2<<30 is 2 GB, shown with two decimals.
    assertEquals("1023 B", LocalMediaStore.humanSize(1023));
    assertEquals("1.5 KB", LocalMediaStore.humanSize(1536));
    assertEquals("1.5 MB", LocalMediaStore.humanSize(1572864));
    assertEquals("2.00 GB", LocalMediaStore.humanSize(2L << 30));
  }

  @Test
  public void deleteQuietlyOnlyDeletesFiles() throws Exception {
    File f = tmp.newFile("a.jpg");
    assertTrue(LocalMediaStore.deleteQuietly(f));
    assertFalse(f.exists());
    // deleteQuietly returns false for a file already gone, a directory or null, instead of
    // throwing.
    assertFalse(LocalMediaStore.deleteQuietly(f));
    assertFalse(LocalMediaStore.deleteQuietly(tmp.getRoot()));
    assertFalse(LocalMediaStore.deleteQuietly(null));
  }
}
