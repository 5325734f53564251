/*
 * Gives implementers default helpers that route keyboard, preference and chat calls through the
 * app object. The keyboard helpers quietly return when BaseApp.opt() yields no app or there is no
 * current activity. getAppPrefs and openChat go through BaseApp.req() instead.
 */
package cell411.ui.base;

import android.content.SharedPreferences;

import cell411.model.XEntity;
import cell411.utils.except.ExceptionHandler;

public interface BaseContext extends ExceptionHandler {
    default void hideSoftKeyboard() {
        BaseApp baseApp = BaseApp.opt();
        if (null==baseApp)
            return;
        BaseActivity currentActivity =baseApp.getCurrentActivity();
        if(null==currentActivity)
            return;
        currentActivity.hideSoftKeyboard();
    }
    default void showSoftKeyboard() {
        BaseApp baseApp = BaseApp.opt();
        if (null==baseApp)
            return;
        BaseActivity currentActivity =baseApp.getCurrentActivity();
        if(null==currentActivity)
            return;
        currentActivity.showSoftKeyboard();
    }
    default SharedPreferences getAppPrefs() {
        return BaseApp.req().getAppPrefs();
    }
    default void openChat(XEntity receiver) {
        BaseApp.req().openChat(receiver);
    }
}
