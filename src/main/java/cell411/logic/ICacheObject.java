/*
 * Declares a named cache that can load from a local cache file or from the network, save a JSON
 * payload, create a subscription and report progress into a TimeLog.
 */
package cell411.logic;

import cell411.json.JSONObject;
import cell411.utils.io.TimeLog;

import java.io.File;

public interface ICacheObject {
  boolean cacheExists();
  void clear();
  void createSubscription();
  File getBackupFile();
  File getCacheFile();
  String getName();
  void loadFromCache(TimeLog timeLog);
  void loadFromNet(TimeLog timeLog);
  void report(TimeLog timeLog);
  void saveToCache(final JSONObject payload);
  void setInitialLoadComplete();
}
