/*
 * Tests work on the relationship graph directly, with no server involved. Keys are parsed from
 * five colon-separated fields and interned, so the same text yields the same object. Rels come
 * from a shared map keyed by Key, and an AggRel follows the union of its parts and notifies its
 * own observers. RelationWatcher hands out a Rel per key and round-trips them through a JSON cache
 * file, which clear() deletes.
 */
package cell411.logic;

import static cell411.logic.RelationWatcher.FRIENDS;
import static cell411.logic.RelationWatcher.REQUESTS_TO_ME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cell411.json.JSONArray;
import cell411.json.JSONObject;
import cell411.logic.rel.AggRel;
import cell411.logic.rel.Key;
import cell411.logic.rel.Rel;
import cell411.utils.io.TimeLog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The relationship graph: Keys, Rels, their union, and RelationWatcher's cache file. */
public class RelationGraphTest {
  @Rule
  public TemporaryFolder mTmp = new TemporaryFolder();
  /**
   * loadFromCache needs a TimeLog; backing it with a ByteArrayOutputStream keeps its output in
   * memory.
   */
  private final TimeLog mLog = new TimeLog(new ByteArrayOutputStream());

  @Test
  public void keysAreFiveFieldSpecsInternedAndOrdered() {
    // Parsing the full text of FRIENDS returns that very instance, which shows Keys are interned.
    // Three fields, or null, are refused with IllegalArgumentException.
    assertSame(FRIENDS, Key.create("_User:friends:_User:objectId:*"));
    assertThrows(IllegalArgumentException.class, () -> Key.create("_User:friends:_User"));
    assertThrows(IllegalArgumentException.class, () -> Key.create(null));
    // Keys have an order, and CHAT_ROOMS must sort before FRIENDS.
    assertTrue(RelationWatcher.CHAT_ROOMS.compareTo(FRIENDS) < 0);
  }

  @Test
  public void relsFireOnlyOnChangeAndTheirUnionFollows() {
    // Rel.getMap() is shared, so asking twice with equal keys must give the same Rel, as the next
    // line checks.
    Rel a = Rel.getMap().getRel(Key.create("T:a:X:objectId:*"));
    Rel b = Rel.getMap().getRel(Key.create("T:b:X:objectId:*"));
    assertSame(a, Rel.getMap().getRel(Key.create("T:a:X:objectId:*")));
    AggRel both = new AggRel("both", a, b);
    List<String> fired = new ArrayList<>();
    a.addObserver((o, arg) -> fired.add("a"));
    both.addObserver((o, arg) -> fired.add("both"));
    // Firing trace: this first set changes a, so a and both fire. The identical second set and
    // removing the absent id 9 fire nothing. Setting b fires both once more.
    a.setRelatedIds(List.of("1", "2"));
    a.setRelatedIds(List.of("1", "2"));
    a.removeId("9");
    b.setRelatedIds(List.of("2", "3"));
    // Sorting makes the check independent of whether a's observer or the union's observer runs
    // first.
    assertEquals(List.of("a", "both", "both"), fired.stream().sorted().toList());
    List<String> ids = new ArrayList<>();
    // The union yields 2 only once, although a and b both hold it.
    both.idIterator().forEachRemaining(ids::add);
    assertEquals(List.of("1", "2", "3"), ids);
    a.removeId("1");
    assertEquals(List.of("2"), new ArrayList<>(a.getRelatedIds()));
  }

  @Test
  public void theGraphSurvivesInItsCacheFileUntilCleared() {
    // The relations folder does not exist yet, so the file.isFile() check after saving shows that
    // saveToCache creates parent folders.
    File file = new File(mTmp.getRoot(), "relations/u1.json");
    RelationWatcher graph = new RelationWatcher(file);
    assertFalse(graph.cacheExists());
    graph.getRel(FRIENDS).setRelatedIds(List.of("b", "c"));
    graph.getRel(REQUESTS_TO_ME).setRelatedIds(List.of("r1"));
    // A successful save leaves no backup file beside the cache.
    graph.saveToCache();
    assertTrue(file.isFile());
    assertFalse(graph.getBackupFile().exists());

    // Removing ids from the graph drops them from whichever relation holds them. Reloading then
    // restores b, c and r1, so loading replaces what is in memory.
    graph.removeId("b");
    graph.removeId("r1");
    graph.loadFromCache(mLog);
    assertEquals(List.of("b", "c"), new ArrayList<>(graph.getRel(FRIENDS).getRelatedIds()));
    assertEquals(List.of("r1"), new ArrayList<>(graph.getRel(REQUESTS_TO_ME).getRelatedIds()));

    // A stored graph that leaves a relation out empties it.
    graph.saveToCache(new JSONObject().put(FRIENDS.toString(), new JSONArray().put("d")));
    // The explicit JSON object becomes the cache contents. Loading it replaces FRIENDS' b and c
    // with d alone.
    graph.loadFromCache(mLog);
    assertEquals(List.of("d"), new ArrayList<>(graph.getRel(FRIENDS).getRelatedIds()));
    assertTrue(graph.getRel(REQUESTS_TO_ME).getRelatedIds().isEmpty());

    // clear() removes the cache file and empties the relations, as FRIENDS shows. A later save
    // writes no file.
    graph.clear();
    assertFalse(file.exists());
    assertTrue(graph.getRel(FRIENDS).getRelatedIds().isEmpty());
    graph.saveToCache();
    assertFalse(file.exists());
  }
}
