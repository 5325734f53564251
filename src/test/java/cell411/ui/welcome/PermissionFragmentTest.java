/*
 * Boots with no permissions granted, so the first screen asks for access. A refusal shows an
 * explanation and stays on this screen. A grant moves on to the login form with no dialog left
 * open and the app reporting its permissions as held.
 */
package cell411.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.annotation.LooperMode.Mode.INSTRUMENTATION_TEST;

import com.melnedor.cell411.Host;
import com.melnedor.cell411.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** the permissions screen explains a refusal and moves on to the login form once granted. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(INSTRUMENTATION_TEST)
public class PermissionFragmentTest {
  @Test
  public void refusedIsExplainedGrantedMovesOn() {
    Host.boot();
    Host.untilShown("Grant access");
    Host.clickText("Grant access");
    // Answers the pending system permission request with a refusal.
    Host.answerRequested(false);
    Host.untilShown("Without location access Cell 411 cannot send your position");
    Host.clickText("OK");
    // After the explanation is dismissed, the login form is still not shown.
    assertNull(Host.top().findViewById(R.id.txt_btn_login));

    Host.clickText("Grant access");
    Host.grantRequested();
    Host.until("the login form", () -> Host.top().findViewById(R.id.txt_btn_login) != null);
    assertNull(Host.dialog());
    // The app's permission check is read on the main thread.
    assertEquals(Boolean.TRUE, Host.onMain(() -> com.melnedor.cell411.Cell411.req().hasPermissions()));
  }
}
