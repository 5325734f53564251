// Stand-in for the Parse LiveQuery client: subscriptions on the in-process server stand-in, fed by every save/delete.
package com.parse.livequery;

import com.parse.ParseQuery;
import com.parse.model.ParseObject;
import com.parse.server.ParseServerStandIn;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ParseLiveQueryClient {
  private static final Map<ParseServerStandIn, ParseLiveQueryClient> CLIENTS = new ConcurrentHashMap<>();
  private final ParseServerStandIn mServer;
  private final List<Subscription<?>> mSubscriptions = new CopyOnWriteArrayList<>();

  private ParseLiveQueryClient(ParseServerStandIn server) {
    mServer = server;
  }

  /** The client of the server Parse was initialised with. */
  public static ParseLiveQueryClient getClient() {
    return CLIENTS.computeIfAbsent(ParseServerStandIn.current(), ParseLiveQueryClient::new);
  }

  public <T extends ParseObject> Subscription<T> subscribe(ParseQuery<T> query) {
    Subscription<T> s = new Subscription<>(mServer, query);
    s.mHandle = mServer.subscribe(query.getClassName(), query::matches, s::deliver);
    mSubscriptions.add(s);
    return s;
  }

  /** Ends the subscriptions made with query; their unsubscribe handlers are told. */
  public <T extends ParseObject> void unsubscribe(ParseQuery<T> query) {
    for (Subscription<?> s : mSubscriptions) {
      if (s.mQuery != query)
        continue;
      mSubscriptions.remove(s);
      mServer.unsubscribe(s.mHandle);
      @SuppressWarnings("unchecked")
      Subscription<T> t = (Subscription<T>) s;
      for (HandleUnsubscribeCallback<T> callback : t.mUnsubscribes)
        mServer.post(() -> callback.onUnsubscribe(query));
    }
  }
}
