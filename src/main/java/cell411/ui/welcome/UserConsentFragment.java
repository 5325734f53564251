package cell411.ui.welcome;

import android.os.Bundle;
import android.view.View;

import cell411.model.XUser;
import cell411.ui.base.BaseFragment;
import cell411.utils.concurrent.ThreadUtil;

import com.melnedor.cell411.R;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The consent text and an agree button. Agreeing sets the user's "consented" flag and saves it;
 * the start-up thread moves on once the saved user has consented.
 */
public class UserConsentFragment extends BaseFragment {
    public UserConsentFragment() {
        super(R.layout.fragment_user_consent);
    }

    @Override
    public void onViewCreated(@Nonnull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View agree = findViewById(R.id.txt_btn_ok);
        agree.setOnClickListener(v -> {
            XUser user = XUser.getCurrentUser();
            if (user == null)
                return;
            agree.setEnabled(false);
            user.put("consented", true);
            ThreadUtil.onExec(() -> {
                try {
                    user.save();
                } catch (RuntimeException e) {
                    ThreadUtil.onMain(() -> {
                        agree.setEnabled(true);
                        showAlertDialog("Consent", "Your consent could not be saved: " + e.getMessage());
                    });
                }
            });
        });
    }
}
