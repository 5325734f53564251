package cell411.model;

import cell411.config.UtilApp;

import com.parse.model.ParseObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * App layer that answers model questions (cell members) for the model classes.
 */
public abstract class ModelApp extends UtilApp {
  public static ModelApp opt() {
    return (ModelApp) UtilApp.opt();
  }

  /** Ids of the users in the cell's "members" array (pointers or plain ids). */
  public Collection<String> getMemberIds(XPublicCell cell) {
    List<String> ids = new ArrayList<>();
    List<Object> members = cell.has("members") ? cell.getList("members") : null;
    if (members != null)
      for (Object m : members)
        ids.add(m instanceof ParseObject p ? p.getObjectId() : String.valueOf(m));
    return ids;
  }
}
