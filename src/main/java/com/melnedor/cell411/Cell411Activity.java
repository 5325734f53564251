/*
 * Runs the main screen for a signed-in user: it hosts a fragment stack with MainFragment at its
 * base, a toolbar with a drawer toggle and a navigation view, and opens chats from notification
 * intents. As a current-user observer, it finishes once a user it has seen signs out. onNewIntent
 * and onPostResume call routeChatNotification, which checks the intent's user and server. It then
 * looks up the message's room on the executor and pushes a ChatFragment on the main thread.
 * mNotificationGeneration is bumped by onPause, onNewIntent and each new lookup, and a pending
 * lookup whose captured generation no longer matches is dropped.
 */
package com.melnedor.cell411;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import cell411.logic.LiveQueryService;
import cell411.model.XChatMsg;
import cell411.model.XChatRoom;
import cell411.model.XEntity;
import cell411.push.PushContract;
import cell411.push.PushNotifier;
import cell411.ui.MainFragment;
import cell411.ui.base.BaseFragment;
import cell411.ui.base.FragmentFactory;
import cell411.ui.base.MainActivity;
import cell411.ui.chat.ChatFragment;
import cell411.utils.collect.ValueObserver;
import cell411.utils.concurrent.ThreadUtil;
import cell411.utils.reflect.Reflect;

