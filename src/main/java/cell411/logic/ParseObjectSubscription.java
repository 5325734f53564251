/*
 * Subscribes a Parse query through the live query service's client and points all four
 * subscription callbacks at this object. Object events are handed to the caller's callback through
 * the event's dispatcher, which is scheduled with ThreadUtil.onExec. Subscribe, unsubscribe and
 * error notifications only announce the query's class name through Reflect.announce.
 */
package cell411.logic;

import cell411.utils.concurrent.ThreadUtil;
import cell411.utils.reflect.Reflect;

import com.parse.ParseQuery;
import com.parse.livequery.ErrorCallback;
import com.parse.livequery.HandleSubscribeCallback;
import com.parse.livequery.HandleUnsubscribeCallback;
import com.parse.livequery.LiveQueryException;
import com.parse.livequery.ParseLiveQueryClient;
import com.parse.livequery.Subscription;
import com.parse.model.ObjectEvent;
import com.parse.model.ObjectEventsCallback;
import com.parse.model.ParseObject;

public class ParseObjectSubscription<T extends ParseObject>  implements HandleUnsubscribeCallback<T>, ObjectEventsCallback<T>, ErrorCallback<T>, HandleSubscribeCallback<T> {

  final ParseQuery<T> mQuery;
  final ObjectEventsCallback<T> mCallback;
  private final MultiCacheObject mCache;

  public ParseObjectSubscription(LiveQueryService liveQueryService, ParseQuery<T> query, ObjectEventsCallback<T> callback) {
    mCache=liveQueryService.getCache(false);
    mQuery=query;
    mCallback=callback;
    ParseLiveQueryClient client = liveQueryService.getClient();
    // The event, error, subscribe and unsubscribe handlers are attached right after subscribe, and
    // each of them is this object.
    Subscription<T> subscription = client.subscribe(query);
    subscription.handleEvents(this);
    subscription.handleError(this);
    subscription.handleSubscribe(this);
    subscription.handleUnsubscribe(this);
  }

  @Override
  public void onEvents(ObjectEvent<T> data) {
    ThreadUtil.onExec(data.dispatcher(mCallback));
  }

  @Override
  public void onUnsubscribe(ParseQuery<T> query) {
    Reflect.announce(query.getClassName());
  }

  @Override
  public void onError(ParseQuery<T> query, LiveQueryException exception) {
    // The exception is not passed on; only the query's class name is announced.
    Reflect.announce(query.getClassName());
  }

  @Override
  public void onSubscribe(ParseQuery<T> query) {
    Reflect.announce(query.getClassName());
  }
}
