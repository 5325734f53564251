/*
 * Robolectric tests of LocalNetworkAccess: which endpoint URLs count as private or link-local, and
 * that ensure returns true without requesting any permission at the SDK level Robolectric runs.
 */
package cell411.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalNetworkAccessTest {
  @Test
  public void privateAndLinkLocalHostsOnly() {
    // Covers 10/8, 172.16/12, 192.168/16, 169.254/16, 100.64/10, ".local" names and IPv6
    // link-local and unique-local; the 172 and 100 pairs hit both ends of their ranges.
    String[] yes = {"http://10.1.2.3/", "http://192.168.0.5:1337/parse", "http://172.16.0.1/", "http://172.31.255.255/",
      "http://169.254.1.1/", "http://100.64.0.1/", "http://100.127.0.1/", "http://nas.local/", "http://[fe80::1]/",
      "http://[fd12::3]/", "http://[FC00::1]/"};
    // Just outside each range (172.15, 172.32, 100.128), plus an octet over 255, names that only
    // look like addresses, a public IPv6 address, a non-URL and a mailto.
    String[] no = {"https://app.server.example/parse/", "http://172.15.0.1/", "http://172.32.0.1/", "http://192.169.0.1/",
      "http://100.128.0.1/", "http://8.8.8.8/", "http://fd.example/", "http://10.0.0.256/", "http://a.b.c.d/",
      "http://[2001:db8::1]/", "not a url", "mailto:x@10.0.0.1"};
    for (String url : yes)
      assertTrue(url, LocalNetworkAccess.isPrivateEndpoint(url));
    for (String url : no)
      assertEquals(url, false, LocalNetworkAccess.isPrivateEndpoint(url));
  }

  @Test
  public void belowApi37ProceedsWithoutAsking() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    assertTrue(LocalNetworkAccess.ensure(activity, "http://192.168.0.5/parse/"));
    assertNull(shadowOf(activity).getLastRequestedPermission());
  }
}
