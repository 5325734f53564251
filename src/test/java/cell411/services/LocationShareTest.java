/*
 * Signs Ann in and waits for the Location sharing notification, which shows sharing is running.
 * Fixes fed through Host.fix must each appear as her location on the server. Time is advanced with
 * Host.elapse between fixes. Once the Settings switch turns sharing off, a later fix must leave
 * the stored location unchanged.
 */
package cell411.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.LooperMode.Mode.INSTRUMENTATION_TEST;

import android.app.NotificationManager;

import com.melnedor.cell411.Host;
import com.melnedor.cell411.R;
import com.parse.model.ParseGeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** while sharing is on, each location fix is saved to the signed-in user; switched off, none is. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(INSTRUMENTATION_TEST)
public class LocationShareTest {
  @Test
  public void fixesAreSavedWhileSharing() {
    var srv = Host.server();
    String ann = Host.person("ann@example.com", "secret1", "Ann", "Lee");
    Host.signIn("ann@example.com", "secret1");
    NotificationManager nm = Host.app().getSystemService(NotificationManager.class);
    Host.until("the sharing notice", () -> shadowOf(nm).getAllNotifications().stream()
      .anyMatch(n -> "Location sharing".equals(shadowOf(n).getContentTitle())));

    Host.fix(40.71, -74.00);
    Host.until("the first fix saved", () -> new ParseGeoPoint(40.71, -74.00).equals(srv.get(ann).data.get("location")));
    Host.elapse(6000); // the app asks the GPS for a fix every five seconds
    Host.fix(40.72, -74.01);
    Host.until("the next fix saved", () -> new ParseGeoPoint(40.72, -74.01).equals(srv.get(ann).data.get("location")));

    Host.drawer("Settings");
    Host.click(R.id.sw_auto_location); // sharing off
    // Elapsing past the fix interval before the fix means the app would have asked for a fix again
    // if sharing were still on.
    Host.elapse(6000);
    Host.fix(40.73, -74.02);
    // A fixed pause is used instead of a wait, because the expected result is that nothing
    // changes.
    Host.pause(500);
    assertEquals(new ParseGeoPoint(40.72, -74.01), srv.get(ann).data.get("location"));
  }
}
