/*
 * Parse "ChatRoom" record naming a chat and pointing at the entity it belongs to by id and class.
 * getDisplayName picks the title to show: the other participant's name for user-to-user rooms,
 * otherwise the linked entity's name, otherwise the stored name. getEntity resolves the entity id
 * through Parse and caches the result.
 */
package cell411.model;

import cell411.utils.collect.WeakList;

import com.parse.Parse;
import com.parse.ParseClassName;
import com.parse.ParseQuery;
import com.parse.model.ParseObject;

import java.util.List;

@ParseClassName("ChatRoom")
public class XChatRoom extends XObject {
    static WeakList<XChatRoom> smInstances = new WeakList<>();
    XEntity mEntity;

    static XChatRoom forEntity(XEntity entity) {
        return null;
    }

    public static ParseQuery<XChatRoom> q() {
        return ParseQuery.getQuery(XChatRoom.class);
    }

    public String getName() {
        return getString("name");
    }

    public String getDisplayName() {
        // Rooms whose entity class is "_User" are direct chats, so the title is the first
        // participant id that is not the current user, resolved to that user's name.
        if ("_User".equals(getEntityClass())) {
            List<String> ids = getList("participantIds");
            XUser me = XUser.getCurrentUser();
            if (ids != null && me != null) {
                for (String id : ids) {
                    if (!id.equals(me.getObjectId())) {
                        XUser peer = (XUser) Parse.getObject(id);
                        if (peer != null) {
                            return peer.getName();
                        }
                    }
                }
            }
        }

        // Direct chats with no resolvable peer also reach this fallback.
        XEntity entity = getEntity();
        return entity == null ? getName() : entity.getEntityName();
    }


    private void setName(String name) {
        put("name", name);
    }

    public String getEntityId() {
        return getString("entityId");
    }

    public String getEntityClass() {
        return getString("entityClass");
    }

    public XEntity getEntity() {
        // Only a successful lookup is cached; a missing id or an object that is not an XEntity
        // returns null and is looked up again on the next call.
        if (mEntity != null) {
            return mEntity;
        }
        String id = getEntityId();
        if (id == null) {
            return null;
        }
        ParseObject object = Parse.getObject(id);
        if (object instanceof XEntity) {
            mEntity = (XEntity) object;
        }
        return mEntity;
    }

}
