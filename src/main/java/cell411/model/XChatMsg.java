/*
 * Wraps a stored ChatMsg object, reading and writing its room, owner and text fields, and q()
 * starts a query over that class.
 */
package cell411.model;

import com.parse.ParseClassName;
import com.parse.ParseQuery;

/** One message of a chat room. */
@ParseClassName("ChatMsg")
public class XChatMsg extends XObject {
  public static ParseQuery<XChatMsg> q() {
    return ParseQuery.getQuery(XChatMsg.class);
  }

  public XChatRoom getChatRoom() {
    // Null when the field is absent or holds something other than an XChatRoom.
    return getPointer("chatRoom", XChatRoom.class);
  }

  public void setChatRoom(XChatRoom room) {
    put("chatRoom", room);
  }

  public XUser getOwner() {
    return getPointer("owner", XUser.class);
  }

  public void setOwner(XUser owner) {
    put("owner", owner);
  }

  public String getText() {
    return getString("text");
  }

  public void setText(String text) {
    put("text", text);
  }
}
