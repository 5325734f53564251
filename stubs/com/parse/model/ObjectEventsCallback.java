// Stand-in for the Parse SDK's (modified) live-query callback interface.
package com.parse.model;

public interface ObjectEventsCallback<T extends ParseObject> {
  void onEvents(ObjectEvent<T> event);
}
