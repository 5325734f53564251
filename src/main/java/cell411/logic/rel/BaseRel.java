package cell411.logic.rel;

import cell411.logic.MyObservable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** The ids related by one Key; observers hear of every change. */
public class BaseRel extends MyObservable {
  private final Key mKey;
  private final Set<String> mIds = new LinkedHashSet<>();

  protected BaseRel(Key key) {
    mKey = key;
  }

  public Key getKey() {
    return mKey;
  }

  /** A copy of the related ids. */
  public synchronized Collection<String> getRelatedIds() {
    return new ArrayList<>(mIds);
  }

  /** Replaces the ids; fires when the set changed. */
  public void setRelatedIds(Collection<String> ids) {
    Set<String> next = new LinkedHashSet<>(ids);
    synchronized (this) {
      if (next.equals(mIds))
        return;
      mIds.clear();
      mIds.addAll(next);
    }
    fire();
  }

  /** Drops one id; fires when it was there. */
  public void removeId(String id) {
    synchronized (this) {
      if (!mIds.remove(id))
        return;
    }
    fire();
  }

  /** Tells the observers that the relation changed. */
  public void fire() {
    setChanged();
    notifyObservers();
  }

  @Override
  public String toString() {
    return mKey + " " + getRelatedIds();
  }
}
