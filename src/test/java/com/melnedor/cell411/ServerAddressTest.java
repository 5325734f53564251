/*
 * Pins down how ServerAddress.normalize turns what a user types into one canonical URL, and which
 * inputs it rejects with which message.
 */
package com.melnedor.cell411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ServerAddressTest {
  @Test
  public void normalizesToCanonicalForm() {
    // Surrounding spaces go, https is assumed and a trailing slash is added.
    assertEquals("https://app.server.example/", ServerAddress.normalize("  app.server.example "));
    // Scheme and host are lower-cased, the default port 443 is dropped and the double slash
    // collapsed.
    assertEquals("https://app.server.example/parse/", ServerAddress.normalize("HTTPS://App.Server.Example:443//parse"));
    assertEquals("http://10.0.0.2:1337/parse/", ServerAddress.normalize("http://10.0.0.2:1337/parse/"));
    assertEquals("http://host.example/a/b/", ServerAddress.normalize("http://host.example:80/a//b"));
    // Port 80 is the default only for http, so with https it is kept.
    assertEquals("https://host.example:80/", ServerAddress.normalize("https://host.example:80"));
    String once = ServerAddress.normalize("Host.Example:8443//x");
    // Normalizing an already normalized address changes nothing.
    assertEquals(once, ServerAddress.normalize(once));
  }

  @Test
  public void refusesWhatIsNoServerAddress() {
    String[][] cases = {
      {null, "Enter the server address, e.g. https://app.server.example/parse/"},
      {"   ", "Enter the server address, e.g. https://app.server.example/parse/"},
      {"ftp://host.example/", "The address must start with https:// or http://."},
      {"https:///parse", "The address needs a server name, e.g. app.server.example."},
      {"https://user@host.example/", "The address must not contain a user name, '?' or '#'."},
      {"https://host.example/parse?x=1", "The address must not contain a user name, '?' or '#'."},
      {"https://host.example/parse#top", "The address must not contain a user name, '?' or '#'."},
      {"https://host example/", "That is not a valid web address."},
    };
    // Each case pairs an input with the exact message of the IllegalArgumentException it must
    // raise.
    for (String[] c : cases)
      assertEquals(c[1], assertThrows(IllegalArgumentException.class, () -> ServerAddress.normalize(c[0])).getMessage());
  }
}
