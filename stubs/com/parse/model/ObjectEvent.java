// Stand-in for the Parse SDK's (modified) live-query event: what happened to which object of a subscribed query.
package com.parse.model;

import com.parse.ParseQuery;

public class ObjectEvent<T extends ParseObject> {
  /** Parse's live-query events; ENTER/LEAVE: an update made the object start/stop matching. */
  public enum Type { CREATE, ENTER, UPDATE, LEAVE, DELETE }

  private final Type mType;
  private final ParseQuery<T> mQuery;
  private final T mObject;

  public ObjectEvent(Type type, ParseQuery<T> query, T object) {
    mType = type;
    mQuery = query;
    mObject = object;
  }

  public Type getType() {
    return mType;
  }

  public ParseQuery<T> getQuery() {
    return mQuery;
  }

  public T getObject() {
    return mObject;
  }

  /** A task that delivers this event to callback. */
  public Runnable dispatcher(ObjectEventsCallback<T> callback) {
    return () -> callback.onEvents(this);
  }

  @Override
  public String toString() {
    return mType + " " + mObject;
  }
}
