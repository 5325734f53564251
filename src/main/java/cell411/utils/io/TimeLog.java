package cell411.utils.io;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A SimplePrintStream whose every line starts with the time ("HH:mm:ss.SSS ").
 */
public class TimeLog extends SimplePrintStream {
  public TimeLog(OutputStream out) {
    super(out);
  }

  @Override public String startLine() {
    return new SimpleDateFormat("HH:mm:ss.SSS ", Locale.US).format(new Date());
  }
}
