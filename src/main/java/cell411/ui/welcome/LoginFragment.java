/*
 * Signs a user in with an email and password, and sends the other buttons on the screen to a
 * password-reset dialog or to sibling screens through the parent AccountFragment. A login click
 * ends in ButtonHandler.run on a background executor, which validates the fields, calls the
 * blocking Parse login and then LocationShareControl.sync. An observable logging-in flag links
 * that run to LoggingInObserver: it turns away a second attempt while one is in flight, and it
 * hides the login button until it clears, with the view change posted to the main thread.
 */
package cell411.ui.welcome;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cell411.config.UtilApp;
import cell411.login.EmailVerificationDialogs;
import cell411.login.EmailVerificationFlow;
import cell411.methods.Dialogs;
import cell411.services.LocationShareControl;
import cell411.ui.base.BaseApp;
import cell411.ui.base.BaseFragment;
import cell411.utils.collect.ObservableValueRW;
import cell411.utils.collect.ValueObserver;
import cell411.utils.concurrent.ThreadUtil;

import com.parse.ParseException;
import com.parse.model.ParseUser;
import com.melnedor.cell411.R;

import java.util.ArrayList;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LoginFragment extends BaseFragment {
    private static final String TAG = "LoginActivity";
    ButtonHandler mButtonHandler;
    /**
     * True while a login request is running; each normal exit of ButtonHandler.run sets it back to
     * false.
     */
    ObservableValueRW<Boolean> mLoggingIn;
    /**
     * Views hidden while a login runs; onViewCreated adds only the login button.
     */
    private final ArrayList<View> mToggleButtons;
    private EditText etEmail;
    private EditText etPassword;
    private TextView txtBtnLogin;
    private TextView mTxtBtnForgotPassword;
    private TextView mTxtBtnSignUp;
    private AccountFragment mAccountFragment;

    public LoginFragment() {
        super(R.layout.fragment_login);

        mLoggingIn = new ObservableValueRW<>();
        mToggleButtons = new ArrayList<>();
        mButtonHandler = new ButtonHandler();

        mLoggingIn.addObserver(new LoggingInObserver());
        mLoggingIn.set(false);
    }


    @Nonnull
    private String getEmail() {
        return etEmail.getText().toString().trim().toLowerCase(Locale.US);
    }

    @Nonnull
    private String getPassword() {
        return etPassword.getText().toString().trim();
    }

    @Override
    public void onViewCreated(@Nonnull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isAdded()) {
            mAccountFragment = (AccountFragment) getParentFragment();
            etEmail = view.findViewById(R.id.et_email);
            etPassword = view.findViewById(R.id.et_password);
            txtBtnLogin = view.findViewById(R.id.txt_btn_login);
            mTxtBtnForgotPassword = view.findViewById(R.id.txt_btn_forgot_password);
            mTxtBtnSignUp = view.findViewById(R.id.txt_btn_sign_up);
            // Only the login button is hidden during a login; forgot-password, sign-up and
            // old-account stay usable.
            mToggleButtons.add(txtBtnLogin);

            txtBtnLogin.setOnClickListener(mButtonHandler);
            mTxtBtnForgotPassword.setOnClickListener(mButtonHandler);
            mTxtBtnSignUp.setOnClickListener(mButtonHandler);
            view.findViewById(R.id.txt_btn_old_account)
                    .setOnClickListener(mButtonHandler);

            view.findViewById(R.id.rl_separator).setVisibility(View.GONE);
            view.findViewById(R.id.txt_copblock_plug).setVisibility(View.VISIBLE);
        } else {
            throw new AssertionError();
        }
    }

    /**
     * Handles clicks for all four buttons; as a Runnable it carries the login itself, so it can be
     * posted to the background executor.
     */
    class ButtonHandler implements Runnable, View.OnClickListener {

        private void forgotPasswordClicked(View view) {

        }

        public void onClick(View v) {
            // Buttons are matched by identity against the stored views, except the old-account
            // button, which is not stored and is matched by id.
            if (v == mTxtBtnForgotPassword) {
                Dialogs.showForgotPasswordDialog(BaseApp.req().getCurrentActivity(),
                        (sent -> {
                            if (sent) {
                                showAlertDialog("alert", "Request sent");
                            } else {
                                showAlertDialog("alert", "Request not sent");
                            }
                        }));
            } else if (v == mTxtBtnSignUp) {
                mAccountFragment.selectFragment(RegisterFragment.class);
            } else if (v.getId() == R.id.txt_btn_old_account) {
                mAccountFragment.selectFragment(OldAccountFragment.class);
            } else {
                // Any other click is the login button; the login blocks on the network, so a
                // main-thread click moves to the executor, while a call already off the main
                // thread runs in place.
                if (ThreadUtil.isMainThread()) {
                    ThreadUtil.onExec(this);
                } else {
                    run();
                }
            }
        }

        public void run() {
            // A click during a running login only shows a toast and returns.
            if (mLoggingIn.get()) {
                UtilApp.req().showToast("Please Wail");
                return;
            }
            String email = getEmail();
            String password = getPassword();

            if (email.isEmpty()) {
                BaseApp.req().showToast(R.string.validation_email);
                return;
            } else if (password.isEmpty()) {
                BaseApp.req().showToast(R.string.validation_password);
                return;
            }
            hideSoftKeyboard();
            // A bare user name gets a fixed domain appended, so "jane" becomes "jane@" plus that
            // domain; anything containing "@" is sent as typed.
            if (!email.contains("@")) {
                email += "@copblock.app";
            }
            try {
                // The flag is raised before the blocking call, so a click that arrives meanwhile
                // is turned away.
                mLoggingIn.set(true);
                ParseUser.logIn(email, password);
                LocationShareControl.sync(BaseApp.req());
            } catch (Throwable failure) {
                try {
                    failure.printStackTrace();
                    int code = (failure instanceof ParseException) ? ((ParseException) failure).getCode() : -1;
                    String message = failure.getMessage();

                    if (EmailVerificationFlow.viewStateFor(code, message)
                            == EmailVerificationFlow.ViewState.UNVERIFIED_LOGIN) {
                        // A copy is needed because email was reassigned above and the lambda needs
                        // an effectively final value; the address includes any appended domain.
                        String address = email;
                        ThreadUtil.onMain(() -> EmailVerificationDialogs.showUnverifiedLoginDialog(address));
                    } else {
                        handleException("logging in", failure);
                    }
                } catch (Throwable e) {
                    // If reporting the failure itself throws, the flag is cleared before
                    // rethrowing, so the login button does not stay hidden.
                    mLoggingIn.set(false);
                    throw e;
                }
            }
            mLoggingIn.set(false);
        }
    }

    /**
     * onChange may run on any thread, so it stores the target visibility and posts itself to the
     * main thread to apply it.
     */
    private class LoggingInObserver implements ValueObserver<Boolean>, Runnable {
        private Integer mVis;

        LoggingInObserver() {
            mVis = View.INVISIBLE;
        }

        @Override
        public void onChange(@Nullable Boolean newValue, @Nullable Boolean oldValue) {
            // Only false shows the buttons; true or null hides them.
            if (newValue == Boolean.FALSE) {
                mVis = View.VISIBLE;
            } else {
                mVis = View.INVISIBLE;
            }
            ThreadUtil.onMain(this);
        }

        public void run() {
            for (View button : mToggleButtons) {
                button.setVisibility(mVis);
            }
        }

    }
}
