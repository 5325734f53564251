package cell411.logic;

import static org.robolectric.annotation.LooperMode.Mode.INSTRUMENTATION_TEST;

import com.melnedor.cell411.Host;
import com.parse.server.ParseServerStandIn.Ptr;

import cell411.model.XPublicCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.List;
import java.util.Map;

/** what other people save on the server reaches the signed-in app's relationship graph and watchers. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(INSTRUMENTATION_TEST)
public class LiveDataTest {
  @Test
  public void othersChangesReachTheWatchers() {
    var srv = Host.server();
    String ann = Host.person("ann@example.com", "secret1", "Ann", "Lee");
    String bob = Host.person("bob@example.com", "secret2", "Bob", "Ray");
    Host.signIn("ann@example.com", "secret1");
    LiveQueryService live = LiveQueryService.req();
    Host.until("live data ready", live::isReady);

    // Bob puts Ann in his cell, then renames it.
    String cell = srv.saveAsMaster("PublicCell", null, Map.of("name", "Block Watch",
      "owner", new Ptr("_User", bob), "members", List.of(new Ptr("_User", ann))));
    Host.until("the cell watched", () -> names(live).equals(List.of("Block Watch")));
    srv.saveAsMaster("PublicCell", cell, Map.of("name", "Night Watch"));
    Host.until("the new name", () -> names(live).equals(List.of("Night Watch")));

    // Bob opens a chat with Ann: the room joins her rooms.
    String room = Host.chatRoom("bob@example.com", "secret2", ann);
    Host.until("the room watched", () -> live.getChatRoomWatcher().getValues().stream()
      .anyMatch(r -> r.getObjectId().equals(room)));

    // Bob removes her again.
    srv.saveAsMaster("PublicCell", cell, Map.of("members", List.of()));
    Host.until("the cell gone", () -> names(live).isEmpty()
      && live.getRelationWatcher().getRel(RelationWatcher.PUBLIC_CELLS).getRelatedIds().isEmpty());
  }

  private static List<String> names(LiveQueryService live) {
    return live.getPublicCellWatcher().getValues().stream().map(XPublicCell::getName).toList();
  }
}
