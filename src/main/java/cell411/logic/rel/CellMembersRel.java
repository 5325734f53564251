/*
 * An observer whose update method does nothing when notified.
 */
package cell411.logic.rel;

import cell411.logic.MyObservable;
import cell411.logic.MyObserver;

public class CellMembersRel implements MyObserver {

  @Override
  public void update(MyObservable o, Object arg) {
  }
}
