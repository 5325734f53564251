// Stand-in for the Parse LiveQuery client's Subscription: the handlers of one subscribed query.
package com.parse.livequery;

import com.parse.ParseQuery;
import com.parse.model.ObjectEvent;
import com.parse.model.ObjectEventsCallback;
import com.parse.model.ParseObject;
import com.parse.server.ParseServerStandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Subscription<T extends ParseObject> {
  final ParseQuery<T> mQuery;
  final ParseServerStandIn mServer;
  Object mHandle;
  private final List<ObjectEventsCallback<T>> mEvents = new CopyOnWriteArrayList<>();
  private final List<ErrorCallback<T>> mErrors = new CopyOnWriteArrayList<>();
  final List<HandleUnsubscribeCallback<T>> mUnsubscribes = new CopyOnWriteArrayList<>();

  Subscription(ParseServerStandIn server, ParseQuery<T> query) {
    mServer = server;
    mQuery = query;
  }

  public Subscription<T> handleEvents(ObjectEventsCallback<T> callback) {
    mEvents.add(callback);
    return this;
  }

  public Subscription<T> handleError(ErrorCallback<T> callback) {
    mErrors.add(callback);
    return this;
  }

  /** The server has the subscription already: the callback is told at once (on the live-query thread). */
  public Subscription<T> handleSubscribe(HandleSubscribeCallback<T> callback) {
    mServer.post(() -> callback.onSubscribe(mQuery));
    return this;
  }

  public Subscription<T> handleUnsubscribe(HandleUnsubscribeCallback<T> callback) {
    mUnsubscribes.add(callback);
    return this;
  }

  /** On the live-query thread: the record becomes the local object, then each handler gets the event. */
  @SuppressWarnings("unchecked")
  void deliver(ObjectEvent.Type type, ParseServerStandIn.Rec r) {
    ObjectEvent<T> event = new ObjectEvent<>(type, mQuery, (T) ParseObject.fromServer(r));
    for (ObjectEventsCallback<T> callback : mEvents) {
      try {
        callback.onEvents(event);
      } catch (RuntimeException e) {
        for (ErrorCallback<T> error : mErrors)
          error.onError(mQuery, new LiveQueryException("Event handler failed", e));
      }
    }
  }
}
