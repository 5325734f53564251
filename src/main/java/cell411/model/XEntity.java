package cell411.model;

import cell411.enums.EntityType;

import com.parse.model.ParseObject;

/** Something a chat room can belong to: cells, alerts and users. */
public interface XEntity extends IObject {
  String getEntityName();

  EntityType getType();

  /** The room in the entity's "chatRoom" pointer, loaded if needed; null without one. */
  default XChatRoom getChatRoom() {
    ParseObject self = (ParseObject) this;
    if (!self.has("chatRoom") || !(self.get("chatRoom") instanceof XChatRoom room))
      return null;
    try {
      room.fetchIfNeeded();
    } catch (Exception ignored) {
      // Offline: the room stays a pointer.
    }
    return room;
  }
}
