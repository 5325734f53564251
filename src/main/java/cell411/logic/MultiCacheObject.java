/*
 * Presents the relationship graph and its watchers as one ICacheObject. File, load and save calls
 * go only to the RelationWatcher, while clear, createSubscription and report also reach each
 * watcher. LiveQueryService.load calls cacheExists, loadFromCache, loadFromNet, createSubscription
 * and setInitialLoadComplete, in that order.
 */
package cell411.logic;

import cell411.json.JSONObject;
import cell411.utils.io.TimeLog;

import java.io.File;
import java.util.List;

/** The live-query caches as one: the relationship graph (with its file) and the watchers on it. */
public class MultiCacheObject implements ICacheObject {
  private final RelationWatcher mRelations;
  private final List<Watcher<?>> mWatchers;

  public MultiCacheObject(RelationWatcher relations, List<Watcher<?>> watchers) {
    mRelations = relations;
    mWatchers = watchers;
  }

  @Override
  public boolean cacheExists() {
    return mRelations.cacheExists();
  }

  @Override
  public void clear() {
    // Each watcher's reset is permanent, so after clear this object stays empty and later
    // refreshes return at once.
    mRelations.clear();
    for (Watcher<?> watcher : mWatchers)
      watcher.reset();
  }

  /** Blocking: subscribes the graph (once) and loads and subscribes every watcher afresh. */
  @Override
  public void createSubscription() {
    mRelations.createSubscription();
    // refresh(true) queries every followed id and subscribes. A failing query throws out of this
    // loop, and the watchers after it stay unloaded.
    for (Watcher<?> watcher : mWatchers)
      watcher.refresh(true);
  }

  @Override
  public File getBackupFile() {
    return mRelations.getBackupFile();
  }

  @Override
  public File getCacheFile() {
    return mRelations.getCacheFile();
  }

  @Override
  public String getName() {
    return "live-query caches";
  }

  @Override
  public void loadFromCache(TimeLog timeLog) {
    mRelations.loadFromCache(timeLog);
  }

  @Override
  public void loadFromNet(TimeLog timeLog) {
    mRelations.loadFromNet(timeLog);
  }

  @Override
  public void report(TimeLog timeLog) {
    mRelations.report(timeLog);
    for (Watcher<?> watcher : mWatchers)
      timeLog.println(watcher.getName() + ": " + watcher.size() + " loaded");
  }

  @Override
  public void saveToCache(JSONObject payload) {
    mRelations.saveToCache(payload);
  }

  @Override
  public void setInitialLoadComplete() {
    mRelations.setInitialLoadComplete();
  }
}
