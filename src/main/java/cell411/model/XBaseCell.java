package cell411.model;

import com.parse.model.ParseObject;

/** Common part of public and private cells: name, owner, members. */
public abstract class XBaseCell extends XObject implements XEntity {
  public String getName() {
    return getString("name");
  }

  public void setName(String name) {
    put("name", name);
  }

  public XUser getOwner() {
    return getPointer("owner", XUser.class);
  }

  public abstract boolean isPublic();

  /** True when the current user owns this cell (compared by id). */
  public boolean ownedByCurrent() {
    XUser me = XUser.getCurrentUser();
    Object owner = has("owner") ? get("owner") : null;
    return me != null && owner instanceof ParseObject o && me.getObjectId() != null
      && me.getObjectId().equals(o.getObjectId());
  }

  @Override
  public String getEntityName() {
    return getName();
  }
}
