package com.melnedor.cell411;

import static org.robolectric.annotation.LooperMode.Mode.INSTRUMENTATION_TEST;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** start-up to the login screen and, once signed in and consented, to the main screen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(INSTRUMENTATION_TEST)
public class StartUpTest {
  @Test
  public void signedInAndConsentedReachesMainScreen() {
    Host.person("ann@example.com", "secret1", "Ann", "Lee");
    Host.smEcho = true;
    Host.signIn("ann@example.com", "secret1");
    Host.echo();
  }
}
