/*
 * Tests the page stack inside a Robolectric activity. JUnit makes a new instance for each test, so
 * each test gets a fresh Screen, its FragmentFrame, and a listener that records every push as
 * "+title" and every pop as "-title" in mHeard. Tests check both the stack state and the exact
 * order of those events. Stack changes are run through the main looper, so the helpers and tests
 * call idle() after a change and before asserting on it. Form gives a page that reports unsaved
 * edits, and Pages gives a page switcher with two pages.
 */
package cell411.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.melnedor.cell411.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The page stack's push, pop, popAll and back rules, and the page switcher's. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FragmentFrameTest {
  /**
   * A MainActivity subclass with a no-argument constructor that supplies the one_activity layout,
   * so Robolectric.buildActivity can create it.
   */
  public static class Screen extends MainActivity {
    public Screen() {
      super(R.layout.one_activity);
    }
  }

  /**
   * Page that reports unsaved edits. hasUnsavedChanges returns mDirty, which starts true and is
   * never changed here, so back on this page must ask first. discardChanges only records in
   * mDiscarded that it was called.
   */
  public static class Form extends BaseFragment implements UnsavedEdits {
    boolean mDirty = true, mDiscarded;

    public Form() {
      super(R.layout.empty_layout);
    }

    @Override
    public boolean hasUnsavedChanges() {
      return mDirty;
    }

    @Override
    public void discardChanges() {
      mDiscarded = true;
    }
  }

  /**
   * Switcher whose starting factories are A and B. The first test reads its title before any page
   * is selected, then swaps in other factories.
   */
  public static class Pages extends XSelectFragment {
    @Override
    public List<FragmentFactory> createFactories() {
      return List.of(page("A"), page("B"));
    }
  }

  /**
   * Field initializers run once per test instance, so no activity, frame or event list is shared
   * between tests.
   */
  private final Screen mScreen = Robolectric.buildActivity(Screen.class).setup().get();
  private final FragmentFrame mFrame = mScreen.getFragmentFrame();
  private final List<String> mHeard = new ArrayList<>();

  {
    // The instance initializer runs after the field initializers above it, so mFrame is already
    // set when the listener is added.
    mFrame.addListener(new FragmentStackListener() {
      @Override
      public void onFragmentPushed(FragmentFrame frame, FragmentFactory factory) {
        mHeard.add("+" + factory.getTitle());
      }

      @Override
      public void onFragmentPopped(FragmentFrame frame, FragmentFactory factory) {
        mHeard.add("-" + factory.getTitle());
      }
    });
  }

  /**
   * Each call makes a new factory, so two pages with the same title are still different factories.
   */
  private static FragmentFactory page(String title) {
    return FragmentFactory.fromLayout(title, R.layout.empty_layout);
  }

  /**
   * Runs the tasks queued on the main looper, so changes that were posted rather than applied at
   * once have taken effect.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Pushes a new page with this title, lets the looper apply it, and returns the factory so the
   * test can reach the page later through get(false).
   */
  private FragmentFactory push(String title) {
    FragmentFactory f = page(title);
    mFrame.push(f);
    idle();
    return f;
  }

  @Test
  public void aPageSwitcherTitlesItsFirstPageBeforeSelectionAndTitlesReplacedPages() {
    // This switcher is never attached or selected, yet its title is already "A", the title of its
    // first factory.
    assertEquals("A", new Pages().getTitle());
    mFrame.push(FragmentFactory.fromClass(Pages.class));
    idle();
    Pages pages = (Pages) mFrame.peek();
    // The factories are replaced after the switcher is on the stack. selectFragment(0) then
    // rebuilds the header, whose first two children must be buttons titled C and D.
    pages.setFactories(List.of(page("C"), page("D")));
    pages.selectFragment(0);
    idle();
    ViewGroup header = pages.getView().findViewById(R.id.header);
    assertEquals(List.of("C", "D"), List.of(((Button) header.getChildAt(0)).getText().toString(),
      ((Button) header.getChildAt(1)).getText().toString()));
  }

  @Test
  public void pushHidesThePageBelowAndBackStopsAtTheLastPage() {
    FragmentFactory a = push("A");
    FragmentFactory b = push("B");
    assertEquals(2, mFrame.getDepth());
    assertSame(b.get(false), mFrame.peek());
    assertTrue(a.get(false).isHidden());
    assertEquals("B", mScreen.getTitle().toString());
    // At depth 2, back pops B and returns true, and A is no longer hidden.
    assertTrue(mFrame.back());
    idle();
    assertFalse(a.get(false).isHidden());
    assertEquals("A", mScreen.getTitle().toString());
    // With one page left, back returns false and pops nothing, so the events end with "-B" and
    // contain no "-A".
    assertFalse(mFrame.back());
    assertEquals(List.of("+A", "+B", "-B"), mHeard);
  }

  @Test
  public void aFactoryPushedAgainMovesUpWithANewPage() {
    FragmentFactory a = push("A");
    BaseFragment first = a.get(false);
    push("B");
    // A is already below B. Pushing it again takes the old entry off (the "-A") and puts A on top
    // with a new page, so the depth stays 2 and the old page is detached.
    mFrame.push(a);
    idle();
    assertEquals(2, mFrame.getDepth());
    assertSame(a, mFrame.getTopFactory());
    assertNotSame(first, a.get(false));
    assertFalse(first.isAdded());
    assertEquals(List.of("+A", "+B", "-A", "+A"), mHeard);
  }

  @Test
  public void clearTakesAllOffAndARootPageIsNotPoppedByBack() {
    push("A");
    push("B");
    // With these arguments the push first takes off A and B, reported bottom first, and then adds
    // C, leaving one page.
    mFrame.push(page("C"), true, true);
    idle();
    assertEquals(1, mFrame.getDepth());
    assertEquals(List.of("+A", "+B", "-A", "-B", "+C"), mHeard);
    // This push keeps C, so the depth becomes 2. Back returns false and leaves both pages, so the
    // page pushed here is not popped by back.
    mFrame.push(page("D"), false, true);
    assertFalse(mFrame.back());
    assertEquals(2, mFrame.getDepth());
  }

  @Test
  public void unsavedEditsArePoppedOnlyWhenTheUserAgrees() {
    push("A");
    FragmentFactory form = FragmentFactory.fromClass(Form.class);
    mFrame.push(form);
    idle();
    // First pass: back returns true and shows the dialog, the depth stays 2 while it is open, and
    // the negative answer keeps the form. Second pass: the positive answer pops the form.
    for (int answer : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
      assertTrue(mFrame.back());
      idle();
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      assertEquals(2, mFrame.getDepth());
      dialog.getButton(answer).performClick();
      idle();
    }
    assertEquals(1, mFrame.getDepth());
    // The page the form factory holds had discardChanges called once the person agreed.
    assertTrue(((Form) form.get(false)).mDiscarded);
  }

  @Test
  public void changesOffTheMainThreadArePostedAndPopAllEmpties() throws Exception {
    push("A");
    FragmentFactory b = push("B");
    // pop is called from another thread. Right after join the depth is still 2, and only idle()
    // brings it to 1, so the pop was posted to the main thread.
    Thread t = new Thread(mFrame::pop);
    t.start();
    t.join();
    assertEquals(2, mFrame.getDepth());
    idle();
    assertEquals(1, mFrame.getDepth());
    // B is already off the stack, so remove reports false for the page b.get(true) returns.
    assertFalse(mFrame.remove(b.get(true)));
    push("C");
    // popAll followed by idle() empties the stack, and peek then returns null.
    mFrame.popAll();
    idle();
    assertTrue(mFrame.isEmpty());
    assertNull(mFrame.peek());
  }
}
