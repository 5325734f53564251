/*
 * Opens file output streams, turning the checked exception from opening into UncheckedIOException
 * so callers need no throws clause.
 */
package cell411.utils.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public final class IOUtil {
  private IOUtil() {
  }

  public static OutputStream newOutputStream(String fileName) {
    // A relative name is resolved against the process's working directory.
    return newOutputStream(new File(fileName));
  }

  /** Opens (truncating) file; failures are thrown as UncheckedIOException. */
  public static OutputStream newOutputStream(File file) {
    try {
      return new FileOutputStream(file);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
