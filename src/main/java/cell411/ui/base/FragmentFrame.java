package cell411.ui.base;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cell411.utils.concurrent.ThreadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The activity's page stack, shown in one container: the top page is shown, the ones below are
 * hidden. Changes made off the main thread are posted to it. Listeners hear every push and pop.
 */
public class FragmentFrame {
  private final MainActivity mActivity;
  private final int mContainerId;
  private final List<FragmentFactory> mStack = new CopyOnWriteArrayList<>();
  /** Pages that the back key does not pop. */
  private final Set<FragmentFactory> mRoots = new CopyOnWriteArraySet<>();
  private final List<FragmentStackListener> mListeners = new CopyOnWriteArrayList<>();

  FragmentFrame(MainActivity activity, int containerId) {
    mActivity = activity;
    mContainerId = containerId;
    // After recreation the FragmentManager has restored the pages: adopt them in order.
    for (Fragment fragment : fm().getFragments()) {
      if (fragment instanceof BaseFragment page && fragment.getId() == containerId) {
        FragmentFactory factory = FragmentFactory.fromClass(page.getClass());
        factory.bindRestored(page);
        mStack.add(factory);
      }
    }
  }

  public void addListener(FragmentStackListener listener) {
    mListeners.add(listener);
  }

  public boolean isEmpty() {
    return mStack.isEmpty();
  }

  public int getDepth() {
    return mStack.size();
  }

  public FragmentFactory getTopFactory() {
    List<FragmentFactory> stack = new ArrayList<>(mStack);
    return stack.isEmpty() ? null : stack.get(stack.size() - 1);
  }

  public BaseFragment peek() {
    FragmentFactory top = getTopFactory();
    return top == null ? null : top.get(false);
  }

  public FragmentFactory findFactory(Class<? extends BaseFragment> type) {
    for (FragmentFactory factory : mStack)
      if (factory.isForClass(type))
        return factory;
    return null;
  }

  public void push(FragmentFactory factory) {
    push(factory, false, false);
  }

  /**
   * Shows a new page made by factory on top. clear: take every page off first; root: the back key
   * leaves this page (the activity handles it). A factory already on the stack is moved up.
   */
  public void push(FragmentFactory factory, boolean clear, boolean root) {
    if (!ThreadUtil.isMainThread()) {
      ThreadUtil.onMain(() -> push(factory, clear, root));
      return;
    }
    FragmentTransaction ft = fm().beginTransaction();
    List<FragmentFactory> popped = new ArrayList<>();
    for (FragmentFactory old : mStack) {
      if (clear || old == factory) {
        remove(ft, old);
        popped.add(old);
      }
    }
    mStack.removeAll(popped);
    mRoots.removeAll(popped);
    BaseFragment below = peek();
    if (below != null)
      ft.hide(below);
    factory.release();
    ft.add(mContainerId, factory.get(true));
    mStack.add(factory);
    if (root)
      mRoots.add(factory);
    else
      mRoots.remove(factory);
    commit(ft);
    for (FragmentFactory old : popped)
      firePopped(old);
    for (FragmentStackListener listener : mListeners)
      listener.onFragmentPushed(this, factory);
  }

  public void pop() {
    if (!ThreadUtil.isMainThread()) {
      ThreadUtil.onMain(this::pop);
      return;
    }
    FragmentFactory top = getTopFactory();
    if (top != null)
      removeEntry(top);
  }

  public void popAll() {
    if (!ThreadUtil.isMainThread()) {
      ThreadUtil.onMain(this::popAll);
      return;
    }
    List<FragmentFactory> stack = new ArrayList<>(mStack);
    for (int i = stack.size() - 1; i >= 0; i--)
      removeEntry(stack.get(i));
  }

  /** Takes the given page off the stack; false when it is not on it. */
  public boolean remove(BaseFragment page) {
    for (FragmentFactory factory : mStack) {
      if (factory.get(false) == page) {
        if (ThreadUtil.isMainThread())
          removeEntry(factory);
        else
          ThreadUtil.onMain(() -> removeEntry(factory));
        return true;
      }
    }
    return false;
  }

  /**
   * The back key: pops the top page unless it is the last or a root page (false then). A page
   * with unsaved edits is popped only after the user agrees to discard them.
   */
  public boolean back() {
    FragmentFactory top = getTopFactory();
    if (top == null || mStack.size() < 2 || mRoots.contains(top))
      return false;
    if (top.get(false) instanceof UnsavedEdits edits && edits.hasUnsavedChanges()) {
      mActivity.showYesNoDialog("Unsaved changes", "Discard your changes?", yes -> {
        if (yes) {
          edits.discardChanges();
          removeEntry(top);
        }
      });
    } else {
      removeEntry(top);
    }
    return true;
  }

  private void removeEntry(FragmentFactory factory) {
    if (!mStack.contains(factory))
      return;
    boolean wasTop = factory == getTopFactory();
    FragmentTransaction ft = fm().beginTransaction();
    remove(ft, factory);
    mStack.remove(factory);
    mRoots.remove(factory);
    BaseFragment top = peek();
    if (wasTop && top != null)
      ft.show(top);
    commit(ft);
    firePopped(factory);
  }

  private void firePopped(FragmentFactory factory) {
    for (FragmentStackListener listener : mListeners)
      listener.onFragmentPopped(this, factory);
  }

  private static void remove(FragmentTransaction ft, FragmentFactory factory) {
    BaseFragment page = factory.get(false);
    if (page != null)
      ft.remove(page);
  }

  private FragmentManager fm() {
    return mActivity.getSupportFragmentManager();
  }

  private void commit(FragmentTransaction ft) {
    if (!fm().isDestroyed())
      ft.commitAllowingStateLoss();
  }
}
