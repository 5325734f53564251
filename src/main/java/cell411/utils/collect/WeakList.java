package cell411.utils.collect;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Weakly held elements; collected ones drop out. */
public class WeakList<T> implements Iterable<T> {
  private final List<WeakReference<T>> mRefs = new ArrayList<>();

  public synchronized void add(T t) {
    mRefs.add(new WeakReference<>(t));
  }

  /** A snapshot of the live elements. */
  @Override public synchronized Iterator<T> iterator() {
    List<T> live = new ArrayList<>();
    mRefs.removeIf(r -> r.get() == null);
    for (WeakReference<T> r : mRefs) {
      T t = r.get();
      if (t != null)
        live.add(t);
    }
    return live.iterator();
  }
}
