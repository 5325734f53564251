package cell411.logic;

import cell411.logic.rel.Rel;
import cell411.utils.concurrent.ThreadUtil;
import cell411.utils.reflect.Reflect;

import com.parse.ParseQuery;
import com.parse.livequery.ParseLiveQueryClient;
import com.parse.model.ObjectEvent;
import com.parse.model.ObjectEventsCallback;
import com.parse.model.ParseObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The objects (by id) behind the ids of some Rels: fetched by query when the Rels change, and
 * fetched again on every live-query event about them.
 */
public abstract class Watcher<T extends ParseObject> extends ObjectCache implements ObjectEventsCallback<T> {
  protected final RelationWatcher mRelationWatcher;
  protected final RelIds mIds;
  private final String mName;
  private final Class<T> mType;
  private Set<String> mSubscribedIds;
  private ParseQuery<T> mSubscribedQuery;
  private ParseLiveQueryClient mClient;
  private int mGeneration;
  private boolean mReset;

  protected Watcher(RelationWatcher relationWatcher, String name, Class<T> type) {
    mRelationWatcher = relationWatcher;
    mName = name;
    mType = type;
    mIds = new RelIds((o, arg) -> ThreadUtil.onExec(() -> refreshQuietly(false)));
  }

  /** The Rels whose ids a watcher follows. */
  public static class RelIds {
    private final List<Rel> mRels = new ArrayList<>();
    private final MyObserver mObserver;

    RelIds(MyObserver observer) {
      mObserver = observer;
    }

    public synchronized void addRels(Rel... rels) {
      for (Rel rel : rels) {
        mRels.add(rel);
        rel.addObserver(mObserver);
      }
    }

    synchronized void detach() {
      for (Rel rel : mRels)
        rel.deleteObserver(mObserver);
      mRels.clear();
    }

    synchronized Set<String> ids() {
      Set<String> ids = new LinkedHashSet<>();
      for (Rel rel : mRels)
        ids.addAll(rel.getRelatedIds());
      return ids;
    }
  }

  public String getName() {
    return mName;
  }

  /** The query for the given ids that are not loaded yet. */
  public synchronized ParseQuery<T> createQuery(Set<String> dirty) {
    return ParseQuery.getQuery(mType).whereContainedIn("objectId", dirty);
  }

  /** The query for every followed id (also the live-query subscription). */
  public ParseQuery<T> directQuery() {
    Set<String> ids = getIds(false);
    ParseQuery<T> query = ParseQuery.getQuery(mType);
    return ids.isEmpty() ? query.whereEqualTo("objectId", "none") : query.whereContainedIn("objectId", ids);
  }

  /** A fresh mutable set: every followed id, or (dirty) those not loaded yet. */
  protected synchronized Set<String> getIds(boolean dirty) {
    Set<String> ids = mIds.ids();
    if (dirty)
      ids.removeAll(keySet());
    return ids;
  }

  /** Something about the watched objects changed on the server: load them all again. */
  @Override
  public void onEvents(ObjectEvent<T> event) {
    refreshQuietly(true);
  }

  /** The loaded objects. */
  public synchronized List<T> getValues() {
    List<T> values = new ArrayList<>();
    for (ParseObject o : values())
      if (mType.isInstance(o))
        values.add(mType.cast(o));
    return values;
  }

  /**
   * Blocking: loads the followed objects (all, or only the new ids), drops those no longer
   * followed and subscribes again when the followed ids changed.
   */
  public synchronized void refresh(boolean all) {
    if (mReset)
      return;
    Set<String> ids = getIds(false);
    Set<String> wanted = all ? ids : getIds(true);
    List<T> found = wanted.isEmpty() ? List.of() : (all ? directQuery() : createQuery(wanted)).find();
    if (all)
      super.clear();
    for (T object : found)
      put(object.getObjectId(), object);
    keySet().retainAll(ids);
    if (ids.equals(mSubscribedIds))
      return;
    unsubscribe();
    LiveQueryService service = LiveQueryService.req();
    mSubscribedIds = ids;
    mSubscribedQuery = directQuery();
    mClient = service.getClient();
    int generation = ++mGeneration;
    new ParseObjectSubscription<>(service, mSubscribedQuery, event -> {
      if (generation == currentGeneration())
        onEvents(event);
    });
  }

  private synchronized void unsubscribe() {
    if (mSubscribedQuery != null)
      mClient.unsubscribe(mSubscribedQuery);
    mSubscribedQuery = null;
    mSubscribedIds = null;
  }

  private synchronized int currentGeneration() {
    return mGeneration;
  }

  private void refreshQuietly(boolean all) {
    try {
      refresh(all);
    } catch (RuntimeException e) {
      Reflect.announce(mName + " not refreshed: " + e);
    }
  }

  /** For good: forgets the objects, stops following the Rels, ignores live events. */
  public synchronized void reset() {
    mReset = true;
    mIds.detach();
    unsubscribe();
    super.clear();
    mGeneration++;
  }
}
