package cell411.utils;

import java.net.MalformedURLException;
import java.net.URL;

public final class UrlUtils {
  private UrlUtils() {
  }

  /** Throws IllegalArgumentException (unchecked) for a malformed or null address. */
  public static URL toURL(String s) {
    try {
      return new URL(s);
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException("Bad URL: " + s, e);
    }
  }

  public static String getFileName(URL url) {
    return url == null ? null : getFileName(url.getPath());
  }

  /** The last path segment, without query or fragment. */
  public static String getFileName(String path) {
    if (path == null)
      return null;
    int end = path.length();
    for (char c : new char[]{'?', '#'}) {
      int i = path.indexOf(c);
      if (i >= 0 && i < end)
        end = i;
    }
    path = path.substring(0, end);
    return path.substring(path.lastIndexOf('/') + 1);
  }
}
