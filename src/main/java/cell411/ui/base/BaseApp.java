package cell411.ui.base;

import cell411.LogicApp;
import cell411.model.XEntity;
import cell411.services.DataServer;
import cell411.services.DeviceLocationService;
import cell411.services.LocationSaver;
import cell411.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The app seen by the UI: the activities that are resumed (LifeCycleIH pushes on resume and pops
 * on pause), the main activity, the location service and the data server.
 */
public abstract class BaseApp extends LogicApp {
  private static DataServer smDataServer;
  private final List<BaseActivity> mActivities = new ArrayList<>();
  private MainActivity mMainActivity;
  private DeviceLocationService mLocationService;
  private volatile boolean mDone;

  public static BaseApp req() {
    return Util.req(opt());
  }

  public static BaseApp opt() {
    return (BaseApp) LogicApp.opt();
  }

  public static synchronized DataServer getDataServer() {
    if (smDataServer == null)
      smDataServer = new DataServer();
    return smDataServer;
  }

  /** The last resumed activity that is still resumed, or null. */
  @Override
  public BaseActivity getCurrentActivity() {
    synchronized (mActivities) {
      return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1);
    }
  }

  /** The last resumed MainActivity (kept while it is paused), or null before one ran. */
  public MainActivity getMainActivity() {
    synchronized (mActivities) {
      return mMainActivity;
    }
  }

  public void pushActivity(BaseActivity activity) {
    synchronized (mActivities) {
      mActivities.remove(activity);
      mActivities.add(activity);
      if (activity instanceof MainActivity main)
        mMainActivity = main;
    }
  }

  public void popActivity(BaseActivity activity) {
    synchronized (mActivities) {
      mActivities.remove(activity);
    }
  }

  public boolean isDone() {
    return mDone;
  }

  @Override
  public void onTerminate() {
    mDone = true;
    super.onTerminate();
  }

  /** Blocking; off the main thread. Afterwards Parse is initialised and ConfigDepot is set. */
  public abstract void initParse();

  public synchronized DeviceLocationService getLocationService() {
    if (mLocationService == null) {
      mLocationService = new DeviceLocationService();
      // Shared fixes are saved to the current user.
      mLocationService.addObserver(new LocationSaver(this));
    }
    return mLocationService;
  }

  public void openChat(XEntity entity) {
    MainActivity main = getMainActivity();
    if (main != null)
      main.openChat(entity);
  }
}
