/*
 * Collects sign-up details, requires a captcha, and creates the account through the signUp cloud
 * function. A tap on sign-up moves signUp to the background executor, where the fields are
 * validated and turned into request params. Those params are parked in mSignupParams while the
 * captcha dialog is shown on the main thread. The token callback adds the token to the same map
 * and runs continueSignUp on the executor; on success a check-email dialog leads back to the login
 * screen. Once params are held, success, failure and abort each end in clearCaptcha, which resets
 * the bridge and drops the params.
 */
package cell411.ui.welcome;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cell411.login.EmailVerificationDialogs;
import cell411.login.SignupCaptchaBridge;
import cell411.login.SignupCaptchaDialog;
import cell411.model.CountryInfo;
import cell411.ui.Cell411GuiUtils;
import cell411.ui.base.BaseActivity;
import cell411.ui.base.BaseApp;
import cell411.ui.base.BaseFragment;
import cell411.utils.Util;
import cell411.utils.concurrent.ThreadUtil;
import cell411.utils.io.XLog;
import cell411.utils.reflect.XTAG;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.melnedor.cell411.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class RegisterFragment extends BaseFragment {

    private static final XTAG TAG = new XTAG();
    private EditText etFirstName;
    private EditText etLastName;
    private EditText etMobile;
    private Spinner spCountryCode;
    private EditText etPassword;
    private EditText etEmail;
    private AccountFragment mAccountFragment;

    // Sign-up params held while the captcha dialog is shown, then sent with the captcha token.
    private SignupCaptchaBridge mCaptchaBridge;
    /**
     * Null means no sign-up is pending; the captcha callback checks it, so a token that arrives
     * after an abort is dropped.
     */
    private Map<String, Object> mSignupParams;

    static{
        XLog.i(TAG,"loading class");
    }
    public RegisterFragment() {
        super(R.layout.fragment_register);
    }

    @Nonnull
    private ClickableSpan getClickableSpan(URLSpan span) {
        return new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if (span.getURL().equals("terms")) {
                    Intent intentWeb = new Intent(Intent.ACTION_VIEW);
                    intentWeb.setData(Uri.parse(getString(R.string.terms_and_conditions_url)));
                    startActivity(intentWeb);
                }
            }
        };
    }

    /**
     * Bound to the sign-up button and the terms label; any other id is ignored.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.txt_btn_sign_up) {
                signUp();
        } else if (v.getId() == R.id.lbl_terms_and_conditions_part_1) {
                Intent intentWeb = new Intent(Intent.ACTION_VIEW);
                intentWeb.setData(Uri.parse(getString(R.string.terms_and_conditions_url)));
                startActivity(intentWeb);

        }
    }

    private void signUp() {
        if (ThreadUtil.isMainThread()) {
            // Validation and the sign-up request run off the main thread.
            ThreadUtil.onExec(this::signUp);
            return;
        }
        final Map<String, String> vals = new TreeMap<>();
        try {
            // Each empty field shows its own toast and stores null; the reads do not stop at the
            // first empty one.
            vals.put("email", getText(etEmail, R.string.validation_email));
            vals.put("password", getText(etPassword, R.string.validation_password));
            vals.put("firstName", getText(etFirstName, R.string.validation_firstname));
            vals.put("lastName", getText(etLastName, R.string.validation_lastname));
            vals.put("mobileNumber", getText(etMobile, R.string.validation_mobile_number));

            // An address without '@' is reported through the alert in the catch below.
            String email = vals.get("email");
            // Covers both an empty email, stored as null, and one lacking "@"; "jane" is rejected
            // here rather than given a domain as on the login screen.
            if (email == null || !email.contains("@")){
                throw new ParseException(ParseException.OTHER_CAUSE, getString(R.string.validation_email_invalid));
            }
            vals.put("email", Util.lc(Util.trim(email)));

            // Nothing is sent yet; the params wait for a captcha token.
            final Map<String, Object> params = buildSignupParams(vals);
            requestCaptcha(params);
        } catch (Throwable e){
            // A ParseException carries a message fit for the user.
            if (e instanceof ParseException) {
                showAlertDialog("alert", e.getMessage());
            } else {
                showAlertDialog("alert", "Sign-up failed (unexpected). Please try again.");
            }
        }
    }

    /**
     * Builds the {@code signUp} params. A mobile number without a leading {@code +} gets the
     * dialing code of the selected country.
     */
    @Nonnull
    private Map<String, Object> buildSignupParams(@Nonnull Map<String, String> vals) {
        // A null left by an empty field throws here, and signUp's catch then shows the generic
        // unexpected alert.
        final String email = Objects.requireNonNull(vals.get("email"));
        final String password = Objects.requireNonNull(vals.get("password"));
        final String firstName = Objects.requireNonNull(vals.get("firstName"));
        final String lastName = Objects.requireNonNull(vals.get("lastName"));
        String mobileNumber = Objects.requireNonNull(vals.get("mobileNumber"));

        // For example, "5550100" with a selected dialing code of "+1" is sent as "+15550100"; the
        // code is prepended with no separator, and a number typed as "+44..." is kept as typed.
        if (!mobileNumber.startsWith("+")) {
            String cc = ((CountryInfo) spCountryCode.getSelectedItem()).dialingCode;
            mobileNumber = cc + mobileNumber;
        }

        final Map<String, Object> params = new HashMap<>();
        params.put("username", email);
        params.put("email", email);
        params.put("password", password);
        params.put("firstName", firstName);
        params.put("lastName", lastName);
        params.put("mobileNumber", mobileNumber);
        // The remaining fields are fixed starting values for every new account.
        params.put("roleId", 0);
        params.put("phoneVerified", false);
        params.put("newPublicCellAlert", false);
        params.put("patrolMode", false);
        params.put("emailVerified", false);
        return params;
    }

    /**
     * Holds the params and shows the captcha dialog on the main thread.
     */
    private void requestCaptcha(@Nonnull Map<String, Object> params) {
        // Kept in a field because the captcha answer arrives later through a callback, not as a
        // return value.
        mSignupParams = params;
        // The dialog must be shown on the main thread, and this method runs on the executor.
        ThreadUtil.onMain(this::showCaptchaDialog);
    }

    private void showCaptchaDialog() {
        final BaseActivity activity = BaseApp.req().getCurrentActivity();
        // No dialog without an activity, an attached fragment and pending params.
        if (activity == null || !isAdded() || mSignupParams == null) {
            clearCaptcha();
            return;
        }
        mCaptchaBridge = SignupCaptchaDialog.show(activity, new SignupCaptchaDialog.Callback() {
            @Override
            public void onCaptchaToken(String token) {
                // Read when the callback fires rather than captured earlier, so params cleared by
                // an abort or a failed attempt are not resent.
                final Map<String, Object> params = mSignupParams;
                if (!isAdded() || params == null) {
                    clearCaptcha();
                    return;
                }
                // The token goes into the held map, which is the same map sent to signUp.
                params.put("captchaToken", token);
                ThreadUtil.onExec(() -> continueSignUp(params));
            }

            @Override
            public void onCaptchaAborted() {
                clearCaptcha();
            }
        });
    }

    /**
     * Calls the {@code signUp} cloud function with the held params plus the captcha token.
     * On success the check-email dialog is shown; otherwise an alert.
     */
    private void continueSignUp(@Nonnull Map<String, Object> params) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>) ParseCloud.run("signUp", params);
            // Only a Boolean true under "success" counts; a null result, a missing key or any
            // other value is a failure, with the server's "message" shown when present and
            // "Sign-up failed: please try again." when it is absent.
            if (result == null || !Boolean.TRUE.equals(result.get("success"))) {
                final Object message = (result == null) ? null : result.get("message");
                showAlertDialog("alert", "Sign-up failed: "
                        + (message == null ? "please try again." : message));
                clearCaptcha();
                return;
            }
            clearCaptcha();
            // The address comes from the params, so it is the normalized one that was sent.
            showCheckEmail((String) params.get("email"));
        } catch (Throwable e) {
            // The exception is reduced to a category, so a timeout shows "Sign-up failed
            // (network). Please try again."
            showAlertDialog("alert", "Sign-up failed (" + failureCategory(e) + "). Please try again.");
            clearCaptcha();
        }
    }

    /** Shows the check-your-email dialog, which then returns to the login screen. */
    private void showCheckEmail(String email) {
        ThreadUtil.onMain(() -> {
            if (!isAdded()) return;
            EmailVerificationDialogs.showCheckEmailDialog(email, () -> ThreadUtil.onMain(this::backToLogin));
        });
    }

    private void backToLogin() {
        // The fragment may have been detached while the dialog was open, and then nothing happens.
        if (!isAdded() || mAccountFragment == null) return;
        mAccountFragment.selectFragment(LoginFragment.class);
    }

    private void clearCaptcha() {
        // Read into a local before resetting; the field and the params are nulled whether or not a
        // bridge existed.
        final SignupCaptchaBridge bridge = mCaptchaBridge;
        if (bridge != null) bridge.reset();
        mCaptchaBridge = null;
        mSignupParams = null;
    }

    /** {@code failureCategory(Throwable)} — network / duplicate / server / unexpected. */
    @Nonnull
    private static String failureCategory(Throwable e) {
        // Every throwable that is not a ParseException, runtime errors included, is "unexpected";
        // any Parse code not listed is "server".
        if (e instanceof ParseException) {
            switch (((ParseException) e).getCode()) {
                case ParseException.CONNECTION_FAILED:
                case ParseException.TIMEOUT:
                    return "network";
                case ParseException.USERNAME_TAKEN:
                case ParseException.EMAIL_TAKEN:
                    return "duplicate";
                default:
                    return "server";
            }
        }
        return "unexpected";
    }

    private String getText(EditText editText, int msgId) {
        String res = editText.getText().toString().trim();
        // Empty after trimming counts as missing: the toast for msgId is shown and null is
        // returned instead of throwing.
        if (res.isEmpty()) {
            showToast(msgId);
            return null;
        }
        return res;
    }

    @Override
    public void onViewCreated(@Nonnull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isAdded()) {
            mAccountFragment = (AccountFragment) getParentFragment();
            etEmail = view.findViewById(R.id.et_email);
            etPassword = view.findViewById(R.id.et_password);
            etFirstName = view.findViewById(R.id.et_first_name);
            etLastName = view.findViewById(R.id.et_last_name);
            etMobile = view.findViewById(R.id.et_mobile);
            TextView txtBtnSignUp = view.findViewById(R.id.txt_btn_sign_up);
            TextView txtBtnTermsAndConditions = view.findViewById(R.id.lbl_terms_and_conditions_part_1);
            txtBtnTermsAndConditions.setOnClickListener(this::onClick);
            String text = getString(R.string.t_n_c, getString(R.string.app_name), getString(R.string.btn_terms_and_conditions));
            // getClickableSpan wraps the links in the rendered terms text.
            Cell411GuiUtils.setTextViewHTML(txtBtnTermsAndConditions, text, this::getClickableSpan);
            TextView txtBtnSignIn = view.findViewById(R.id.txt_btn_sign_in);
            txtBtnSignUp.setOnClickListener(this::onClick);
            txtBtnSignIn.setOnClickListener(this::toLoginFragment);
            view.findViewById(R.id.rl_separator).setVisibility(View.GONE);
            BaseActivity activity = BaseApp.req().getCurrentActivity();
            // The country spinner needs a live activity; without one the view setup fails at once.
            if (null == activity) {
                throw new AssertionError();
            }
            // The spinner is built in code, not looked up in the layout; buildSignupParams reads
            // its selected CountryInfo.
            spCountryCode = Cell411GuiUtils.createCCSpinner(activity, null, null);
        } else {
            throw new AssertionError();
        }
    }

    public void toLoginFragment(View view) {
        mAccountFragment.selectFragment(LoginFragment.class);
    }
}
