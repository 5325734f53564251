/*
 * Builds the chat-room query from the relation keyed "_User:connectedTo:ChatRoom:objectId:*" and
 * adds that relation to the inherited id tracking. It also observes the aggregated "Entity"
 * relation. On each notification from that relation, it walks the cached entities and calls
 * getChatRoom on every XEntity that has a chatRoom field. Live query events are handled by the
 * superclass first, and then the rooms relation is fired.
 */
package cell411.logic;

import cell411.logic.rel.AggRel;
import cell411.logic.rel.Key;
import cell411.logic.rel.Rel;
import cell411.model.XChatRoom;
import cell411.model.XEntity;

import com.parse.ParseQuery;
import com.parse.model.ObjectEvent;
import com.parse.model.ParseObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nonnull;

public class ChatRoomWatcher extends Watcher<XChatRoom> implements MyObserver {
  private final Rel mRooms;
  private final AggRel mEntityRel;
  public ChatRoomWatcher(@Nonnull RelationWatcher relationWatcher) {
    super(relationWatcher, "ChatRooms", XChatRoom.class);
    mRooms = relationWatcher.getRel(Key.create("_User:connectedTo:ChatRoom:objectId:*"));
    mIds.addRels(mRooms);
    mEntityRel=mRelationWatcher.getAggRel("Entity");
    mEntityRel.addObserver(this);
  }
  public Rel getRooms() {
    return mRooms;
  }
  @Override
  public void update(MyObservable o, Object arg){
    // Notifications from any other observable are ignored, so only the Entity relation drives this
    // pass.
    if(o != mEntityRel)
      return;
    Iterator<String> it = mEntityRel.idIterator();
    while(it.hasNext()){
      String id = it.next();
      ParseObject object = ParseObject.getIfExists(id);
      // The instanceof check also rejects a null result, so ids with no cached object, or with an
      // object that is not an XEntity, are skipped.
      if(!(object instanceof XEntity))
        continue;
      XEntity entity = ((XEntity) object);
      if(object.has("chatRoom")){
        entity.getChatRoom();
      }
    }
  }
  @Override
  public synchronized ParseQuery<XChatRoom> createQuery(Set<String> dirty) {
    return directQuery();
  }
  @Override
  public ParseQuery<XChatRoom> directQuery() {
    ParseQuery<XChatRoom> query = XChatRoom.q();
    Collection<String> ids = mRooms.getRelatedIds();
    // An empty relation is never passed as an empty contained-in list; the query is instead
    // restricted to objectId equal to the literal "none".
    if(ids.isEmpty())
      query.whereEqualTo("objectId", "none");
    else
      query.whereContainedIn("objectId", ids);
    return query;
  }
  @Override
  public synchronized void onEvents(ObjectEvent<XChatRoom> event) {
    super.onEvents(event);
    // Fires the rooms relation only after the superclass has processed the event.
    mRooms.fire();
  }
  @Override
  protected synchronized Set<String> getIds(boolean dirty) {
    // A fixed "x" entry is added to the set returned by the superclass, so the returned set always
    // has at least one element.
    Set<String> set=super.getIds(dirty);
    set.add("x");
    return set;
  }
}
