package cell411.utils.collect;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A value with observers. Observers are called on the setting thread as onChange(newValue,
 * oldValue); one whose done() is true afterwards is dropped.
 */
public class ObservableValueRW<T> {
  private final List<ValueObserver<? super T>> mObservers = new CopyOnWriteArrayList<>();
  private T mValue;

  public ObservableValueRW() {
  }

  public ObservableValueRW(Class<T> type, T initial) {
    mValue = initial;
  }

  public synchronized T get() {
    return mValue;
  }

  /** Returns true when the value changed (and observers were told). */
  public boolean set(T newValue) {
    T old;
    synchronized (this) {
      old = mValue;
      if (Objects.equals(old, newValue))
        return false;
      mValue = newValue;
    }
    for (ValueObserver<? super T> o : mObservers)
      tell(o, newValue, old);
    return true;
  }

  private void tell(ValueObserver<? super T> o, T newValue, T oldValue) {
    o.onChange(newValue, oldValue);
    if (o.done())
      mObservers.remove(o);
  }

  public void addObserver(ValueObserver<? super T> o) {
    mObservers.add(o);
  }

  /** With callNow, o is told the current value at once (as a change from null). */
  public void addObserver(boolean callNow, ValueObserver<T> o) {
    addObserver(o);
    if (callNow)
      tell(o, get(), null);
  }

  public void removeObserver(ValueObserver<? super T> o) {
    mObservers.remove(o);
  }
}
