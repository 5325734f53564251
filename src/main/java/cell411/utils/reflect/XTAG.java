package cell411.utils.reflect;

/**
 * A log tag: the simple name of the class that created it (found on the stack at construction).
 */
public final class XTAG {
  private final String mName;

  public XTAG() {
    mName = Reflect.simpleName(new Throwable().getStackTrace()[1].getClassName());
  }

  @Override public String toString() {
    return mName;
  }
}
