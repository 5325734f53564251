/*
 * Shows one user's profile picture on its own screen. A click listener from getOpener sets that
 * user's object id on the shared factory and pushes the factory onto the main activity. When the
 * view is built, the objectId argument is read and the user is resolved with
 * ParseObject.getIfExists. The fragment finishes at once if that user has no profile image.
 * Tapping the picture pops the screen.
 */
package cell411.ui.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cell411.imgstore.ImageStore;
import cell411.model.XUser;
import cell411.ui.base.FragmentFactory;
import cell411.ui.base.MainActivity;
import cell411.ui.base.ModelBaseFragment;
import cell411.utils.Util;

import com.parse.model.ParseObject;
import com.melnedor.cell411.Cell411;
import com.melnedor.cell411.R;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ProfileImageFragment extends ModelBaseFragment {
    XUser mUser;

    private ImageView mImageView;
    private TextView mTxtNoProfilePic;

    /**
     * All Opener instances share this one factory, and each click sets the object id just before
     * pushing, so the most recent click decides which user is shown.
     */
    static FragmentFactory smFragmentFactory = FragmentFactory.fromClass(ProfileImageFragment.class);

    public ProfileImageFragment() {
        super(R.layout.fragment_image);
    }

    public static View.OnClickListener getOpener(XUser user) {
        return new Opener(user);
    }

    @Override
    public void onViewCreated(@Nonnull View view, @Nullable Bundle savedInstanceState) {
        String objectId = Util.req(getArguments()).getString("objectId");
        mUser = (XUser) ParseObject.getIfExists(objectId);
        // The fragment closes before touching any view when there is no image to display.
        if (!mUser.hasProfileImage()) {
            finish();
            return;
        }
        mImageView = findViewById(R.id.image);
        mTxtNoProfilePic = findViewById(R.id.txt_no_profile_picture);
        mTxtNoProfilePic.setVisibility(View.VISIBLE);

        mImageView.setVisibility(View.VISIBLE);
        mTxtNoProfilePic.setVisibility(View.GONE);
        ImageStore.req().setupImage(mUser, mImageView);
        // A tap on the picture is the way back: it pops this fragment off the stack.
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
    }

    /**
     * Holds the user from construction and does all its work at click time, so the fragment is
     * built only when the user taps.
     */
    static class Opener implements View.OnClickListener {
        final XUser mUser;

        Opener(XUser user) {
            mUser = user;
        }

        @Override
        public void onClick(View v) {
            smFragmentFactory.setObjectId(mUser.getObjectId());
            MainActivity activity = Cell411.req().getMainActivity();
            activity.push(smFragmentFactory);
        }
    }
}
