/*
 * Saves a bitmap as a temporary JPEG file and later reads that path back as Base64 text, decodes
 * it as a preview bitmap, or deletes the file. write returns the path that the other three methods
 * take. Each of them returns or does nothing on a null path.
 */
package cell411.ui.alert;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cell411.utils.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

final class AlertPhotoDraft {
    private AlertPhotoDraft() {
    }

    static String write(File directory, Bitmap source) throws Exception {
        byte[] bytes = ImageUtils.jpegBytes(ImageUtils.limitEdge(source, 1280), 80);
        // Null, empty or oversized output is rejected; the cap is 2 × 1024 × 1024 = 2,097,152
        // bytes, the same limit imageData checks when reading the file back.
        if (bytes == null || bytes.length == 0 || bytes.length > 2 * 1024 * 1024) {
            throw new IllegalStateException("Could not prepare that photo.");
        }
        File file = File.createTempFile("alert-photo-", ".jpg", directory);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file.getAbsolutePath();
    }

    static String imageData(String path) throws Exception {
        if (path == null) return null;
        File file = new File(path);
        if (!file.isFile() || file.length() == 0 || file.length() > 2 * 1024 * 1024) {
            throw new IllegalStateException("The selected photo is unavailable. Select it again.");
        }
        return Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP);
    }

    static Bitmap preview(String path) {
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    static void remove(String path) {
        if (path != null) new File(path).delete();
    }
}
