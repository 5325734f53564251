/*
 * Keeps the current user's relationship graph: each Key maps to a shared Rel of object ids, filled
 * from the server's "relationships" cloud function or from a JSON cache file keyed by each Key's
 * text. Watchers observing those Rels follow their changes. Live queries on requests, alerts,
 * cells, chat rooms and the user trigger a coalesced reload through RelationshipRefresh. clear is
 * final: the cleared flag and a generation counter make later loads, saves, subscriptions and
 * stale events be ignored.
 */
package cell411.logic;

import cell411.json.JSONArray;
import cell411.json.JSONObject;
import cell411.logic.rel.AggRel;
import cell411.logic.rel.Key;
import cell411.logic.rel.Rel;
import cell411.model.XAlert;
import cell411.model.XChatRoom;
import cell411.model.XPrivateCell;
import cell411.model.XPublicCell;
import cell411.model.XRequest;
import cell411.model.XUser;
import cell411.services.RelationshipRefresh;
import cell411.utils.concurrent.ThreadUtil;
import cell411.utils.io.TimeLog;
import cell411.utils.reflect.Reflect;

import com.parse.ParseCloud;
import com.parse.ParseQuery;
import com.parse.livequery.ParseLiveQueryClient;
import com.parse.model.ParseObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The current user's relationship graph: one Rel of related object ids per Key, loaded from the
 * server's "relationships" function, kept in a cache file, reloaded when live events touch it.
 */
public class RelationWatcher extends BaseWatcher implements ICacheObject {
  /**
   * apply parses every payload key with Key.create, so server and cache keys reach these Rels only
   * when Key.create makes keys equal to these specs.
   */
  public static final Key FRIENDS = Key.create("_User:friends:_User:objectId:*");
  public static final Key CHAT_ROOMS = Key.create("_User:connectedTo:ChatRoom:objectId:*");
  public static final Key PUBLIC_CELLS = Key.create("_User:memberOf:PublicCell:objectId:*");
  public static final Key PRIVATE_CELLS = Key.create("_User:ownerOf:PrivateCell:objectId:*");
  public static final Key ALERTS = Key.create("_User:audienceOf:Alert:objectId:*");
  public static final Key REQUESTS_TO_ME = Key.create("_User:sentTo:Request:objectId:*");
  public static final Key MY_REQUESTS = Key.create("_User:owner:Request:objectId:*");

  private final File mCacheFile;
  /**
   * Every key ever passed to getRel. saveToCache, removeId, report and clear therefore cover
   * relations first met in a payload as well as the seven fixed ones.
   */
  private final TreeSet<Key> mKeys = new TreeSet<>();
  private final Map<String, AggRel> mAggRels = new HashMap<>();
  /**
   * Set while a reload is queued, so a burst of live events schedules just one
   * RelationshipRefresh.
   */
  private final AtomicBoolean mReloadPending = new AtomicBoolean();
  /**
   * Bumped by clear; subscription callbacks capture the value at subscribe time and drop events
   * once it differs.
   */
  private int mGeneration;
  private boolean mSubscribed;
  private boolean mLoaded;
  private boolean mCleared;
  private final List<ParseQuery<?>> mQueries = new ArrayList<>();
  private ParseLiveQueryClient mClient;

  public RelationWatcher(File cacheFile) {
    mCacheFile = cacheFile;
    // Registers the fixed keys up front, so apply empties them when a payload omits them and
    // saveToCache writes them even when empty.
    for (Key key : List.of(FRIENDS, CHAT_ROOMS, PUBLIC_CELLS, PRIVATE_CELLS, ALERTS, REQUESTS_TO_ME, MY_REQUESTS))
      getRel(key);
    mAggRels.put("Entity", new AggRel("Entity", getRel(FRIENDS), getRel(PUBLIC_CELLS),
      getRel(PRIVATE_CELLS), getRel(ALERTS)));
  }

  public Rel getRel(Key key) {
    synchronized (mKeys) {
      mKeys.add(key);
    }
    return Rel.getMap().getRel(key);
  }

  /** A union of relations by name ("Entity": friends, cells and alerts), or null. */
  public AggRel getAggRel(String name) {
    return mAggRels.get(name);
  }

  /** The alerts the current user sent or is in the audience of. */
  public Rel getAudienceAlerts() {
    return getRel(ALERTS);
  }

  /** Removes an id from every relation (e.g. a request that was just answered). */
  public void removeId(String id) {
    for (Key key : keys())
      getRel(key).removeId(id);
  }

  private List<Key> keys() {
    synchronized (mKeys) {
      return new ArrayList<>(mKeys);
    }
  }

  /** Blocking: asks the server for the graph and applies it. Throws when the server fails. */
  @Override
  public void loadFromNet(TimeLog timeLog) {
    // The cloud result maps each spec to a list of ids. An entry whose value is not a collection
    // becomes an empty array, and each id is turned into text with String.valueOf.
    Map<String, ?> result = ParseCloud.run("relationships", new HashMap<String, Object>());
    JSONObject payload = new JSONObject();
    for (Map.Entry<String, ?> entry : result.entrySet()) {
      JSONArray ids = new JSONArray();
      if (entry.getValue() instanceof Collection<?> list)
        for (Object id : list)
          ids.put(String.valueOf(id));
      payload.put(entry.getKey(), ids);
    }
    apply(payload);
    timeLog.println("relations loaded from net: " + result.size() + " keys");
  }

  @Override
  public void loadFromCache(TimeLog timeLog) {
    try {
      // Any read or parse failure, a missing file included, is only logged, so LiveQueryService
      // can still fall back to the network.
      apply(new JSONObject(new String(Files.readAllBytes(mCacheFile.toPath()), StandardCharsets.UTF_8)));
      timeLog.println("relations loaded from " + mCacheFile);
    } catch (IOException | RuntimeException e) {
      timeLog.println("relations cache unreadable: " + e);
    }
  }

