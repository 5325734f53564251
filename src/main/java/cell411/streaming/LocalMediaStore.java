/*
 * Finds, names and sizes photo and video files kept in a "cell411" subfolder under a pictures and
 * a movies base directory. list runs collect on both subfolders, which keeps names isMedia accepts
 * and classifies them with kindOf, then sorts the whole result newest first. totalBytes and
 * humanSize turn such a list into a readable size. newCaptureFile creates the pictures subfolder
 * and returns a timestamped path, and persistCopy fills a path with another file's bytes. Every
 * member is static and no state is shared.
 */
package cell411.streaming;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class LocalMediaStore {

    public static final String DIR_NAME = "cell411";

    public enum Kind { PHOTO, VIDEO }

    /**
     * Holds the size and modification time read when collect ran; they are not refreshed if the
     * file changes afterwards.
     */
    public static final class Item {
        public final File file;
        public final Kind kind;
        public final long bytes;
        public final long modified;
        Item(File file, Kind kind, long bytes, long modified) {
            this.file = file; this.kind = kind; this.bytes = bytes; this.modified = modified;
        }
    }

    private LocalMediaStore() {}

    public static File directory(File baseDir) {
        return new File(baseDir, DIR_NAME);
    }

    /**
     * Any name not ending in .mp4, .3gp or .mkv (in any case) is reported as PHOTO, even a name
     * isMedia would reject.
     */
    public static Kind kindOf(File f) {
        return isVideoName(f.getName()) ? Kind.VIDEO : Kind.PHOTO;
    }

    static boolean isMedia(File f) {
        // Lowercasing with Locale.US keeps extension checks stable on devices whose default locale
        // lowercases letters differently.
        String n = f.getName().toLowerCase(Locale.US);
        return isVideoName(n) || n.endsWith(".jpg") || n.endsWith(".jpeg")
                || n.endsWith(".png") || n.endsWith(".webp");
    }

    private static boolean isVideoName(String name) {
        String n = name.toLowerCase(Locale.US);
        return n.endsWith(".mp4") || n.endsWith(".3gp") || n.endsWith(".mkv");
    }

    public static List<Item> list(File picturesDir, File moviesDir) {
        List<Item> out = new ArrayList<>();
        collect(out, directory(picturesDir));
        collect(out, directory(moviesDir));
        // Comparing b before a sorts descending, so items modified at 100 and 200 come out 200
        // then 100, with photos and videos interleaved by time.
        out.sort((a, b) -> Long.compare(b.modified, a.modified));
        return out;
    }

    private static void collect(List<Item> out, File dir) {
        // A missing folder gives no items rather than an error; listFiles may still return null on
        // an I/O error, which is checked next.
        if (dir == null || !dir.isDirectory()) return;
        File[] files = dir.listFiles(LocalMediaStore::isMedia);
        if (files == null) return;
        for (File f : files) {
            out.add(new Item(f, kindOf(f), f.length(), f.lastModified()));
        }
    }

    public static File newCaptureFile(File picturesDir, String prefix, String ext) {
        File d = directory(picturesDir);
        // noinspection ResultOfMethodCallIgnored
        d.mkdirs();
        return new File(d, prefix + "-" + System.currentTimeMillis() + "." + ext);
    }

    /**
     * Copies src into dest in 8 KiB chunks, replacing any existing content of dest;
     * try-with-resources closes both streams even when a read or write throws.
     */
    public static void persistCopy(File src, File dest) throws IOException {
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    public static long totalBytes(List<Item> items) {
        long t = 0;
        // Summing into a long keeps totals above 2 GiB from overflowing.
        for (Item i : items) t += i.bytes;
        return t;
    }

    public static String humanSize(long bytes) {
        // Each step divides by 1024: 1023 gives "1023 B", 1536 gives "1.5 KB", 5242880 gives "5.0
        // MB"; only the GB step shows two decimals.
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format(Locale.US, "%.1f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format(Locale.US, "%.1f MB", mb);
        return String.format(Locale.US, "%.2f GB", mb / 1024.0);
    }

    public static boolean deleteQuietly(File f) {
        // Returns false for null, a directory or a missing file without attempting a delete.
        return f != null && f.isFile() && f.delete();
    }
}
