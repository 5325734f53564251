package cell411.model.util;

import cell411.model.XBaseCell;
import cell411.utils.ViewType;

/** A row of the alert audience list: a named group ("global", "allCells", "allFriends") or one cell. */
public class XItem {
  private final String mName;
  private final String mText;
  private final XBaseCell mCell;
  private boolean mSelected;

  public XItem(String name, String text) {
    mName = name;
    mText = text;
    mCell = null;
  }

  public XItem(XBaseCell cell) {
    mName = null;
    mText = cell.getName();
    mCell = cell;
  }

  public boolean isSelected() {
    return mSelected;
  }

  public void setSelected(boolean selected) {
    mSelected = selected;
  }

  public ViewType getViewType() {
    if (mCell == null)
      return ViewType.vtString;
    return mCell.isPublic() ? ViewType.vtPublicCell : ViewType.vtPrivateCell;
  }

  public String getText() {
    return mText;
  }

  public XBaseCell getCell() {
    return mCell;
  }

  /** The group's name, or the cell's id: the preference key and the value sent as audience. */
  public String getObjectId() {
    return mCell == null ? mName : mCell.getObjectId();
  }
}
