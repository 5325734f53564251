/*
 * Covers stream destinations and the catalogue of streaming presets. StreamDestination.validate
 * returns an error message or null. StreamServices.parse reads preset JSON: it refuses presets
 * without a usable RTMP server, fills defaults, and offers exact lookup by name plus a search.
 */
package cell411.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;

/** StreamDestination's checks and URLs; StreamServices' parsing, lookup and search of the presets. */
public class StreamServicesTest {
  private static List<String> names(List<StreamService> services) {
    return services.stream().map(s -> s.name).toList();
  }

  @Test
  public void destinationChecksUrlKeyAndProvider() {
    // Each case breaks one field. The URL is trimmed and its scheme compared without case, so
    // RTMPS with spaces passes.
    assertEquals("ingest URL is required", StreamDestination.validate("P", " ", "k"));
    assertEquals("ingest URL must start with rtmp:// or rtmps://", StreamDestination.validate("P", "http://h/live", "k"));
    assertEquals("stream key is required", StreamDestination.validate("P", "rtmp://h/live", ""));
    assertEquals("provider is required", StreamDestination.validate(" ", "rtmp://h/live", "k"));
    assertNull(StreamDestination.validate("P", "  RTMPS://h/live ", "k"));
    // Where the static check returns a message, the constructor throws on a non-RTMP URL.
    assertThrows(IllegalArgumentException.class, () -> new StreamDestination("P", "ftp://h", "k", null, null, null, false));
    // The constructor does not need a provider.
    assertNull(new StreamDestination(null, "rtmp://h/live", "k", null, null, null, false).validate());
  }

  @Test
  public void pushUrlJoinsTheKeyAndItsTextsHideIt() {
    StreamDestination d = new StreamDestination("P", " rtmp://h/live// ", " s3cret ", "me", "pw", null, true);
    assertEquals("rtmp://h/live/s3cret", d.pushUrl());
    assertEquals("rtmp://h/live/<key>", d.redactedPushUrl());
    assertFalse(d.toString().contains("s3cret") || d.toString().contains("pw,"));
  }

  @Test
  public void bundledPresetsParseWithTheirProfiles() throws Exception {
    // The asset path is relative, so the test needs the module folder as its working directory.
    StreamServices s = StreamServices.parse(Files.readString(Path.of("src/main/assets/stream-services.json")));
    assertEquals(1, s.formatVersion);
    assertEquals(List.of("Example Live", "Example Video"), names(s.common()));
    StreamService live = s.find("Example Live");
    assertEquals("rtmps://live.example.com:443/app", live.servers.get(0).url);
    assertEquals(Integer.valueOf(4500), live.recommended.bitrateMatrix.get(0).maxBitrateKbps);
    // find is exact and case-sensitive. A preset may lack recommended settings, in which case that
    // field is null.
    assertNull(s.find("example live"));
    assertNull(s.find("Example Community TV").recommended);
    assertEquals(List.of("Example Live"), names(s.search("  EXLIVE ")));
    // search ignores case and surrounding spaces and reaches Example Community TV, which common()
    // leaves out. A blank query finds nothing.
    assertEquals(List.of("Example Live", "Example Video", "Example Community TV"), names(s.search("example")));
    assertTrue(s.search(" ").isEmpty());
  }

  @Test
  public void presetsOutOfShapeAreRefusedAndDefaultsFilled() throws Exception {
    // An https server URL, an empty server list and a missing services array are each refused with
    // JSONException.
    assertThrows(JSONException.class, () -> StreamServices.parse("{\"services\":[{\"name\":\"W\",\"servers\":[{\"url\":\"https://w\"}]}]}"));
    assertThrows(JSONException.class, () -> StreamServices.parse("{\"services\":[{\"name\":\"E\",\"servers\":[]}]}"));
    assertThrows(JSONException.class, () -> StreamServices.parse("{}"));
    // Defaults traced: no formatVersion gives 0, and the unnamed server is called Default.
    // altNames comes out empty, and the non-object 1 in bitrateMatrix is dropped, leaving one
    // entry whose missing fps stays null.
    StreamServices s = StreamServices.parse("{\"services\":[{\"name\":\"R\",\"servers\":[{\"url\":\"RTMP://r/x\"}],"
      + "\"recommended\":{\"bitrateMatrix\":[1,{\"res\":\"640x360\"}]}}]}");
    StreamService r = s.find("R");
    assertEquals(0, s.formatVersion);
    assertEquals("Default", r.servers.get(0).name);
    assertTrue(r.altNames.isEmpty());
    assertEquals(1, r.recommended.bitrateMatrix.size());
    assertNull(r.recommended.bitrateMatrix.get(0).fps);
  }
}
