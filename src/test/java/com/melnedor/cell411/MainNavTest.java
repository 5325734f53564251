/*
 * Walks the main screen's drawer as Ann. It first checks the header, then the in-app pages (Know
 * Your Rights, About, Home). Next come the items that hand off to system screens, read back from
 * Host.smSystemIntents (FAQ browser, share chooser), then the QR placeholder dialog. Last is log
 * out, which should return to the login form with no current Parse user.
 */
package com.melnedor.cell411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.annotation.LooperMode.Mode.INSTRUMENTATION_TEST;

import android.content.Intent;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import com.parse.Parse;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/** The main screen, drawer header and every menu action, log out; about and know your rights. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(INSTRUMENTATION_TEST)
@Config(qualifiers = "h1000dp")
public class MainNavTest {
  @Test
  public void drawerHeaderAndMenuActions() {
    // Uses createUser directly rather than Host.person because the extra bloodType field is needed
    // for the header check.
    Host.server().createUser("ann@example.com", "secret1", "ann@example.com", true,
      Map.of("firstName", "Ann", "lastName", "Lee", "bloodType", "O-"));
    Host.signIn("ann@example.com", "secret1");

    // Opens the drawer without animation so its header text is visible to screen() on the next
    // step.
    Host.run(() -> ((DrawerLayout) Host.top().findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false));
    // The header shows the name, email, blood group and the version name with its code.
    Host.untilShown("Ann Lee | ann@example.com | Blood group: | O- | 20.100.20 (2010020)");
    Host.drawer("Know Your Rights");
    Host.untilShown("You have the right to remain silent.");
    Host.drawer("About");
    Host.untilShown("Version 20.100.20 (2010020)");
    Host.drawer("Home");
    // Home should leave the map page alone: a frame depth of 1, no About text left, and the Map
    // Browse title.
    Host.until("the map page alone", () -> ((Cell411Activity) Host.top()).getFragmentFrame().getDepth() == 1
      && !Host.screen().contains("Version") && Host.top().getTitle().equals("Map Browse"));

    Host.drawer("FAQ & Tutorials");
    // Host keeps started intents without a component as system intents, newest last; the FAQ item
    // should carry faq_url as its data.
    Intent web = Host.smSystemIntents.get(Host.smSystemIntents.size() - 1);
    assertEquals(Host.app().getString(R.string.faq_url), web.getDataString());
    Host.drawer("Share This App");
    // The share goes through a chooser, so the actual share intent sits in the chooser's
    // EXTRA_INTENT, and its subject should name the version.
    Intent share = Host.smSystemIntents.get(Host.smSystemIntents.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).contains("20.100.20"));
    Host.drawer("Generate QR Code");
    // The QR item currently shows a placeholder dialog, closed with OK.
    Host.untilShown("still need to do qr codes");
    Host.clickText("OK");

    Host.drawer("Log Out");
    Host.until("the login form", () -> Host.top() instanceof LoginActivity && Host.screen().contains("Log In"));
    // Logging out must also clear Parse's current user, not just show the login form.
    assertNull(Parse.getCurrentUser());
  }
}
