package cell411.ui.base;

import android.os.Bundle;

import cell411.utils.concurrent.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes one page (a BaseFragment class, or a LayoutFragment showing a layout) with its arguments,
 * and holds the instance it made. Waiters on this object are notified when the page is attached
 * or detached.
 */
public class FragmentFactory {
  private final Class<? extends BaseFragment> mType;
  private final int mLayoutId;
  private final Bundle mArgs = new Bundle();
  private BaseFragment mFragment;

  private FragmentFactory(Class<? extends BaseFragment> type, int layoutId, String title) {
    mType = type;
    mLayoutId = layoutId;
    if (title != null)
      mArgs.putString("title", title);
  }

  public static FragmentFactory fromClass(Class<? extends BaseFragment> type) {
    return new FragmentFactory(type, 0, null);
  }

  public static FragmentFactory fromLayout(String title, int layoutId) {
    return new FragmentFactory(LayoutFragment.class, layoutId, title);
  }

  public static List<FragmentFactory> fromClasses(List<Class<? extends BaseFragment>> types) {
    List<FragmentFactory> list = new ArrayList<>();
    for (Class<? extends BaseFragment> type : types)
      list.add(fromClass(type));
    return list;
  }

  /** "LoginFragment" → "Login", "OldAccountFragment" → "Old Account". */
  static String titleFor(Class<?> type) {
    return type.getSimpleName().replaceAll("Fragment$", "").replaceAll("(?<=[a-z])(?=[A-Z])", " ");
  }

  /** The "title" argument, else the page's own title once its view exists, else from the class. */
  public String getTitle() {
    String title = mArgs.getString("title");
    BaseFragment fragment = mFragment;
    if (title == null && fragment != null && fragment.getView() != null)
      title = fragment.getTitle();
    return title != null ? title : titleFor(mType);
  }

  public FragmentFactory setObjectId(String objectId) {
    return setArg("objectId", objectId);
  }

  /** Sets an argument of the pages made from now on (an instance not shown is dropped). */
  public synchronized FragmentFactory setArg(String key, String value) {
    mArgs.putString(key, value);
    if (mFragment != null && !mFragment.isAdded())
      mFragment = null;
    return this;
  }

  /** The page; with create, one is made if there is none yet. */
  public synchronized BaseFragment get(boolean create) {
    if (mFragment == null && create) {
      try {
        mFragment = mLayoutId != 0 ? new LayoutFragment(mLayoutId) : mType.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create " + mType.getName(), e);
      }
      mFragment.setArguments(new Bundle(mArgs));
      mFragment.mFactory = this;
    }
    return mFragment;
  }

  /** Forgets the page, so the next get(true) makes a new one. */
  synchronized void release() {
    mFragment = null;
  }

  public boolean isForClass(Class<? extends BaseFragment> type) {
    return mType == type;
  }

  /** Adopts a page the FragmentManager restored. */
  public synchronized void bindRestored(BaseFragment fragment) {
    mFragment = fragment;
    fragment.mFactory = this;
    changed();
  }

  public boolean isAdded() {
    BaseFragment fragment = mFragment;
    return fragment != null && fragment.isAdded();
  }

  public boolean notAdded() {
    return !isAdded();
  }

  void changed() {
    ThreadUtil.notify(this, true);
  }

  @Override
  public String toString() {
    return "FragmentFactory(" + mType.getSimpleName() + ", " + getTitle() + ")";
  }
}
