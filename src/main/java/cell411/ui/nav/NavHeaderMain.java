/*
 * Keeps the navigation drawer header in step with the signed-in user: name, email, blood type,
 * avatar and app version. run does the refresh and is triggered in three ways: when the view
 * attaches, when its window becomes visible, and when the enclosing drawer opens. run always moves
 * itself onto the main thread and does nothing once the view is detached. While the image store is
 * unavailable it re-posts itself every 250 ms. On detach, the drawer listener and any pending
 * posted run are removed so no refresh outlives the view.
 */
package cell411.ui.nav;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import cell411.config.ConfigDepot;
import cell411.imgstore.ImageStore;
import cell411.model.XUser;
import cell411.ui.base.BaseContext;
import cell411.utils.concurrent.ThreadUtil;

import com.melnedor.cell411.R;

/**
 * Implementing Runnable lets the view post itself through post/postDelayed and cancel that post
 * with removeCallbacks(this).
 */
public class NavHeaderMain extends RelativeLayout implements BaseContext, Runnable{
    private DrawerLayout mDrawer;
    private final DrawerLayout.DrawerListener mDrawerListener = new DrawerLayout.SimpleDrawerListener() {
        @Override
        public void onDrawerOpened(View drawerView) { NavHeaderMain.this.run(); }
    };

    public NavHeaderMain(Context context) {
        this(context, null);
    }

    public NavHeaderMain(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavHeaderMain(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public NavHeaderMain(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Walks up the view tree and hooks only the nearest DrawerLayout ancestor. If there is
        // none, the header refreshes only on attach and on visibility changes.
        for (ViewParent p = getParent(); p != null; p = p.getParent()) {
            if (p instanceof DrawerLayout) {
                mDrawer = (DrawerLayout) p;
                mDrawer.addDrawerListener(mDrawerListener);
                break;
            }
        }
        run();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mDrawer != null) {
            mDrawer.removeDrawerListener(mDrawerListener);
            mDrawer = null;
        }
        // Cancels a pending avatar retry so it cannot run after detach.
        removeCallbacks(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) run();
    }

    @Override
    public void run() {
        // A call from a background thread re-posts this same runnable to the main thread and
        // returns, so the view is only touched on the main thread.
        if (!ThreadUtil.isMainThread()) {
            ThreadUtil.onMain(this);
            return;
        }
        // This covers runs that were posted before the view detached.
        if(!isAttachedToWindow())
            return;
        XUser user = XUser.getCurrentUser();
        ImageView avatar = findViewById(R.id.avatar);
        TextView name = findViewById(R.id.name);
        TextView email = findViewById(R.id.txt_email);
        TextView bloodGroup = findViewById(R.id.txt_blood_group);
        View bloodGroupRow = findViewById(R.id.blood_group_row);
        TextView version = findViewById(R.id.txt_version);

        name.setText(displayValue(user == null ? null : user.getName()));
        email.setText(displayValue(user == null ? null : user.getEmail()));
        String blood = displayValue(user == null ? null : user.getBloodType());
        bloodGroup.setText(blood);
        // An empty or missing blood type hides the whole row rather than showing a blank label.
        bloodGroupRow.setVisibility(blood.isEmpty() ? GONE : VISIBLE);

        // ImageStore may not be available yet; show an empty avatar and
        // retry shortly.
        ImageStore imageStore = ImageStore.opt();
        if (imageStore == null) {
            avatar.setImageDrawable(null);
            // Removing first keeps at most one retry pending, even when several triggers arrive
            // before the image store appears.
            removeCallbacks(this);
            postDelayed(this, 250);
        } else {
            imageStore.setupImage(user, avatar);
        }
        if (version != null)
            version.setText(getVersion());
        // With no current user the whole header is hidden, and the fields above are still cleared
        // to "".
        setVisibility(user != null ? VISIBLE : GONE);
    }

    private static String displayValue(String value) {
        // Trims the value and treats null or the literal text "null" in any case as empty. For
        // example, " NULL " becomes "", and " A+ " becomes "A+".
        return value == null || value.trim().equalsIgnoreCase("null") ? "" : value.trim();
    }

    public String getVersion() {
        return ConfigDepot.getAppVersion();
    }
}
