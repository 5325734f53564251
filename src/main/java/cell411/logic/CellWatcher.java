package cell411.logic;

import cell411.logic.rel.Key;
import cell411.model.XBaseCell;

/** The cells of one relation of the current user (private cells owned, public cells joined or owned). */
public class CellWatcher<T extends XBaseCell> extends Watcher<T> {
  public CellWatcher(RelationWatcher relationWatcher, String name, Class<T> type, Key key) {
    super(relationWatcher, name, type);
    mIds.addRels(relationWatcher.getRel(key));
  }
}
