package com.melnedor.cell411;

import static org.robolectric.annotation.LooperMode.Mode.INSTRUMENTATION_TEST;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** The start command: runs the app from its Application and launcher and prints each screen it shows. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(INSTRUMENTATION_TEST)
public class AppStart {
  @Test
  public void start() {
    Host.smEcho = true;
    Host.boot();
    Host.until("the permission request", () -> Host.top() != null && Host.top().findViewById(R.id.txt_btn_grant_access) != null);
    Host.echo();
    Host.click(R.id.txt_btn_grant_access);
    Host.grantRequested();
    Host.until("the login form", () -> Host.top() != null && Host.top().findViewById(R.id.txt_btn_login) != null);
    Host.echo();
  }
}
