package cell411.imgstore;

/** How the loading of a cached image ended: SUCCESS or a failure type, with its cause. */
public class CachedStatus {
  private final FailType mType;
  private final Throwable mCause;

  public CachedStatus(FailType type, Throwable cause) {
    mType = type;
    mCause = cause;
  }

  public FailType getType() {
    return mType;
  }

  public Throwable getCause() {
    return mCause;
  }

  @Override
  public String toString() {
    return mCause == null ? mType.toString() : mType + ": " + mCause;
  }
}
