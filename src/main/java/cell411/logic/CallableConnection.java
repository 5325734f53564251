/*
 * Binds a service and blocks the calling thread until the binding reports connected and the getter
 * sees an instance. onServiceConnected wakes the waiter through ThreadUtil.notify on this object,
 * and call waits on the same object for up to the 5 s limit.
 */
package cell411.logic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import cell411.utils.concurrent.ThreadUtil;
import cell411.utils.func.Func0;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

/** Binds a service of this app and, as a Callable, returns it once connected (5 s limit). */
public class CallableConnection<T> implements ServiceConnection, Callable<T> {
  private final Context mContext;
  private final Class<T> mType;
  private final Func0<T> mGetter;
  private volatile boolean mConnected;

  /** getter returns the running service instance (null until it exists). */
  public CallableConnection(Context context, Class<T> type, Func0<T> getter) {
    mContext = context;
    mType = type;
    mGetter = getter;
  }

  @Override
  public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
    mConnected = true;
    // Wakes call(), which waits on this same object, so it rechecks its condition at once instead
    // of waiting out the next poll.
    ThreadUtil.notify(this, true);
  }

  @Override
  public void onServiceDisconnected(ComponentName componentName) {
    mConnected = false;
  }

  @Override
  public T call() throws Exception {
    if (!mContext.bindService(new Intent(mContext, mType), this, Context.BIND_AUTO_CREATE))
      throw new IllegalStateException("Cannot bind " + mType.getSimpleName());
    // mConnected alone is not enough: the getter is checked too, because it returns null until the
    // service instance exists.
    ThreadUtil.waitUntil(this, () -> mConnected && mGetter.apply() != null, 100, 5000);
    T service = mGetter.apply();
    if (service == null)
      throw new TimeoutException(mType.getSimpleName() + " did not connect");
    return service;
  }
}
