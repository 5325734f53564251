package cell411.utils.concurrent;

/**
 * A Caller that runs as a Runnable (result dropped).
 */
public class Task<X> extends Caller<X> implements Runnable {
  private Task(Class<X> resultType, Object target, String method) {
    super(resultType, target.getClass(), target, method);
  }

  public static <X> Task<X> forVirtual(Class<X> resultType, Object target, String method) {
    return new Task<>(resultType, target, method);
  }

  @Override public void run() {
    apply();
  }
}
