/*
 * Restores a historical account in two steps through cloud functions. The first step sends the old
 * email and password to request a proof. The second step needs a signed-in user and sends the
 * proof token typed into the third field to complete the claim. Each network call runs on the
 * background executor and posts its alert and field clearing back to the main thread.
 */
package cell411.ui.welcome;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cell411.android.DroidUtil;
import cell411.ui.base.BaseFragment;
import cell411.utils.concurrent.ThreadUtil;

import com.parse.Parse;
import com.parse.ParseCloud;
import com.melnedor.cell411.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class OldAccountFragment extends BaseFragment {

    private AccountFragment mAccountFragment;
    private EditText mEmail;
    private EditText mPassword;
    private EditText mProof;

    public OldAccountFragment() {
        super(R.layout.fragment_old_account);
    }

    @Override
    public void onViewCreated(@Nonnull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAccountFragment = (AccountFragment) getParentFragment();
        mEmail = view.findViewById(R.id.et_old_email);
        mPassword = view.findViewById(R.id.et_old_password);
        mProof = view.findViewById(R.id.et_restore_proof);

        view.findViewById(R.id.txt_btn_request_restore)
                .setOnClickListener(v -> requestProof());
        view.findViewById(R.id.txt_btn_finish_restore)
                .setOnClickListener(v -> finishRestore());
        view.findViewById(R.id.txt_btn_old_account_back)
                .setOnClickListener(v -> {
                    // Outside the signed-out AccountFragment (from the profile), back closes the page.
                    if (mAccountFragment == null) pop();
                    else mAccountFragment.selectFragment(LoginFragment.class);
                });
    }

    private void requestProof() {
        // Lowercased and trimmed like the login email, but no domain is appended; an address
        // without "@" is rejected here.
        final String email = mEmail.getText().toString().trim().toLowerCase(Locale.US);
        // The password is sent untrimmed, so leading or trailing spaces count.
        final String password = mPassword.getText().toString();
        if (email.isEmpty() || !email.contains("@") || password.isEmpty()) {
            showAlertDialog("alert", getString(R.string.old_account_need_both));
            return;
        }
        ThreadUtil.onExec(() -> {
            try {
                Map<String, Object> params = new HashMap<>();
                params.put("email", email);
                params.put("password", password);
                // A blocking call, hence the executor; any failure, network or server, ends in the
                // same generic alert.
                ParseCloud.run("beginHistoricalClaim", params);
                ThreadUtil.onMain(() -> {
                    // Do not keep the password around once the request is sent.
                    mPassword.setText("");
                    showAlertDialog("alert", DroidUtil.getString(R.string.old_account_requested));
                });
            } catch (Throwable t) {
                ThreadUtil.onMain(() -> showAlertDialog("alert", DroidUtil.getString(R.string.old_account_failed)));
            }
        });
    }

    private void finishRestore() {
        final String token = mProof.getText().toString().trim();
        // The signed-in check comes before the token check, so with neither present only the
        // sign-in message shows.
        if (Parse.getCurrentUser() == null) {
            showAlertDialog("alert", getString(R.string.old_account_sign_in_first));
            return;
        }
        if (token.isEmpty()) {
            showAlertDialog("alert", getString(R.string.old_account_need_proof));
            return;
        }
        ThreadUtil.onExec(() -> {
            try {
                Map<String, Object> params = new HashMap<>();
                params.put("token", token);
                ParseCloud.run("confirmHistoricalClaim", params);
                ThreadUtil.onMain(() -> {
                    // The used proof is cleared only on success; after a failure it stays in place
                    // for another try.
                    mProof.setText("");
                    showAlertDialog("alert", DroidUtil.getString(R.string.old_account_restored));
                });
            } catch (Throwable t) {
                ThreadUtil.onMain(() -> showAlertDialog("alert", DroidUtil.getString(R.string.old_account_failed)));
            }
        });
    }
}
