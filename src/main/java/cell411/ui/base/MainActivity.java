package cell411.ui.base;

import android.os.Bundle;

import androidx.drawerlayout.widget.DrawerLayout;

import cell411.model.XEntity;

import com.melnedor.cell411.R;

import javax.annotation.Nullable;

/**
 * Activity built from a layout whose R.id.id_fragment_frame container shows a FragmentFrame.
 * push/pop/popAll may be called from any thread. The title follows the top page.
 */
public abstract class MainActivity extends BaseActivity implements FragmentStackListener {
  private final int mLayoutId;
  private FragmentFrame mFrame;

  public MainActivity(int layoutId) {
    mLayoutId = layoutId;
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(mLayoutId);
    mFrame = new FragmentFrame(this, R.id.id_fragment_frame);
    mFrame.addListener(this);
  }

  public FragmentFrame getFragmentFrame() {
    return mFrame;
  }

  public void push(FragmentFactory factory) {
    mFrame.push(factory);
  }

  /** clear: take every page off first; root: the back key does not pop this page. */
  public void push(FragmentFactory factory, boolean clear, boolean root) {
    mFrame.push(factory, clear, root);
  }

  public void popAll() {
    mFrame.popAll();
  }

  private DrawerLayout drawer() {
    return findViewById(R.id.drawer_layout);
  }

  public void closeDrawer() {
    DrawerLayout drawer = drawer();
    if (drawer != null)
      drawer.closeDrawers();
  }

  /** Off: the drawer stays shut and cannot be opened. */
  public void setDrawerIndicatorEnabled(boolean enabled) {
    DrawerLayout drawer = drawer();
    if (drawer != null)
      drawer.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
  }

  public void openChat(XEntity entity) {
    showToast("Chat is not available on this screen.");
  }

  /** The back key for the pages: true when it was used (a page popped or a question asked). */
  public boolean onChildBackPressed() {
    return mFrame != null && mFrame.back();
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onBackPressed() {
    if (!onChildBackPressed())
      super.onBackPressed();
  }

  @Override
  public void onFragmentPushed(FragmentFrame frame, FragmentFactory factory) {
    showTitle();
  }

  @Override
  public void onFragmentPopped(FragmentFrame frame, FragmentFactory factory) {
    showTitle();
  }

  /** Shows the top page's title. */
  void showTitle() {
    FragmentFactory top = mFrame == null ? null : mFrame.getTopFactory();
    if (top != null)
      setTitle(top.getTitle());
  }
}
