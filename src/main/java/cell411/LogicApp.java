/*
 * Abstract application base that adds a ringtone holder and declares the activity, preference,
 * icon, colour and notification-size accessors a concrete app must supply. The shared instance is
 * reached through the static opt() and req(), which cast whatever ModelApp.opt() returns.
 */
package cell411;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.IconCompat;

import cell411.android.RingtoneData;
import cell411.config.UtilApp;
import cell411.model.ModelApp;
import cell411.utils.Util;
import cell411.utils.concurrent.ThreadUtil;

public abstract class LogicApp extends ModelApp {

    public static LogicApp req(){
        return Util.req(opt());
    }
    public static LogicApp opt(){
        // A non-null registered app that is not a LogicApp makes this cast throw
        // ClassCastException, while null passes through unchanged.
        return (LogicApp)ModelApp.opt();
    }
    @Override
    protected void attachBaseContext(Context base) {
        // RingtoneData is built by the task handed to ThreadUtil.onExec only after UtilApp.ready()
        // reports a registered app, so getRingtoneData() returns null until that task has run.
        ThreadUtil.onExec(() -> {
            ThreadUtil.waitUntil(this, UtilApp::ready, 100, 1000);
            mRingtoneData = new RingtoneData();
        });
        super.attachBaseContext(base);
    }

    public abstract Class<? extends Activity> getActivityClass();

    public abstract SharedPreferences getAppPrefs();

    public abstract Activity getCurrentActivity();

    public abstract int getLargeIcon();

    public abstract int getNotificationHeight();

    public abstract int getNotificationWidth();

    public abstract SharedPreferences getPrefs();

    public abstract int getPrimaryColor();

    private RingtoneData mRingtoneData;

    public RingtoneData getRingtoneData() { return mRingtoneData; }

    public abstract IconCompat getSmallIcon();

    public abstract Drawable getUserPlaceholder();
}
