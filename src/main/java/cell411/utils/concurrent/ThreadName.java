package cell411.utils.concurrent;

/**
 * Renames the current thread for a try-with-resources block and restores the old name on close.
 */
public class ThreadName implements AutoCloseable {
  private final Thread mThread = Thread.currentThread();
  private final String mOldName = mThread.getName();

  /** Names the thread after the calling method ("Class.method"). */
  public ThreadName() {
    StackTraceElement caller = new Throwable().getStackTrace()[1];
    String cls = caller.getClassName();
    mThread.setName(cls.substring(cls.lastIndexOf('.') + 1) + "." + caller.getMethodName());
  }

  public ThreadName(String name) {
    mThread.setName(name);
  }

  @Override public void close() {
    mThread.setName(mOldName);
  }
}
