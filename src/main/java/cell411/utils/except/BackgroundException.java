package cell411.utils.except;

/**
 * Carries an exception from another thread to the main thread; getCause() is that exception.
 */
public class BackgroundException extends RuntimeException {
  private final int mCode;
  private final String mThreadName;

  public BackgroundException(Throwable cause, int code, String threadName) {
    super("Exception in thread " + threadName, cause);
    mCode = code;
    mThreadName = threadName;
  }

  public int getCode() {
    return mCode;
  }

  public String getThreadName() {
    return mThreadName;
  }
}
