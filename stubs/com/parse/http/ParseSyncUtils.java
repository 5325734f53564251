// Stand-in for the modified Parse SDK's ParseSyncUtils: server class name -> registered ParseObject subclass.
package com.parse.http;

import com.parse.model.ParseObject;

public final class ParseSyncUtils {
  private ParseSyncUtils() {
  }

  /** Null when no subclass is registered for className. */
  public static Class<? extends ParseObject> getClassForTable(String className) {
    return ParseObject.getSubclass(className);
  }
}
