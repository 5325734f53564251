package cell411.utils.except;

/**
 * Carries an exception from another thread to the main thread; getCause() is that exception.
 */
public class BackgroundException extends RuntimeException {
  /** code is not kept: nothing reads it. */
  public BackgroundException(Throwable cause, int code, String threadName) {
    super("Exception in thread " + threadName, cause);
  }
}
