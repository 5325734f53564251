package cell411.model;

import cell411.enums.EntityType;
import cell411.enums.ProblemType;

import com.parse.ParseClassName;
import com.parse.model.ParseGeoPoint;

import java.text.DateFormat;
import java.util.Date;

/** An alert: owner, problem type, headline, note, location and audience. */
@ParseClassName("Alert")
public class XAlert extends XObject implements XEntity {
  public XUser getOwner() {
    return getPointer("owner", XUser.class);
  }

  public String getHeadline() {
    return getString("headline");
  }

  public String getNote() {
    return getString("note");
  }

  public ParseGeoPoint getLocation() {
    return has("location") ? getParseGeoPoint("location") : null;
  }

  /** Null when the stored type is missing or unknown. */
  public ProblemType getProblemType() {
    return ProblemType.fromString(getString("problemType"));
  }

  /** The sender's name, or null when the owner is not known. */
  @Override
  public String getEntityName() {
    XUser owner = getOwner();
    try {
      return owner == null ? null : owner.getName();
    } catch (RuntimeException notLoaded) {
      return null;
    }
  }

  /** Creation time in the device's short date-time form, or null before it is saved. */
  public String getFormatCreatedAt() {
    Date created = getCreatedAt();
    return created == null ? null
      : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(created);
  }

  @Override
  public EntityType getType() {
    return EntityType.ALERT;
  }
}
