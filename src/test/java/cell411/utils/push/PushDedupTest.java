/*
 * Exercises PushDedup's suppression window through shouldNotifyAt with explicit timestamps, so
 * expiry is checked without waiting. The first constructor argument acts as the time-to-live; the
 * second is the size past which expired entries are dropped.
 */
package cell411.utils.push;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PushDedupTest {
  @Test
  public void aKeyIsShownOncePerTtl() {
    PushDedup d = new PushDedup(1000, 10);
    assertTrue(d.shouldNotifyAt("obj:Alert:a", 0));
    // At 999 the sighting at 0 is still inside the 1000 window; a different key is tracked on its
    // own.
    assertFalse(d.shouldNotifyAt("obj:Alert:a", 999));
    assertTrue(d.shouldNotifyAt("obj:Alert:b", 999));
    assertTrue(d.shouldNotifyAt("obj:Alert:a", 1000)); // expires exactly at the TTL
    assertFalse(d.shouldNotifyAt("obj:Alert:a", 1500)); // the sighting at 1000 was recorded
    d.reset();
    assertTrue(d.shouldNotifyAt("obj:Alert:a", 1500));
  }

  @Test
  public void unkeyedAndZeroTtlAlwaysShow() {
    // A negative TTL behaves like zero, so a repeat at the same instant still shows.
    PushDedup d = new PushDedup(-5, 10);
    assertTrue(d.shouldNotifyAt("k", 0));
    assertTrue(d.shouldNotifyAt("k", 0));
    // Null and empty keys are never suppressed.
    assertTrue(new PushDedup().shouldNotify(null));
    assertTrue(new PushDedup().shouldNotify(""));
  }

  @Test
  public void aFullMapDropsOnlyExpiredEntries() {
    // With a limit of 1, adding b while a is live grows the map instead of evicting a. At 1005, a
    // (seen at 0) has expired and is dropped, while b (seen at 10) stays live until 1010.
    PushDedup d = new PushDedup(1000, 1);
    d.shouldNotifyAt("a", 0);
    d.shouldNotifyAt("b", 10); // a is live: kept, the map grows
    assertFalse(d.shouldNotifyAt("a", 20));
    assertTrue(d.shouldNotifyAt("c", 1005)); // a expired: evicted
    assertFalse(d.shouldNotifyAt("b", 1008));
  }
}
