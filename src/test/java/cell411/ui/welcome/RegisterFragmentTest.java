/*
 * Walks the sign-up form, reached from the login form. The terms label sends a system intent, an
 * email without "@" is rejected, and the chosen country's dialing code is added to the mobile
 * number. A captcha dialog must return a valid token before the account is created and the
 * check-email dialog appears. A second sign-up with the same email then fails and stays on the
 * form. The captcha is answered by calling onToken, by reflection, on the object the dialog
 * registers with its WebView.
 */
package cell411.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.LooperMode.Mode.INSTRUMENTATION_TEST;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;

import cell411.model.CountryInfo;

import com.melnedor.cell411.Host;
import com.melnedor.cell411.R;
import com.parse.server.ParseServerStandIn.Rec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.List;

/** sign up — form checks, country code, terms link, captcha, duplicate email, check-email dialog. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(INSTRUMENTATION_TEST)
public class RegisterFragmentTest {
  @Test
  public void signUpThroughCaptchaToCheckEmail() throws Exception {
    shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    Host.boot();
    Host.until("the login form", () -> Host.top() != null && Host.top().findViewById(R.id.txt_btn_login) != null);
    Host.click(R.id.txt_btn_sign_up);
    Host.until("the sign-up form", () -> Host.top().findViewById(R.id.et_mobile) != null);

    Host.click(R.id.lbl_terms_and_conditions_part_1);
    // The last system intent recorded by Host must carry the terms page address.
    assertEquals("https://app.server.example/terms", Host.smSystemIntents.get(Host.smSystemIntents.size() - 1).getDataString());

    Host.type(R.id.et_first_name, "Cat");
    Host.type(R.id.et_last_name, "Ng");
    // This email has no "@", so the form rejects it with a dialog before any captcha.
    Host.type(R.id.et_email, "catexample.com");
    Host.type(R.id.et_password, "pw123456");
    Host.type(R.id.et_mobile, "7700900123");
    Host.click(R.id.txt_btn_sign_up);
    Host.untilShown("Please enter a valid email address");
    Host.clickText("OK");

    Spinner country = Host.view(R.id.sp_country_code);
    // Selects the position of the GB entry within CountryInfo.getAll(). This assumes the spinner
    // lists countries in that same order.
    Host.run(() -> country.setSelection(CountryInfo.getAll().indexOf(
      CountryInfo.getAll().stream().filter(c -> c.iso.equals("GB")).findFirst().orElseThrow())));
    // The mixed-case email is expected to be stored and mailed in lower case.
    Host.type(R.id.et_email, "Cat@Example.com");
    Host.click(R.id.txt_btn_sign_up);
    captcha("too-short");  // an invalid token ends the check; nothing is sent
    Host.until("the captcha closed", () -> Host.dialog() == null);
    // No user with the email exists after the invalid token.
    assertEquals(0, users().size());
    Host.click(R.id.txt_btn_sign_up);
    captcha("tok-1234567890abcdef");
    Host.untilShown("We sent a confirmation link to cat@example.com.");
    // The national number 7700900123 with GB selected is stored as +447700900123.
    assertEquals("+447700900123", users().get(0).get("mobileNumber"));
    assertEquals("cat@example.com", Host.server().mail().get(0).to());
    Host.clickText("Back to login");
    Host.until("the login form", () -> Host.top().findViewById(R.id.txt_btn_login) != null);

    Host.click(R.id.txt_btn_sign_up);
    Host.until("the sign-up form", () -> Host.top().findViewById(R.id.et_mobile) != null);
    Host.type(R.id.et_first_name, "Cathy");
    Host.type(R.id.et_last_name, "Ng");
    Host.type(R.id.et_email, "cat@example.com");
    Host.type(R.id.et_password, "other123");
    // This number already starts with "+". The failure comes from the email being taken, and the
    // user count stays at 1.
    Host.type(R.id.et_mobile, "+15551234");
    Host.click(R.id.txt_btn_sign_up);
    captcha("tok-1234567890abcdef");
    Host.untilShown("Sign-up failed (duplicate). Please try again.");
    assertEquals(1, users().size());
    // After the failure the person stays on the sign-up form; the login form is not shown.
    assertNull(Host.top().findViewById(R.id.txt_btn_login));
  }

  /**
   * Returns up to five user records whose email is the lower-case address, which is enough to
   * count duplicates.
   */
  private static List<Rec> users() {
    return Host.server().find("_User", r -> "cat@example.com".equals(r.get("email")), null, 5);
  }

  /** The captcha page answers through the JavaScript interface the dialog adds to its WebView. */
  private static void captcha(String token) throws Exception {
    // Waits until a dialog is open and its view tree holds a WebView.
    Host.until("the captcha", () -> Host.dialog() != null && webView(Host.dialog().getWindow().getDecorView()) != null);
    Object page = Host.onMain(() -> shadowOf(webView(Host.dialog().getWindow().getDecorView())).getJavascriptInterface("AndroidBridge"));
    // The method is looked up on the object's runtime class. setAccessible lets the call go
    // through even when that class or method is not public.
    var onToken = page.getClass().getMethod("onToken", String.class);
    onToken.setAccessible(true);
    onToken.invoke(page, token);
    // Host.step lets the work started by the token run before the caller checks the result.
    Host.step();
  }

  /**
   * Depth-first search that returns the first WebView in the tree, or null. The instanceof pattern
   * on the recursive result also skips null returns.
   */
  private static WebView webView(View v) {
    if (v instanceof WebView w)
      return w;
    if (v instanceof ViewGroup g)
      for (int i = 0; i < g.getChildCount(); i++)
        if (webView(g.getChildAt(i)) instanceof WebView w)
          return w;
    return null;
  }
}
