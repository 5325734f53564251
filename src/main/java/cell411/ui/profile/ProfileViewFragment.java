package cell411.ui.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cell411.imgstore.ImageStore;
import cell411.model.XUser;
import cell411.profile.FriendProfilePolicy;
import cell411.ui.base.BaseFragment;
import cell411.ui.base.FragmentFactory;
import cell411.ui.welcome.OldAccountFragment;
import cell411.utils.concurrent.ThreadUtil;

import com.parse.ParseQuery;
import com.melnedor.cell411.R;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A user's profile: the "objectId" argument, else the current user. Another user's profile has a
 * message button, enabled when FriendProfilePolicy allows messaging.
 */
public class ProfileViewFragment extends BaseFragment {
    public ProfileViewFragment() {
        super(R.layout.fragment_profile_view);
    }

    @Override
    public void onViewCreated(@Nonnull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        XUser me = XUser.getCurrentUser();
        String id = getArguments() == null ? null : getArguments().getString("objectId");
        if (id == null || me == null || id.equals(me.getObjectId())) {
            show(me);
            return;
        }
        ThreadUtil.onExec(() -> {
            try {
                XUser user = ParseQuery.getQuery(XUser.class).get(id);
                // Refreshed so the friend check sees friendships made since sign-in.
                me.fetch();
                ThreadUtil.onMain(() -> show(user));
            } catch (Exception e) {
                ThreadUtil.onMain(() -> showAlertDialog("Profile", "The profile could not be loaded: " + e.getMessage()));
            }
        });
    }

    private void show(XUser user) {
        if (user == null || getView() == null)
            return;
        TextView name = findViewById(R.id.name);
        name.setText(user.getName());
        TextView email = findViewById(R.id.txt_email);
        email.setText(user.getEmail());
        String blood = user.getBloodType();
        TextView bloodType = findViewById(R.id.txt_blood_group);
        bloodType.setText(blood == null || blood.equals("null") ? "" : blood);
        ImageView avatar = findViewById(R.id.avatar);
        ImageStore store = ImageStore.opt();
        if (store != null)
            store.setupImage(user, avatar);
        avatar.setOnClickListener(ProfileImageFragment.getOpener(user));

        View message = findViewById(R.id.btn_message_friend);
        XUser me = XUser.getCurrentUser();
        if (me == null || user.hasSameId(me)) {
            message.setVisibility(View.GONE);
            // The second step of an old-account claim needs a signed-in user: it is reached here.
            View claim = findViewById(R.id.txt_btn_old_account);
            claim.setVisibility(me == null ? View.GONE : View.VISIBLE);
            claim.setOnClickListener(v -> push(FragmentFactory.fromClass(OldAccountFragment.class)));
            return;
        }
        List<String> friends = me.getList("friends");
        boolean friend = friends != null && friends.contains(user.getObjectId());
        message.setVisibility(View.VISIBLE);
        message.setEnabled(FriendProfilePolicy.canMessage(me.getObjectId(), user.getObjectId(), friend, false));
        message.setOnClickListener(v -> openChat(user));
    }
}
