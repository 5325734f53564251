package cell411.logic;

import cell411.logic.rel.Key;
import cell411.logic.rel.Rel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

/** The one Rel of each Key, made on first use. */
public class RelMap {
  private final TreeMap<Key, Rel> mRels = new TreeMap<>();

  public synchronized Rel getRel(Key key) {
    return mRels.computeIfAbsent(key, Rel::createInRelMap);
  }

  public synchronized Collection<Rel> getRels() {
    return new ArrayList<>(mRels.values());
  }
}
