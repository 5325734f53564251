/*
 * Boots the app with location and notification permissions already granted, so it opens at the
 * login form, then goes through each login error in one run. The run covers both empty-field
 * toasts, showing the soft keyboard, a wrong password, and an account whose email is unconfirmed
 * with a resent mail. It ends with a password reset request from the dialog. Mail is read from the
 * server's list in the order it was sent, so the confirmation resend is index 0 and the reset is
 * index 1.
 */
package cell411.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.LooperMode.Mode.INSTRUMENTATION_TEST;

import android.Manifest;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cell411.ui.base.BaseContext;

import com.melnedor.cell411.Host;
import com.melnedor.cell411.R;
import com.parse.server.ParseServerStandIn.Mail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.List;
import java.util.Map;

/** log in — empty fields, keyboard, wrong password, unverified email with resend, forgot password. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(INSTRUMENTATION_TEST)
public class LoginFragmentTest {
  @Test
  public void loginErrorsAndMailDialogs() {
    Host.person("ann@example.com", "secret1", "Ann", "Lee");
    // The false argument leaves this account's email unconfirmed, which the later login with it
    // relies on.
    Host.server().createUser("bob@example.com", "secret2", "bob@example.com", false, Map.of("firstName", "Bob"));
    shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    Host.boot();
    Host.until("the login form", () -> Host.top() != null && Host.top().findViewById(R.id.txt_btn_login) != null);

    Host.click(R.id.txt_btn_login);
    Host.until("empty email toast", () -> "Please enter your email".equals(Host.toast()));
    Host.type(R.id.et_email, "ann@example.com");
    Host.click(R.id.txt_btn_login);
    Host.until("empty password toast", () -> "Please enter your password".equals(Host.toast()));

    // An anonymous BaseContext is enough to call showSoftKeyboard. Host.step lets the request run
    // before the input method state is read on the main thread.
    BaseContext screen = new BaseContext() {};
    Host.run(screen::showSoftKeyboard);
    Host.step();
    assertTrue(Host.onMain(() -> shadowOf(Host.app().getSystemService(InputMethodManager.class)).isSoftInputVisible()));
    Host.type(R.id.et_password, "wrong");
    Host.click(R.id.txt_btn_login);
    Host.untilShown("Error logging in: Invalid username/password.");
    Host.clickText("OK");

    // The leading space and capitals still lead to the unconfirmed-email message, and the resent
    // mail goes to the lower-case address.
    Host.type(R.id.et_email, " Bob@Example.com");
    Host.type(R.id.et_password, "secret2");
    Host.click(R.id.txt_btn_login);
    Host.untilShown("Your email is not confirmed yet.");
    Host.clickText("Resend confirmation email");
    Host.until("the resend toast", () -> String.valueOf(Host.toast()).contains("confirmation email is on its way"));
    List<Mail> mail = Host.server().mail();
    assertEquals("bob@example.com Please confirm your email", mail.get(0).to() + " " + mail.get(0).subject());

    Host.click(R.id.txt_btn_forgot_password);
    Host.untilShown("Forgot password");
    // Searches the dialog window's view tree for its first EditText, on the main thread.
    EditText field = Host.onMain(() -> find(Host.dialog().getWindow().getDecorView()));
    // Typed with a capital letter, yet the reset mail is expected at the lower-case address.
    Host.run(() -> field.setText("Ann@example.com"));
    Host.clickText("Send");
    Host.untilShown("Request sent");
    mail = Host.server().mail();
    assertEquals("ann@example.com Password reset", mail.get(1).to() + " " + mail.get(1).subject());
  }

  /**
   * Depth-first search that checks the view itself, then its children in index order. Returns the
   * first EditText found, or null if the tree has none.
   */
  private static EditText find(android.view.View v) {
    if (v instanceof EditText e)
      return e;
    if (v instanceof android.view.ViewGroup g)
      for (int i = 0; i < g.getChildCount(); i++) {
        EditText e = find(g.getChildAt(i));
        if (e != null)
          return e;
      }
    return null;
  }
}
