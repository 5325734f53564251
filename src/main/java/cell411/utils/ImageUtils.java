package cell411.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public final class ImageUtils {
  private ImageUtils() {
  }

  public static byte[] jpegBytes(Bitmap bitmap, int quality) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out))
      return null;
    return out.toByteArray();
  }

  /** Scales down so that the longer edge is at most maxEdgePx; smaller bitmaps are returned as is. */
  public static Bitmap limitEdge(Bitmap bitmap, int maxEdgePx) {
    int w = bitmap.getWidth(), h = bitmap.getHeight();
    int edge = Math.max(w, h);
    if (edge <= maxEdgePx)
      return bitmap;
    double scale = (double) maxEdgePx / edge;
    return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) Math.round(w * scale)),
          Math.max(1, (int) Math.round(h * scale)), true);
  }
}
