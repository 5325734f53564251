/*
 * Restores an old account in two stages. While signed out, the old email and password ask for a
 * proof code, which is mailed. Entering that code is refused until the person signs in. Once
 * signed in, the code, entered from the profile, copies the old account's data onto the current
 * user. Twice the test acts inside a block synchronized on the server object and leaves the page
 * before the block ends. It then checks that the result message still appears after leaving.
 */
package cell411.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.LooperMode.Mode.INSTRUMENTATION_TEST;

import android.Manifest;

import com.google.android.material.navigation.NavigationView;
import com.melnedor.cell411.Host;
import com.melnedor.cell411.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.Map;

/** proof requested signed out with the old account's password, entered once signed in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(INSTRUMENTATION_TEST)
public class OldAccountFragmentTest {
  @Test
  public void oldAccountClaimedWithMailedProof() {
    String ann = Host.person("ann@example.com", "secret1", "Ann", "Lee");
    // The old account carries bloodType and mobileNumber, and the test later checks that bloodType
    // reaches the signed-in user.
    Host.server().addLegacyAccount("old@example.com", "oldpw", Map.of("bloodType", "O+", "mobileNumber", "+15550001"));
    shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    Host.boot();
    Host.until("the login form", () -> Host.top() != null && Host.top().findViewById(R.id.txt_btn_login) != null);
    Host.click(R.id.txt_btn_old_account);
    Host.until("the old-account page", () -> Host.top().findViewById(R.id.et_old_email) != null);
    // The email is typed with a capital letter and the request still succeeds later, with the
    // correct password.
    Host.type(R.id.et_old_email, "Old@example.com");
    Host.type(R.id.et_old_password, "wrong");
    Host.click(R.id.txt_btn_request_restore);
    // A wrong old password gives this message and no proof mail, so the later mail read at index 0
    // holds the proof.
    Host.untilShown("The old account could not be restored.");
    Host.clickText("OK");
    Host.type(R.id.et_old_password, "oldpw");
    // The server's answer comes after the person has left the page.
    synchronized (Host.server()) {
      Host.click(R.id.txt_btn_request_restore);
      Host.click(R.id.txt_btn_old_account_back);
      // Still inside the block, the test waits until the old-account form is gone, meaning the
      // person is back at the login form.
      Host.until("the login form", () -> Host.top().findViewById(R.id.et_old_email) == null);
    }
    Host.untilShown("A proof code was sent to the old account's email.");
    Host.clickText("OK");
    Host.click(R.id.txt_btn_old_account);
    Host.until("the old-account page", () -> Host.top().findViewById(R.id.et_old_email) != null);
    // The token of the first mail is the proof code, which is used twice: once signed out, once
    // signed in.
    String proof = Host.server().mail().get(0).token();
    Host.type(R.id.et_restore_proof, proof);
    Host.click(R.id.txt_btn_finish_restore);
    // A correct proof entered while signed out is refused with this message.
    Host.untilShown("Please sign in to the new account first.");
    Host.clickText("OK");
    Host.click(R.id.txt_btn_old_account_back);

    Host.logIn("ann@example.com", "secret1");
    // The restore entry is reached from the profile, opened through the navigation menu.
    Host.run(() -> ((NavigationView) Host.top().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_my_profile, 0));
    Host.untilShown("Restore an old account");
    Host.clickText("Restore an old account");
    Host.until("the old-account page", () -> Host.top().findViewById(R.id.et_restore_proof) != null);
    Host.type(R.id.et_restore_proof, proof);
    synchronized (Host.server()) {
      Host.click(R.id.txt_btn_finish_restore);
      Host.run(() -> Host.top().onBackPressed());
      Host.until("the profile", () -> Host.top().findViewById(R.id.et_restore_proof) == null);
    }
    Host.untilShown("Your old account was restored.");
    // Restoring copied bloodType onto the signed-in user and recorded the old email as
    // legacyEmail.
    assertEquals("O+", Host.server().get(ann).get("bloodType"));
    assertEquals("old@example.com", Host.server().get(ann).get("legacyEmail"));
  }
}
