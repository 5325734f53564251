/*
 * Shows the newest 100 messages of one chat room, oldest first, fetching them on a background
 * thread. A live-query subscription on the room's messages calls reload on each event while the
 * view exists. onDestroyView unsubscribes through the client, using the same query object that was
 * subscribed. Sending saves a new message in the background and clears the field only after the
 * save succeeds; the list is refreshed by the next reload.
 */
package cell411.ui.chat;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cell411.logic.LiveQueryService;
import cell411.logic.ParseObjectSubscription;
import cell411.model.XChatMsg;
import cell411.model.XChatRoom;
import cell411.model.XUser;
import cell411.ui.base.BaseFragment;
import cell411.ui.base.Reloadable;
import cell411.utils.concurrent.ThreadUtil;

import com.melnedor.cell411.R;
import com.parse.ParseQuery;
import com.parse.livequery.ParseLiveQueryClient;
import com.parse.model.ParseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The messages of the chat room in the "objectId" argument: sender and text, newest last, followed
 * live while the view exists; the field and send button add the person's own message.
 */
public class ChatFragment extends BaseFragment implements Reloadable {
    private String mRoomId;
    private ParseLiveQueryClient mClient;
    private ParseQuery<XChatMsg> mFollowed;

    public ChatFragment() {
        super(R.layout.fragment_chat);
    }

    @Override
    public void onViewCreated(@Nonnull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The send button is wired before the null check, so it works even without a room id;
        // send() itself then does nothing.
        mRoomId = getArguments() == null ? null : getArguments().getString("objectId");
        findViewById(R.id.btn_send_message).setOnClickListener(v -> send());
        if (mRoomId == null)
            return;
        LiveQueryService service = LiveQueryService.req();
        mClient = service.getClient();
        // Kept in a field because unsubscribing in onDestroyView needs this exact query object.
        mFollowed = XChatMsg.q().whereEqualTo("chatRoom", ParseObject.createWithoutData(XChatRoom.class, mRoomId));
        // Any event for a message in the room triggers a full reload, which fetches off the main
        // thread.
        new ParseObjectSubscription<>(service, mFollowed, event -> reload());
    }

    @Override
    public void onDestroyView() {
        // mClient is only set on the path that sets mFollowed, so checking mFollowed also covers
        // the case with no room id.
        if (mFollowed != null)
            mClient.unsubscribe(mFollowed);
        mFollowed = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    @Override
    public void reload() {
        String roomId = mRoomId;
        if (roomId == null)
            return;
        ThreadUtil.onExec(() -> {
            try {
                XChatRoom room = XChatRoom.q().get(roomId);
                // Sorting newest first with a limit of 100 keeps the latest messages: with 150 in
                // the room, the 50 oldest are left out.
                List<XChatMsg> msgs = new ArrayList<>(XChatMsg.q().whereEqualTo("chatRoom", room)
                        .include("owner").orderByDescending("createdAt").setLimit(100).find());
                // Reversing puts the newest message last, at the bottom of the list.
                Collections.reverse(msgs);
                ThreadUtil.onMain(() -> show(room, msgs));
            } catch (Exception e) {
                ThreadUtil.onMain(() -> showAlertDialog("Chat", "The chat could not be loaded: " + e.getMessage()));
            }
        });
    }

    /** Saves the field's text as the current user's message in the room; a blank text is not sent. */
    private void send() {
        EditText field = findViewById(R.id.et_chat_message);
        // Trimmed, so text of only spaces counts as blank and is not sent.
        String text = field.getText().toString().trim();
        String roomId = mRoomId;
        if (text.isEmpty() || roomId == null)
            return;
        ThreadUtil.onExec(() -> {
            try {
                XChatMsg msg = new XChatMsg();
                msg.setOwner(XUser.reqCurrentUser());
                // A pointer made from the id alone links the message to the room without fetching
                // the room.
                msg.setChatRoom(ParseObject.createWithoutData(XChatRoom.class, roomId));
                msg.setText(text);
                msg.save();
                // The field keeps the text when the save fails, so it can be sent again.
                ThreadUtil.onMain(() -> field.setText(""));
            } catch (Exception e) {
                ThreadUtil.onMain(() -> showAlertDialog("Chat", "The message could not be sent: " + e.getMessage()));
            }
        });
    }

    private void show(XChatRoom room, List<XChatMsg> msgs) {
        // Results arriving after the view is gone are dropped.
        if (getView() == null)
            return;
        TextView title = findViewById(R.id.chat_conversation_title);
        title.setText(room.getDisplayName());
        findViewById(R.id.txt_empty).setVisibility(msgs.isEmpty() ? View.VISIBLE : View.GONE);
        LinearLayout list = findViewById(R.id.msg_view);
        // Rows are rebuilt from scratch on each reload so messages are not listed twice.
        list.removeAllViews();
        for (XChatMsg msg : msgs) {
            XUser owner = msg.getOwner();
            TextView row = new TextView(requireContext());
            // A message without a loaded owner is shown with "?" as the sender.
            row.setText((owner == null ? "?" : owner.getName()) + ": " + msg.getText());
            row.setPadding(0, 8, 0, 8);
            list.addView(row);
        }
    }
}
