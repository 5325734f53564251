/*
 * Main screen, built as a selection of three page fragments. openChat asks the server for an
 * entity's chat room on an executor thread and pushes a chat page for it on the main thread. The
 * nested AlertTypeFragment builds one coloured button per problem type, and each button pushes the
 * alert-issuing page with that type as its argument.
 */
package cell411.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cell411.enums.ProblemType;
import cell411.model.XEntity;
import cell411.ui.alert.AlertIssuingFragment;
import cell411.ui.base.BaseFragment;
import cell411.ui.base.FragmentFactory;
import cell411.ui.base.XSelectFragment;
import cell411.ui.chat.ChatFragment;
import cell411.ui.friend.FriendSearchFragment;
import cell411.ui.map.MapBrowseFragment;
import cell411.ui.widget.ProblemTypeInfo;
import cell411.utils.concurrent.ThreadUtil;

import com.parse.ParseCloud;
import com.parse.model.ParseObject;
import com.melnedor.cell411.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The signed-in main screen: the map, the alert-type choice and friends, one page at a time.
 */
public class MainFragment extends XSelectFragment {
    public MainFragment() {
        super(R.layout.fragment_main);
    }

    @Override
    public List<Class<? extends BaseFragment>> getTypes() {
        // A new list on each call, holding the pages in this order: map, alert types, friend
        // search.
        List<Class<? extends BaseFragment>> types = new ArrayList<>();
        types.add(MapBrowseFragment.class);
        types.add(AlertTypeFragment.class);
        types.add(FriendSearchFragment.class);
        return types;
    }

    /**
     * Gets (or makes) the entity's chat room on the server, then shows it.
     */
    public void openChat(XEntity entity) {
        // Throws ClassCastException when an XEntity is not a ParseObject. The cast runs before the
        // background task, so the exception reaches the caller rather than the error dialog.
        ParseObject object = (ParseObject) entity;
        ThreadUtil.onExec(() -> {
            try {
                Map<String, Object> params = new HashMap<>();
                params.put("entityClass", object.getClassName());
                params.put("entityId", object.getObjectId());
                // A blocking cloud call, which is why it runs on the executor thread and not the
                // main one.
                Map<?, ?> res = ParseCloud.run("ensureChatRoom", params);
                Object roomId = res == null ? null : res.get("roomId");
                // A missing, non-string or empty roomId counts as failure. For example, a reply
                // without roomId ends in the dialog text "That chat could not be opened: no chat
                // room".
                if (!(roomId instanceof String id) || id.isEmpty())
                    throw new IllegalStateException("no chat room");
                // Fragment changes go back to the main thread.
                ThreadUtil.onMain(() -> {
                    FragmentFactory factory = FragmentFactory.fromClass(ChatFragment.class);
                    factory.setObjectId(id);
                    push(factory);
                });
            } catch (Exception e) {
                ThreadUtil.onMain(() -> showAlertDialog("Chat", "That chat could not be opened: " + e.getMessage()));
            }
        });
    }

    /**
     * One button per problem type, in its colour; each opens the alert screen for that type.
     */
    public static class AlertTypeFragment extends BaseFragment {
        public AlertTypeFragment() {
            super(R.layout.fragment_alert_create);
        }

        @Override
        public void onViewCreated(@Nonnull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            LinearLayout list = findViewById(R.id.ll_alerts);
            // Buttons follow the declaration order of ProblemType.
            for (ProblemType type : ProblemType.values()) {
                Button button = new Button(requireContext());
                button.setText(type.toString());
                ProblemTypeInfo info = ProblemTypeInfo.valueOf(type);
                // Types without a ProblemTypeInfo keep the default button background.
                if (info != null)
                    button.setBackgroundColor(info.getBackgroundColor());
                // Each lambda captures its own loop value, so every button opens the alert screen
                // for its own type.
                button.setOnClickListener(v -> {
                    FragmentFactory factory = FragmentFactory.fromClass(AlertIssuingFragment.class);
                    // The type travels as its toString text under the "problemType" argument.
                    factory.setArg("problemType", type.toString());
                    push(factory);
                });
                list.addView(button);
            }
        }
    }
}