import com.parse.Parse;
import com.parse.model.ParseUser;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Cell411Activity extends MainActivity implements ValueObserver<ParseUser> {

    /**
     * Shared drawer-closing task; when run off the main thread it reposts itself with a 200 ms
     * delay instead of touching the view.
     */
    private final Closer mCloser = new Closer();
    /**
     * Set once a non-null user has been seen, so a later null (sign-out) finishes the activity
     * while an initial null does not.
     */
    boolean mHadUser = false;
    private ActionBarDrawerToggle mToggle;
    private DrawerLayout mDrawer;
    private Toolbar mActionBar;
    private Cell411NavView mNavigationView;

    /**
     * Replaced in onCreate by the factory restored from saved state, so openChat reaches the
     * MainFragment actually on the stack.
     */
    FragmentFactory mMainFactory = FragmentFactory.fromClass(MainFragment.class);
    /**
     * True only between onPostResume and onPause; routing is refused outside that window.
     */
    private boolean mNotificationResumed;
    /**
     * Guards against starting a second room lookup while one is still pending.
     */
    private boolean mRoutingNotification;
    /**
     * Volatile because the executor thread reads it in its wait loop to detect that its lookup has
     * been superseded.
     */
    private volatile int mNotificationGeneration;


    public Cell411Activity() {
        super(R.layout.activity_main);
    }

    /**
     * Copies the current intent's notification extras so a chat payload survives the hop from
     * another activity into this one.
     */
    public static void start(Activity aCurAct) {
        var lIntent = new Intent(aCurAct, Cell411Activity.class);
        PushNotifier.copyNotificationExtras(aCurAct.getIntent(), lIntent);
        aCurAct.startActivity(lIntent);
    }

    @Override
    public void onChange(ParseUser newValue, ParseUser oldValue) {
        Reflect.announce();
        if(newValue != null) {
            mHadUser = true;
        } else if(mHadUser) {
            finish();
        }
        Reflect.announce();
    }

    @Override
    public void closeDrawer() {
        // Delay 0 posts the close to the main thread even when already on it.
        ThreadUtil.onMain(mCloser, 0);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a user, hand off to LoginActivity and return before any view is bound, so
        // mDrawer and mActionBar stay null for this instance.
        if (Parse.getCurrentUser() == null) {
            LoginActivity.start(this);
            finish();
            return;
        }
        // An empty frame means a fresh start; otherwise the stack was restored and must not get a
        // second MainFragment.
        if(getFragmentFrame().isEmpty()) {
            push(mMainFactory);
        } else {
            FragmentFactory lRestored;
            lRestored = getFragmentFrame().findFactory(MainFragment.class);
            if(lRestored!=null)
                mMainFactory = lRestored;
        }

        mActionBar = findViewById(R.id.toolbar);
        mDrawer = findViewById(R.id.drawer_layout);
        setSupportActionBar(mActionBar);
        mToggle = new ActionBarDrawerToggle(this, mDrawer, mActionBar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        mToggle.setDrawerIndicatorEnabled(true);

        // Attaches the title handler to the first TextView child of the toolbar only; break stops
        // at that first match.
        for(int ii=0; ii<mActionBar.getChildCount(); ii++) {
            View lView = mActionBar.getChildAt(ii);
            if(lView instanceof TextView) {
                lView.setOnClickListener(this::onTitleClick);
                break;
            }
        }

        mDrawer.addDrawerListener(mToggle);
        mToggle.syncState();
        mNavigationView = findViewById(R.id.nav_view);

        mNavigationView.setup(this);
        // Called on the main thread here, so the drawer is closed right away and the screen opens
        // with it shut.
        mCloser.run();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        var lItem = menu.add(R.string.server_settings);
        lItem.setOnMenuItemClickListener(item -> {
            startActivity(new Intent(this, ServerSettingsActivity.class));
            return true;
        });
        return true;
    }

    private void onTitleClick(View view) {
        Reflect.announce("Title Clicked");
        System.out.println(getFragmentFrame().getTopFactory());
    }

    @Override
    public void openChat(XEntity aEntity) {
        if (aEntity == null) {
            showToast("That chat could not be opened.");
            return;
        }
        // Anything other than a MainFragment, including null, falls through to the same toast as a
        // null entity.
        BaseFragment lFragment = mMainFactory.get(false);
        if (lFragment instanceof MainFragment lMain) {
            lMain.openChat(aEntity);
        } else {
            showToast("That chat could not be opened.");
        }
    }

    @Override
    public boolean onChildBackPressed() {
        // With the drawer open, Back closes it and is consumed instead of popping a fragment.
        if(mDrawer.isOpen()) {
            mCloser.run();
            return true;
        }
        return super.onChildBackPressed();
    }

    @Override
    public void setVisible(boolean aVisible) {
        System.out.println("setVisible(" + aVisible + ")");
        super.setVisible(aVisible);
    }

    @Override
    public boolean onOptionsItemSelected(@Nonnull MenuItem aMenuItem) {
        return super.onOptionsItemSelected(aMenuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads location on every resume, not only on first start.
        Cell411.req().getLocationService().loadLocation();
    }

    @Override
    protected void onNewIntent(Intent aIntent) {
        super.onNewIntent(aIntent);
        // Invalidates any lookup started for the previous intent and clears the guard so the new
        // intent can be routed.
        mNotificationGeneration++;
        mRoutingNotification = false;
        // Without setIntent, getIntent would still return the old intent inside
        // routeChatNotification.
        setIntent(aIntent);
        routeChatNotification();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Routing waits until the activity is fully resumed, so a push here lands on a visible
        // stack.
        mNotificationResumed = true;
        routeChatNotification();
    }

    @Override
    protected void onPause() {
        mNotificationResumed = false;
        // Pausing invalidates any pending lookup; its main-thread step sees the mismatch and does
        // nothing.
        mNotificationGeneration++;
        mRoutingNotification = false;
        super.onPause();
    }

    private void routeChatNotification() {
        Intent lIntent = getIntent();
        Log.i("ChatNotification",
            "route check: chat="
                + (lIntent != null && "ChatMsg".equals(lIntent.getStringExtra("className")))
                + "; resumed=" + mNotificationResumed);
        // Only intents whose className extra is "ChatMsg" are routed, and only one lookup runs at
        // a time.
        if(!mNotificationResumed || mRoutingNotification || lIntent == null
                || !"ChatMsg".equals(lIntent.getStringExtra("className"))) {
            return;
        }
        String lMessageId = lIntent.getStringExtra("objectId");
        if(lMessageId == null || lMessageId.isEmpty() || Parse.getCurrentUser() == null) {
            return;
        }
        String lCurrentUser = Parse.getCurrentUser().getObjectId();
        String lCurrentServer = Parse.getServer();
        String lPayloadUser = lIntent.getStringExtra("userId");
        String lPayloadServer = lIntent.getStringExtra("serverUrl");
        // A payload user or server that is present and differs rejects the message; missing
        // payload fields skip that check.
        if((lPayloadUser != null && !lCurrentUser.equals(lPayloadUser))
                || (lPayloadServer != null && !PushContract.sameServer(lCurrentServer, lPayloadServer))) {
            // Removing objectId keeps the rejected message from being retried on the next resume.
            lIntent.removeExtra("objectId");
            showToast("That message belongs to a different account or server.");
            return;
        }

        // The captured value lets both the wait loop and the main-thread step detect a later pause
        // or new intent.
        final int generation = ++mNotificationGeneration;
        mRoutingNotification = true;
        ThreadUtil.onExec(() -> {
            String roomId = null;
            try {
                // Polls every 100 ms for at most 20000 ms (about 200 checks) for a ready
                // LiveQueryService; it quits early with no main-thread step if superseded.
                long deadline = SystemClock.uptimeMillis() + 20000L;
                while((LiveQueryService.opt() == null || !LiveQueryService.opt().isReady())
                        && SystemClock.uptimeMillis() < deadline) {
                    if(generation != mNotificationGeneration) {
                        return;
                    }
                    SystemClock.sleep(100L);
                }
                if(LiveQueryService.opt() == null || !LiveQueryService.opt().isReady()) {
                    // Still not ready at the deadline: the exception leaves roomId null, reported
                    // below as unavailable.
                    throw new IllegalStateException();
                }
                XChatMsg message = XChatMsg.q().get(lMessageId);
                XChatRoom room = message.getChatRoom();
                if(room == null) {
                    throw new IllegalStateException();
                }
                room.fetch();
                roomId = room.getObjectId();
            } catch(Exception ignored) {
                // Any failure leaves roomId null, which is reported as unavailable below.
            }
            String destinationId = roomId;
            ThreadUtil.onMain(() -> {
                // A stale lookup does nothing; the guard flag was already reset by whichever
                // onPause or onNewIntent made it stale.
                if(generation != mNotificationGeneration || !mNotificationResumed
                        || isFinishing() || isDestroyed()) {
                    return;
                }
                mRoutingNotification = false;
                // Consumes the payload so the same message is not routed again on the next resume.
                lIntent.removeExtra("objectId");
                // The user or server changed while the lookup ran, so the result is dropped
                // without a message.
                if(Parse.getCurrentUser() == null || !lCurrentUser.equals(Parse.getCurrentUser().getObjectId())
                        || !lCurrentServer.equals(Parse.getServer())) {
                    return;
                }
                Log.i("ChatNotification", "authorized destination available=" + (destinationId != null));
                if(destinationId == null) {
                    showToast("That conversation is unavailable. Please try again from Chat.");
                    return;
                }
                FragmentFactory lFactory = FragmentFactory.fromClass(ChatFragment.class);
                lFactory.setObjectId(destinationId);
                push(lFactory);
            });
        });
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        // Returns null while no base context is attached rather than delegating to the superclass.
        if(getBaseContext()==null)
            return null;
        return super.getApplicationInfo();
    }

    /**
     * Runnable that closes the drawer, moving itself onto the main thread first when needed.
     */
    class Closer implements Runnable {
        @Override
        public void run() {
            if(!ThreadUtil.isMainThread()) {
                ThreadUtil.onMain(this, 200);
            } else {
                mDrawer.close();
            }
        }
    }
}
