/*
 * Logs in a person who has not yet consented. The consent screen must appear and must not store
 * consent on the server while it waits. Agreeing must store consented as true and open the main
 * activity with its map.
 */
package cell411.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.LooperMode.Mode.INSTRUMENTATION_TEST;

import android.Manifest;

import com.melnedor.cell411.Cell411Activity;
import com.melnedor.cell411.Host;
import com.melnedor.cell411.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** after logging in, the consent screen stays until the person agrees; the consent is saved. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(INSTRUMENTATION_TEST)
public class UserConsentFragmentTest {
  @Test
  public void agreeingSavesConsentAndOpensMainScreen() {
    String ann = Host.person("ann@example.com", "secret1", "Ann", "Lee");
    shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    Host.boot();
    Host.until("the login form", () -> Host.top() != null && Host.top().findViewById(R.id.txt_btn_login) != null);
    Host.type(R.id.et_email, "ann@example.com");
    Host.type(R.id.et_password, "secret1");
    Host.click(R.id.txt_btn_login);
    Host.untilShown("We do not sell or give away your data.");
    // Waiting on the consent screen before the check shows that it does not save consent on its
    // own.
    Host.pause(300);
    assertNull(Host.server().get(ann).get("consented"));
    Host.clickText("I agree");
    // Agreeing must replace the top activity with Cell411Activity, showing "Map".
    Host.until("the main screen", () -> Host.top() instanceof Cell411Activity && Host.screen().contains("Map"));
    assertEquals(true, Host.server().get(ann).get("consented"));
  }
}
