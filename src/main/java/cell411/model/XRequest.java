package cell411.model;

import com.parse.ParseClassName;

/** A friend request (no cell) or cell-join request: owner asks sentTo; status PENDING, APPROVED, REJECTED, CANCELLED. */
@ParseClassName("Request")
public class XRequest extends XObject {
  public XUser getOwner() {
    return getPointer("owner", XUser.class);
  }

  public XUser getSentTo() {
    return getPointer("sentTo", XUser.class);
  }

  /** The cell of a cell-join request, null for a friend request. */
  public XPublicCell getCell() {
    return getPointer("cell", XPublicCell.class);
  }
}
