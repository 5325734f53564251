package cell411.logic.rel;

import java.util.HashMap;
import java.util.Map;

/**
 * Names one relation of the graph, "fromClass:relation:toClass:toField:fromId", e.g.
 * "_User:connectedTo:ChatRoom:objectId:*" (* = the current user). Keys are interned.
 */
public final class Key implements Comparable<Key> {
  private static final Map<String, Key> smKeys = new HashMap<>();
  private final String mSpec;

  private Key(String spec) {
    if (spec == null || spec.split(":", -1).length != 5)
      throw new IllegalArgumentException("Bad relation key: " + spec);
    mSpec = spec;
  }

  public static Key create(String spec) {
    synchronized (smKeys) {
      return smKeys.computeIfAbsent(spec, Key::new);
    }
  }

  @Override
  public int compareTo(Key other) {
    return mSpec.compareTo(other.mSpec);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Key k && k.mSpec.equals(mSpec);
  }

  @Override
  public int hashCode() {
    return mSpec.hashCode();
  }

  /** The spec it was created from. */
  @Override
  public String toString() {
    return mSpec;
  }
}
