package cell411.model;

import cell411.enums.EntityType;

import com.parse.ParseClassName;

/** A private cell: a named group of the owner's friends. */
@ParseClassName("PrivateCell")
public class XPrivateCell extends XBaseCell {
  @Override
  public boolean isPublic() {
    return false;
  }

  public int getCellType() {
    return getInt("cellType");
  }

  @Override
  public EntityType getType() {
    return EntityType.PRIVATE_CELL;
  }
}
