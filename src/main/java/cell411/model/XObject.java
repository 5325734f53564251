package cell411.model;

import com.parse.model.ParseObject;

/** Base of the app's ParseObject subclasses (except XUser, which extends ParseUser). */
public class XObject extends ParseObject {
  /** The app, which answers model questions such as a public cell's member ids. */
  protected final transient ModelApp mApp = ModelApp.opt();

  /** The object behind a pointer field, as T (null when absent or of another type). */
  protected <T extends ParseObject> T getPointer(String key, Class<T> type) {
    Object o = has(key) ? get(key) : null;
    return type.isInstance(o) ? type.cast(o) : null;
  }
}
