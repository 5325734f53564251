package cell411.logic.rel;

import cell411.logic.MyObservable;
import cell411.logic.MyObserver;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The union of several relations; fires whenever one of them does. */
public class AggRel extends MyObservable implements MyObserver {
  private final String mName;
  private final List<BaseRel> mParts;

  public AggRel(String name, BaseRel... parts) {
    mName = name;
    mParts = List.of(parts);
    for (BaseRel part : parts)
      part.addObserver(this);
  }

  public String getName() {
    return mName;
  }

  /** The ids of all parts, each once, over a snapshot. */
  public Iterator<String> idIterator() {
    Set<String> ids = new LinkedHashSet<>();
    for (BaseRel part : mParts)
      ids.addAll(part.getRelatedIds());
    return ids.iterator();
  }

  @Override
  public void update(MyObservable o, Object arg) {
    setChanged();
    notifyObservers(arg);
  }
}
