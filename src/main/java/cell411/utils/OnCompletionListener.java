package cell411.utils;

@FunctionalInterface
public interface OnCompletionListener {
  void done(boolean success);
}
