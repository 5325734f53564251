/*
 * Checks two output helpers. XLog should suppress messages below its set level, as seen through
 * Robolectric's captured log. SimplePrintStream should write a multi-byte character whole to its
 * file and refuse writes once closed.
 */
package cell411.utils.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import cell411.utils.reflect.XTAG;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The log's minimum level, and a print stream's characters and close. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OutputTest {
  @Test
  public void theLogDropsMessagesBelowItsLevel() {
    XTAG tag = new XTAG();
    // Raising the level to ERROR's ordinal should hide the debug call. The finally block puts the
    // static level back to 0 so later tests are not silenced.
    XLog.setLogLevel(XLog.Level.ERROR.ordinal());
    try {
      XLog.d(tag, "quiet");
      XLog.e(tag, "loud");
    } finally {
      XLog.setLogLevel(0);
    }
    // ShadowLog keeps entries per tag string, so only the error message should be listed.
    assertEquals(List.of("loud"), ShadowLog.getLogsForTag(tag.toString()).stream().map(l -> l.msg).toList());
  }

  @Test
  public void aFileStreamWritesWholeCharactersAndClosesTheFile() throws Exception {
    File file = File.createTempFile("print", ".txt");
    SimplePrintStream stream = new SimplePrintStream(file);
    // 'ł' takes two bytes in UTF-8, and Files.readString decodes UTF-8, so an exact match shows
    // the character was not split.
    stream.append('ł').append('\n');
    stream.close();
    assertEquals("ł\n", Files.readString(file.toPath()));
    // After close, a further write is expected to surface as a RuntimeException.
    assertThrows(RuntimeException.class, () -> stream.pl("more"));
  }
}
