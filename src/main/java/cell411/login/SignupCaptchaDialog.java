/*
 * Shows the captcha page in a WebView inside a dialog and turns the page's JavaScript callbacks
 * into one outcome for the caller. Each callback is posted to the main thread and updates the
 * shared SignupCaptchaBridge. handleState then decides: READY delivers the token, EXPIRED aborts,
 * and any other state keeps waiting. The mFinished flag makes sure at most one of onCaptchaToken
 * or onCaptchaAborted is called, and dismissing the dialog stops and destroys the WebView.
 */
package cell411.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import cell411.utils.concurrent.ThreadUtil;

import com.melnedor.cell411.R;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SignupCaptchaDialog {

  @Nonnull
  private final SignupCaptchaBridge mBridge;
  @Nonnull
  private final Callback mCallback;
  @Nonnull
  private final AlertDialog mDialog;
  private WebView mWebView;
  private boolean mFinished;

  @SuppressLint("SetJavaScriptEnabled")
  private SignupCaptchaDialog(@Nonnull Context context, @Nonnull SignupCaptchaBridge bridge, @Nonnull Callback callback) {
    mBridge = bridge;
    mCallback = callback;

    WebView webView = new WebView(context);
    mWebView = webView;

    // The view is 600 dp tall, converted to pixels; for example, a density of 2.0 gives 1200 px.
    final int challengeHeightPx = Math.round(600 * context.getResources().getDisplayMetrics().density);
    FrameLayout webContainer = new FrameLayout(context);
    webContainer.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, challengeHeightPx));

    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    // JavaScript stays on for the page and the bridge, while file and content access are turned
    // off.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true blocks navigation, so the view only follows a link whose URL matches the
        // captcha URL.
        return !SignupCaptchaBridge.isAllowedUrl(url);
      }
    });
    // The interface is registered before loadUrl, so the page can reach it under BRIDGE_NAME.
    webView.addJavascriptInterface(new JsCallbacks(), SignupCaptchaBridge.BRIDGE_NAME);
    webView.loadUrl(SignupCaptchaBridge.CAPTCHA_URL);

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle("Human check");
    builder.setView(webContainer);
    builder.setCancelable(true);
    builder.setNegativeButton(R.string.cancel, (d, w) -> d.cancel());
    // The Cancel button and a back press both cancel the dialog, and every cancel goes to
    // onAborted. Touches outside the dialog are turned off below.
    builder.setOnCancelListener(d -> onAborted());
    mDialog = builder.create();
    mDialog.setCanceledOnTouchOutside(false);
    // Runs on each dismissal, including those from onReady and onAborted, so the WebView is torn
    // down whichever way the dialog closes.
    mDialog.setOnDismissListener(d -> cleanupWebView());
    mDialog.show();
  }

  @Nonnull
  public static SignupCaptchaBridge show(@Nonnull Context context, @Nonnull Callback callback) {
    SignupCaptchaBridge bridge = new SignupCaptchaBridge();
    // The bridge starts as PENDING, so the first token from the page is accepted.
    bridge.markPending();
    // The instance is not stored; the dialog's listeners and the JavaScript interface keep
    // references to it.
    new SignupCaptchaDialog(context, bridge, callback);
    return bridge;
  }

  private void handleState() {
    // Callbacks that arrive after an outcome was delivered are ignored.
    if (mFinished) {
      return;
    }
    switch (mBridge.state()) {
      case READY:
        onReady();
        break;
      case EXPIRED:
        onAborted();
        break;
      case EMPTY:
      case PENDING:
      default:
        break;
    }
  }

  private void onReady() {
    mFinished = true;
    String token = mBridge.token();
    mDialog.dismiss();
    // A null token is turned into an abort, with the bridge reset, rather than delivered.
    if (token != null) {
      mCallback.onCaptchaToken(token);
    } else {
      mBridge.reset();
      mCallback.onCaptchaAborted();
    }
  }

  private void onAborted() {
    if (mFinished) {
      return;
    }
    mFinished = true;
    // Reset clears any token, so the bridge returned by show reports EMPTY after an abort.
    mBridge.reset();
    mDialog.dismiss();
    mCallback.onCaptchaAborted();
  }

  private void cleanupWebView() {
    // mWebView is set to null first, so a later dismissal finds nothing and does not destroy the
    // view twice.
    WebView webView = mWebView;
    if (webView != null) {
      mWebView = null;
      webView.stopLoading();
      webView.removeJavascriptInterface(SignupCaptchaBridge.BRIDGE_NAME);
      webView.destroy();
    }
  }

  public interface Callback {
    void onCaptchaToken(@Nonnull String token);
    void onCaptchaAborted();
  }

  private class JsCallbacks {

    @JavascriptInterface
    public void onToken(@Nullable String token) {
      // JavascriptInterface methods are called on a WebView background thread, so each callback
      // moves to the main thread before touching the bridge and the dialog.
      ThreadUtil.onMain(() -> {
        mBridge.onToken(token);
        handleState();
      });
    }

    @JavascriptInterface
    public void onExpired() {
      ThreadUtil.onMain(() -> {
        mBridge.onExpired();
        handleState();
      });
    }

    @JavascriptInterface
    public void onError() {
      ThreadUtil.onMain(() -> {
        mBridge.onError();
        handleState();
      });
    }
  }
}
