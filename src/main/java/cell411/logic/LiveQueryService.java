package cell411.logic;

import cell411.config.UtilApp;
import cell411.model.XPrivateCell;
import cell411.model.XPublicCell;
import cell411.model.XUser;
import cell411.utils.Util;
import cell411.utils.concurrent.ThreadUtil;
import cell411.utils.io.TimeLog;

import com.parse.livequery.ParseLiveQueryClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.Future;

/**
 * The current user's live data: the relationship graph (RelationWatcher), the cell and chat-room
 * watchers on it, and the live-query client that keeps them current. Ready once the graph and
 * the watched objects are loaded.
 */
public class LiveQueryService {
  private static LiveQueryService smInstance;

  private final ParseLiveQueryClient mClient = ParseLiveQueryClient.getClient();
  private final RelationWatcher mRelationWatcher;
  private final CellWatcher<XPrivateCell> mPrivateCellWatcher;
  private final CellWatcher<XPublicCell> mPublicCellWatcher;
  private final ChatRoomWatcher mChatRoomWatcher;
  private final MultiCacheObject mCache;
  private volatile boolean mCleared;

  private LiveQueryService(XUser user) {
    File dir = new File(UtilApp.req().getCacheDir(), "relations");
    mRelationWatcher = new RelationWatcher(new File(dir, user.getObjectId() + ".json"));
    mPrivateCellWatcher = new CellWatcher<>(mRelationWatcher, "PrivateCells", XPrivateCell.class,
      RelationWatcher.PRIVATE_CELLS);
    mPublicCellWatcher = new CellWatcher<>(mRelationWatcher, "PublicCells", XPublicCell.class,
      RelationWatcher.PUBLIC_CELLS);
    mChatRoomWatcher = new ChatRoomWatcher(mRelationWatcher);
    mCache = new MultiCacheObject(mRelationWatcher,
      List.of(mPrivateCellWatcher, mPublicCellWatcher, mChatRoomWatcher));
  }

  /** Off the main thread: creates the service of the signed-in user (once) and loads it. */
  public static Future<LiveQueryService> start() {
    return ThreadUtil.submit(() -> {
      LiveQueryService service;
      synchronized (LiveQueryService.class) {
        if (smInstance != null)
          return smInstance;
        service = smInstance = new LiveQueryService(XUser.reqCurrentUser());
      }
      try {
        service.load();
      } catch (RuntimeException e) {
        service.clear();
        throw e;
      }
      return service;
    });
  }

  /** The cached graph first (if any), then the server's; without either it fails. */
  private void load() {
    TimeLog log = new TimeLog(new ByteArrayOutputStream());
    boolean cached = mCache.cacheExists();
    if (cached)
      mCache.loadFromCache(log);
    try {
      mCache.loadFromNet(log);
      mRelationWatcher.saveToCache();
    } catch (RuntimeException e) {
      if (!cached)
        throw e;
    }
    mCache.createSubscription();
    mCache.setInitialLoadComplete();
  }

  public static synchronized LiveQueryService opt() {
    return smInstance;
  }

  public static LiveQueryService req() {
    return Util.req(opt());
  }

  /** Loaded and not cleared (the graph's own state). */
  public boolean isReady() {
    return mRelationWatcher.isLoaded();
  }

  /** Drops the service and its cache (file included); the next start() loads afresh. */
  public void clear() {
    synchronized (LiveQueryService.class) {
      if (smInstance == this)
        smInstance = null;
    }
    mCleared = true;
    mCache.clear();
  }

  /** The caches; required: fail (IllegalStateException) when this service was cleared. */
  public MultiCacheObject getCache(boolean required) {
    if (required && mCleared)
      throw new IllegalStateException("Live data was cleared");
    return mCache;
  }

  public ParseLiveQueryClient getClient() {
    return mClient;
  }

  public RelationWatcher getRelationWatcher() {
    return mRelationWatcher;
  }

  public CellWatcher<XPrivateCell> getPrivateCellWatcher() {
    return mPrivateCellWatcher;
  }

  public CellWatcher<XPublicCell> getPublicCellWatcher() {
    return mPublicCellWatcher;
  }

  public ChatRoomWatcher getChatRoomWatcher() {
    return mChatRoomWatcher;
  }
}
