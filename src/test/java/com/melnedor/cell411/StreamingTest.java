/*
 * Runs one going-live session against a local TCP listener that only notes connecting and closing.
 * The user's own alert opens its detail, and go live leads to the streaming screen. Start connects
 * to the listener, posts the watch link to the alert's chat and writes a local mp4 copy. A second
 * tap on the same button disconnects.
 */
package com.melnedor.cell411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.annotation.LooperMode.Mode.INSTRUMENTATION_TEST;

import android.os.Environment;

import cell411.streaming.StreamDestination;
import cell411.streaming.StreamDestinationStore;
import cell411.ui.alert.AlertDetailFragment;
import cell411.ui.base.FragmentFactory;

import com.parse.server.ParseServerStandIn;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** going live for one's alert streams to the RTMP endpoint, keeps a local copy and posts the watch link. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(INSTRUMENTATION_TEST)
public class StreamingTest {
  @Test
  public void liveWithLocalCopyAndWatchLink() throws Exception {
    // Port 0 takes any free port, read back below for the destination URL; the listener accepts
    // only loopback connections, and a backlog of 1 is enough for the single one expected.
    ServerSocket endpoint = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    CountDownLatch connected = new CountDownLatch(1), closed = new CountDownLatch(1);
    // Accepts one connection, drains it until end of stream and signals both moments through the
    // latches; errors are swallowed, so a failed accept just leaves the latches unreleased.
    Thread server = new Thread(() -> {
      try (Socket s = endpoint.accept(); InputStream in = s.getInputStream()) {
        connected.countDown();
        while (in.read() != -1) {
          // an RTMP server would read the stream here
        }
        closed.countDown();
      } catch (Exception ignored) {
      }
    });
    // A daemon thread cannot keep the JVM alive if no connection ever arrives.
    server.setDaemon(true);
    server.start();
    String ann = Host.person("ann@example.com", "secret1", "Ann", "Lee");
    // An alert owned by the signed-in user, so it counts as that user's own alert.
    String alert = Host.server().saveAsMaster("Alert", null, Map.of("owner", new ParseServerStandIn.Ptr("_User", ann),
      "problemType", "Fire", "headline", "Smoke on Elm St"));
    Host.signIn("ann@example.com", "secret1");
    // The destination points at the listener's port; its watch URL is what must later appear in
    // the chat.
    StreamDestinationStore.open(Host.app()).save(new StreamDestination("Custom RTMP/RTMPS",
      "rtmp://127.0.0.1:" + endpoint.getLocalPort() + "/live", "k-secret", null, null, "https://watch.example/ann", true));

    // The map opens the alert detail this way for a tapped alert.
    Host.run(() -> ((Cell411Activity) Host.top()).push(FragmentFactory.fromClass(AlertDetailFragment.class).setObjectId(alert)));
    Host.untilShown("Smoke on Elm St");
    Host.click(R.id.fab_go_live);
    Host.until("the streaming screen", () -> Host.screen().contains("[StreamingActivity]"));
    // The streaming screen asks for permissions, which are granted here before it reports Ready.
    Host.grantRequested();
    Host.untilShown("Ready | Start");
    Host.click(R.id.stream_btn_start);
    Host.untilShown("Live | Stop");
    // The app's connection must reach the listener within 5 seconds of going live.
    assertTrue(connected.await(5, TimeUnit.SECONDS));
    // Polls until the alert's chat holds a message of exactly "Live now: " plus the watch URL.
    Host.until("the watch link in the alert's chat", () -> Host.server().find("ChatMsg",
      m -> "Live now: https://watch.example/ann".equals(m.get("text")), null, 1).size() == 1);
    File[] copies = new File(Host.app().getExternalFilesDir(Environment.DIRECTORY_MOVIES), "cell411").listFiles();
    assertEquals(1, copies.length);
    // One local copy, named stream- with digits and .mp4, and not empty.
    assertTrue(copies[0].getName().matches("stream-\\d+\\.mp4") && copies[0].length() > 0);

    Host.click(R.id.stream_btn_start);
    Host.untilShown("Disconnected | Start");
    // Stopping must close the connection, which the listener sees as end of stream.
    assertTrue(closed.await(5, TimeUnit.SECONDS));
    endpoint.close();
  }
}