  /** Every relation the payload names gets its ids; the known ones it leaves out become empty. */
  private void apply(JSONObject payload) {
    if (isCleared())
      return;
    // Starts from every known key and strikes each one the payload names. For example, with the
    // seven fixed keys and a payload holding only FRIENDS and ALERTS, the other five are set to
    // empty lists.
    List<Key> absent = keys();
    for (Iterator<String> it = payload.keys(); it.hasNext(); ) {
      String spec = it.next();
      Key key = Key.create(spec);
      absent.remove(key);
      List<String> ids = new ArrayList<>();
      JSONArray array = payload.optJSONArray(spec);
      for (int i = 0; array != null && i < array.length(); i++)
        ids.add(array.optString(i));
      getRel(key).setRelatedIds(ids);
    }
    for (Key key : absent)
      getRel(key).setRelatedIds(List.of());
  }

  /** Writes the current graph to the cache file. */
  public void saveToCache() {
    JSONObject payload = new JSONObject();
    for (Key key : keys()) {
      JSONArray ids = new JSONArray();
      for (String id : getRel(key).getRelatedIds())
        ids.put(id);
      payload.put(key.toString(), ids);
    }
    saveToCache(payload);
  }

  /** Written to the backup file first, then moved over the cache file. */
  @Override
  public synchronized void saveToCache(JSONObject payload) {
    // After clear no file is written, so a save that runs after clear does not bring the deleted
    // cache back.
    if (mCleared)
      return;
    try {
      File parent = mCacheFile.getParentFile();
      if (parent != null)
        parent.mkdirs();
      // If this write fails, the move is skipped and the previous cache file is left as it was.
      Files.write(getBackupFile().toPath(), payload.toString().getBytes(StandardCharsets.UTF_8));
      Files.move(getBackupFile().toPath(), mCacheFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      // Write failures are announced, not thrown, so a load that reached the server still succeeds
      // without a cache.
      Reflect.announce("relations not cached: " + e);
    }
  }

  @Override
  public boolean cacheExists() {
    return mCacheFile.isFile();
  }

  /** For good: deletes the cache file, empties the relations, ignores live events and later loads. */
  @Override
  public void clear() {
    synchronized (this) {
      mCleared = true;
      // Bumping the generation makes subscription callbacks that are still delivering events drop
      // them.
      mGeneration++;
      mLoaded = false;
      for (ParseQuery<?> query : mQueries)
        mClient.unsubscribe(query);
      mQueries.clear();
      mCacheFile.delete();
      getBackupFile().delete();
    }
    // Emptied outside the lock, after mCleared is set, so any later apply returns early instead of
    // refilling them.
    for (Key key : keys())
      getRel(key).setRelatedIds(List.of());
  }

  private synchronized boolean isCleared() {
    return mCleared;
  }
  /**
   * Once per graph: live queries on the classes whose changes alter the current user's graph;
   * any event reloads it (RelationshipRefresh), a burst of events once.
   */
  @Override
  public void createSubscription() {
    int generation;
    synchronized (this) {
      // mSubscribed is never reset, so the queries are made once per RelationWatcher, and a
      // cleared watcher never subscribes.
      if (mSubscribed || mCleared)
        return;
      mSubscribed = true;
      generation = mGeneration;
    }
    XUser me = XUser.reqCurrentUser();
    watch(generation, XRequest.class, "sentTo", me);
    watch(generation, XRequest.class, "owner", me);
    watch(generation, XAlert.class, "audience", me);
    watch(generation, XAlert.class, "owner", me);
    watch(generation, XPublicCell.class, "members", me);
    watch(generation, XPublicCell.class, "owner", me);
    watch(generation, XPrivateCell.class, "owner", me);
    watch(generation, XChatRoom.class, "participantIds", me.getObjectId());
    watch(generation, XUser.class, "objectId", me.getObjectId());
  }

  private <T extends ParseObject> void watch(int generation, Class<T> type, String key, Object value) {
    ParseQuery<T> query = ParseQuery.getQuery(type).whereEqualTo(key, value);
    // LiveQueryService.req() must already hold the instance; LiveQueryService.start sets it before
    // calling load, which reaches createSubscription.
    LiveQueryService service = LiveQueryService.req();
    synchronized (this) {
      mClient = service.getClient();
      mQueries.add(query);
    }
    new ParseObjectSubscription<>(service, query, event -> {
      synchronized (this) {
        if (generation != mGeneration)
          return;
      }
      // Only the event that flips the flag from false to true queues work. The flag is cleared as
      // the task starts, so events arriving during the reload queue one more.
      if (mReloadPending.compareAndSet(false, true))
        ThreadUtil.onExec(() -> {
          mReloadPending.set(false);
          try {
            RelationshipRefresh.refreshNow();
          } catch (RuntimeException e) {
            Reflect.announce("relations not reloaded: " + e);
          }
        });
    });
  }

  @Override
  public File getBackupFile() {
    return new File(mCacheFile.getPath() + ".bak");
  }

  @Override
  public File getCacheFile() {
    return mCacheFile;
  }

  @Override
  public String getName() {
    return "relations";
  }

  @Override
  public void report(TimeLog timeLog) {
    for (Key key : keys())
      timeLog.println(key + ": " + getRel(key).getRelatedIds().size());
  }

  @Override
  public synchronized void setInitialLoadComplete() {
    // A clear that came first keeps isLoaded false, so LiveQueryService.isReady stays false for a
    // cleared graph.
    if (!mCleared)
      mLoaded = true;
  }

  public synchronized boolean isLoaded() {
    return mLoaded;
  }
}
