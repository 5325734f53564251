/*
 * Holds an observer list and a changed flag, both guarded by this object's monitor. A subclass
 * calls setChanged. Then notifyObservers clears the flag and calls update on each registered
 * observer, passing this object and the argument.
 */
package cell411.logic;

import java.util.ArrayList;
import java.util.List;

public class MyObservable {
  
  private boolean changed = false;
  
  private final List<MyObserver> obs;
  
  public MyObservable() {
    obs = new ArrayList<>();
  }
  
  public synchronized void addObserver(MyObserver o) {
    if (o == null)
      throw new NullPointerException();
    // Duplicate registrations are ignored, so each observer is called at most once per
    // notification.
    if (!obs.contains(o)) {
      obs.add(o);
    }
  }
  
  public synchronized void deleteObserver(MyObserver o) {
    obs.remove(o);
  }
  
  public void notifyObservers() {
    notifyObservers(null);
  }
  
  public void notifyObservers(Object arg) {
    
    MyObserver[] arrLocal;
    
    // The flag check, the flag reset and the observer snapshot happen under the lock, but the
    // update calls run after the lock is released. Observers added or removed during delivery
    // therefore only affect later notifications.
    synchronized (this) {
      if (!hasChanged())
        return;
      clearChanged();
      // With no observers the flag is still cleared, so that change is dropped rather than kept
      // for observers that register later.
      if(obs.isEmpty())
        return;
      arrLocal = obs.toArray(new MyObserver[0]);
    }
    
    for (MyObserver observer : arrLocal) {
      observer.update(this, arg);
    }
  }
  
  public synchronized boolean hasChanged() {
    return changed;
  }
  
  protected synchronized void clearChanged() {
    changed = false;
  }
  
  public synchronized void deleteObservers() {
    obs.clear();
  }
  
  protected synchronized void setChanged() {
    changed = true;
  }
  
  public synchronized int countObservers() {
    return obs.size();
  }
}
