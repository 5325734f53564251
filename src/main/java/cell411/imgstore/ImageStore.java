package cell411.imgstore;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.widget.ImageView;

import cell411.LogicApp;
import cell411.model.IPicObject;
import cell411.utils.Util;
import cell411.utils.collect.ObservableValueRW;
import cell411.utils.collect.ValueObserver;
import cell411.utils.concurrent.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Bound service that loads avatars (of users and public cells) from their URLs through a disk
 * cache under the app's cache dir, off the main thread.
 */
public class ImageStore extends Service {
  private static final ObservableValueRW<Boolean> smReady = new ObservableValueRW<>(Boolean.class, false);
  private static volatile ImageStore smRef;

  private final Map<String, Entry> mEntries = new HashMap<>();
  private final Map<ImageView, String> mWanted = new WeakHashMap<>();
  private File mDir;

  /** The running instance, or null. */
  public static ImageStore getRef() {
    return smRef;
  }

  public static ImageStore opt() {
    return smRef;
  }

  public static ImageStore req() {
    return Util.req(smRef);
  }

  /** Told of each change of the ready state (new value first). */
  public static void addReadyObserver(ValueObserver<? super Boolean> observer) {
    smReady.addObserver(observer);
  }

  public boolean isReady() {
    return smRef == this && Boolean.TRUE.equals(smReady.get());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    mDir = new File(getCacheDir(), "images");
    mDir.mkdirs();
    smRef = this;
    smReady.set(true);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new Binder();
  }

  @Override
  public void onDestroy() {
    smReady.set(false);
    if (smRef == this)
      smRef = null;
    super.onDestroy();
  }

  /**
   * Shows pic's avatar in view: at once when already loaded, else the placeholder until the
   * image arrives. No object, or no image: the app's placeholder. Call on the main thread.
   */
  public void setupImage(IPicObject pic, ImageView view) {
    URL url = pic == null ? null : pic.getAvatarUrl();
    synchronized (mWanted) {
      mWanted.put(view, url == null ? null : url.toString());
    }
    Bitmap loaded = url == null ? null : pic.getAvatarPic();
    if (loaded != null) {
      view.setImageBitmap(loaded);
      return;
    }
    if (url != null)
      load(url, new ImageListenerImpl() {
        @Override
        public void onLoadingComplete(URL imageUri, Bitmap bitmap) {
          super.onLoadingComplete(imageUri, bitmap);
          pic.setAvatarPic(bitmap);
          // Posted, so it lands after the placeholder below; only if the view still wants this URL.
          ThreadUtil.onMain(() -> {
            synchronized (mWanted) {
              if (!url.toString().equals(mWanted.get(view)))
                return;
            }
            view.setImageBitmap(bitmap);
          });
        }
      });
    LogicApp app = LogicApp.opt();
    view.setImageDrawable(app == null ? null : app.getUserPlaceholder());
  }

  /** Loads url (from the disk cache, else the network) off the main thread; one load per URL at a time. */
  public void load(URL url, ImageListener listener) {
    Entry entry;
    boolean start;
    synchronized (mEntries) {
      entry = mEntries.computeIfAbsent(url.toString(), _ -> new Entry(url));
      start = entry.addListener(listener);
    }
    if (start)
      ThreadUtil.onExec(entry::run);
  }

  /** One image URL, its cache file and the listeners waiting for it. */
  class Entry implements CachedResource, Runnable {
    final URL mUrl;
    final File mFile;
    final List<ImageListener> mListeners = new ArrayList<>();
    CachedStatus mStatus = new CachedStatus(FailType.NEW_REQUEST, null);
    boolean mLoading;

    Entry(URL url) {
      mUrl = url;
      mFile = new File(mDir, fileName(url));
    }

    /** Called under mEntries; true when a load must start. */
    boolean addListener(ImageListener listener) {
      mListeners.add(listener);
      if (mLoading)
        return false;
      return mLoading = true;
    }

    @Override
    public synchronized CachedStatus getStatus() {
      return mStatus;
    }

    @Override
    public void run() {
      Bitmap bitmap = null;
      CachedStatus status;
      try {
        if (!mFile.isFile()) {
          File tmp = new File(mDir, mFile.getName() + ".tmp");
          try (InputStream in = mUrl.openStream()) {
            Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
          }
          Files.move(tmp.toPath(), mFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        bitmap = BitmapFactory.decodeFile(mFile.getPath());
        if (bitmap == null)
          mFile.delete();
        status = new CachedStatus(bitmap == null ? FailType.DECODING_ERROR : FailType.SUCCESS, null);
      } catch (IOException e) {
        status = new CachedStatus(FailType.IO_ERROR, e);
      } catch (OutOfMemoryError e) {
        status = new CachedStatus(FailType.OUT_OF_MEMORY, e);
      } catch (RuntimeException e) {
        status = new CachedStatus(FailType.UNKNOWN, e);
      }
      List<ImageListener> listeners;
      synchronized (mEntries) {
        synchronized (this) {
          mStatus = status;
        }
        mLoading = false;
        listeners = new ArrayList<>(mListeners);
        mListeners.clear();
      }
      for (ImageListener listener : listeners) {
        if (bitmap != null)
          listener.onLoadingComplete(mUrl, bitmap);
        else
          listener.onLoadingFailed(mUrl.toString(), status);
      }
    }
  }

  /** A stable file name for a URL: its SHA-1. */
  private static String fileName(URL url) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-1").digest(url.toString().getBytes(StandardCharsets.UTF_8));
      return String.format("%040x", new BigInteger(1, hash));
    } catch (Exception e) {
      return Integer.toHexString(url.toString().hashCode());
    }
  }
}
