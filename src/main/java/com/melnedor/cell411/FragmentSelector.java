/*
 * Runs app startup on one dedicated thread as a chain of gated steps. It waits for a main
 * activity, sends it to login when there is no user, initializes Parse on the executor and waits
 * for ConfigDepot. Then for permissions, account and consent it shows the matching fragment until
 * the condition holds. It then starts LiveQueryService and ImageStore and swaps between
 * LoginActivity and Cell411Activity. Each wait goes through ThreadUtil.waitUntil on a monitor;
 * kick and onChange (registered for current-user and image-store-ready changes) notify that
 * monitor to wake the thread early. After setup it waits on BadState for up to 60 s per pass, and
 * any throwable restarts the whole sequence.
 */
package com.melnedor.cell411;

import cell411.config.ConfigDepot;
import cell411.imgstore.ImageStore;
import cell411.logic.LiveQueryService;
import cell411.model.XEntity;
import cell411.model.XUser;
import cell411.ui.base.BaseApp;
import cell411.ui.base.FragmentFactory;
import cell411.ui.base.MainActivity;
import cell411.ui.welcome.AccountFragment;
import cell411.ui.welcome.PermissionFragment;
import cell411.ui.welcome.UserConsentFragment;
import cell411.utils.Util;
import cell411.utils.collect.ValueObserver;
import cell411.utils.concurrent.Caller;
import cell411.utils.concurrent.ThreadName;
import cell411.utils.concurrent.ThreadUtil;
import cell411.utils.except.ExceptionHandler;
import cell411.utils.func.Func0;
import cell411.utils.reflect.Reflect;

import com.parse.Parse;
import com.parse.model.ParseUser;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

public class FragmentSelector extends Thread implements ValueObserver<Object>, ExceptionHandler {
    /**
     * Condition ending the 60 s idle wait in run: no user, or the main activity is not a
     * Cell411Activity.
     */
    static final BadState smBadState = new BadState();
    /**
     * Reflective call to Parse.isInitialized, used as the wait condition in tryInitParse.
     */
    private static final Caller<Boolean> smParseIsInitialized =
            Caller.forStatic(Boolean.class, Parse.class, "isInitialized");
    /**
     * Built lazily by getHasPermissions and then reused for the life of the process.
     */
    private static Func0<Boolean> smHasPermissions;
    final AtomicReference<FragmentSelector> mHighlander = new AtomicReference<>();
    FragmentFactory mPermissionFactory = FragmentFactory.fromClass(PermissionFragment.class);
    FragmentFactory mUserConsentFactory = FragmentFactory.fromClass(UserConsentFragment.class);
    FragmentFactory mAccountFactory = FragmentFactory.fromClass(AccountFragment.class);
    IsCell411ActLoaded mActWatcher = new IsCell411ActLoaded();
    private MainActivity mActivity;

    public FragmentSelector() {
        super("FragmentSelector");
        setName("FragmentSelector" + this);
        Reflect.announce("Fragment Selector Created");
        if (!mHighlander.compareAndSet(null, this)) {
            throw new RuntimeException("There can be only one!");
        }
    }

    @Override
    public void start() {
        Reflect.announce("Fragment Selector Starting");
        // Calls after the thread has started are ignored instead of raising
        // IllegalThreadStateException.
        if (getState()==State.NEW) {
            super.start();
        }
    }

    @Override
    public void run() {
        // Loops for as long as Util.theGovernmentIsLying() returns true; each pass reruns the full
        // startup sequence.
        while (Util.theGovernmentIsLying()) {
            try (var _ = new ThreadName("FragmentSelector")) {
                if (currentThread() != this) {
                    throw new AssertionError();
                }

                // Three-argument overload: 2000 is passed as the poll duration and 0 as the
                // timeout.
                waitUntil(this, this::isActivityStarted, 2000);

                mActivity = Cell411.req().getMainActivity();
                if (mActivity == null) {
                    throw new AssertionError();
                }
                if (mActivity instanceof Cell411Activity && Parse.getCurrentUser() == null) {
                    Reflect.announce("Moving on to second activity.");
                    LoginActivity.start(mActivity);
                    mActivity.finish();
                }

                try {
                    Parse.addCurrentUserObserver(this);
                    // Parse is initialized on the executor so this thread can block on ConfigDepot
                    // meanwhile.
                    ThreadUtil.onExec(this::tryInitParse);
                    waitUntil(this, ()-> ConfigDepot.opt()!=null, 2_000);
                    tryPushWait(mPermissionFactory, FragmentSelector.getHasPermissions());
                    tryPushWait(mAccountFactory, () -> Parse.getCurrentUser() != null);
                    // Rechecked after each idle wait, so a sign-out leaves this loop and the outer
                    // loop starts over from the activity check.
                    while (Parse.getCurrentUser() != null) {
                        tryPushWait(mUserConsentFactory, FragmentSelector::userHasConsented);
                        tryStartLiveQueryService();
                        tryStartImageStore();
                        tryStartMainActivity();
                        Reflect.announce("We are done!");
                        waitUntil(this, FragmentSelector.smBadState, 60_000);
                    }
                } catch (Throwable aThrowable) {
                    Reflect.announce(aThrowable);
                    aThrowable.printStackTrace();
                    Reflect.announce(aThrowable);
                }
            }
        }
    }

    boolean isActivityStarted() {
        return Cell411.req().getMainActivity() != null;
    }

    /**
     * Blocks its executor thread until the reflective isInitialized call reports true (poll
     * duration 2000, timeout 0).
     */
    void tryInitParse() {
        try (var _ = new ThreadName()) {
            Reflect.announce();
            BaseApp.req().initParse();
            waitUntil(this, smParseIsInitialized, 2_000);
        }
    }

    /**
     * If aWaitFor already holds, nothing is shown. Otherwise it pushes the fragment, waits for it
     * to be added (500 ms minimum, 1000 ms timeout), then waits for the condition, pops everything
     * and waits for removal.
     */
    void tryPushWait(FragmentFactory aFactory, Func0<Boolean> aWaitFor) {
        String lThreadName = Reflect.announceStr(aFactory.getTitle());
        try (var _ = new ThreadName(lThreadName)) {
            if (aWaitFor.apply()) {
                return;
            }
            if (aFactory.isAdded()) {
                // A fragment already on screen before this step means the step order is broken, so
                // it fails loudly.
                throw new AssertionError();
            }
            MainActivity lActivity = waitForLiveActivity();
            // No usable activity after the wait: the step is skipped without showing the fragment.
            if (lActivity == null) {
                Reflect.announce("No live activity for " + lThreadName);
                return;
            }
            lActivity.push(aFactory, true, true);

            waitUntil(aFactory, aFactory::isAdded, 500, 1000);
            // Two-argument overload: 5000 is the minimum duration, with timeout 0 and this thread
            // as monitor.
            waitUntil(aWaitFor, 5_000);
            lActivity.popAll();
            waitUntil(aFactory, aFactory::notAdded, 5_000);
        }
    }

    /**
     * Returns the current main activity only when it exists and is neither finishing nor
     * destroyed.
     */
    private static MainActivity liveActivity() {
        MainActivity lActivity = Cell411.req().getMainActivity();
        if (!LiveActivityPolicy.isUsableTarget(
                lActivity != null,
                lActivity != null && lActivity.isFinishing(),
                lActivity != null && lActivity.isDestroyed())) {
            return null;
        }
        return lActivity;
    }

    private MainActivity waitForLiveActivity() {
        // Waits at least 100 ms and up to 5000 ms, then reads again, so the result can still be
        // null.
        waitUntil(this, () -> liveActivity() != null, 100, 5_000);
        return liveActivity();
    }

    private static Func0<Boolean> getHasPermissions() {
        if (FragmentSelector.smHasPermissions == null) {
            // Binds to the Cell411 instance current at first use and calls its hasPermissions
            // method by name.
            FragmentSelector.smHasPermissions = Caller.forVirtual(Boolean.class, Cell411.req(), "hasPermissions");
        }
        return FragmentSelector.smHasPermissions;
    }

    private static Boolean userHasConsented() {
        Reflect.announce();
        // Consent counts only for an XUser whose consented flag is TRUE; null or false means not
        // consented.
        if (!(Parse.getCurrentUser() instanceof XUser lUser))
            return false;
        var hasConsented = Boolean.TRUE.equals(lUser.getConsented());
        if (!hasConsented) {
            return false;
        }
        // A consent that is set but not yet saved still keeps the consent fragment up.
        if (lUser.isDirty()) {
            return false;
        }
        return true;
    }

    void tryStartLiveQueryService() {
        try (var _ = new ThreadName()) {
            // Skips startup when a service instance already exists.
            if (LiveQueryService.opt()!=null) {
                return;
            }
            Future<LiveQueryService> lService = Cell411.req().startLiveQueryService();
            LiveQueryService lServInst = null;
            try {
                // Waits at most 8 seconds for the start; a timeout or failure is only logged and
                // the readiness wait is skipped.
                lServInst = lService.get(8, TimeUnit.SECONDS);
            } catch (Exception aExcept) {
                Reflect.announce("LiveQuery did not start: " + aExcept);
            }
            if (lServInst != null) {
                LiveQueryService finalLService = lServInst;
                // Uses this thread as monitor, with 2000 ms minimum and 8000 ms timeout for
                // readiness.
                waitUntil(() -> finalLService.isReady(), 2_000, 8_000);
            }
        }
    }


    private void tryStartMainActivity() {
        // On the main thread, sends a signed-out user to LoginActivity and a signed-in user in
        // LoginActivity to Cell411Activity; a dead activity is left alone.
        ThreadUtil.onMain(() -> {
            MainActivity lActivity = Cell411.req().getMainActivity();
            if (lActivity==null || lActivity.isFinishing() || lActivity.isDestroyed()) {
                return;
            }
            ParseUser lUser = Parse.getCurrentUser();
            if ((lUser == null) && !(lActivity instanceof LoginActivity)) {
                LoginActivity.start(lActivity);
                lActivity.finish();
            } else if ((lUser != null) && lActivity instanceof LoginActivity) {
                Cell411Activity.start(lActivity);
                lActivity.finish();
            }
        });
        // Then waits at least 2000 ms and up to 10000 ms for a Cell411Activity to become current.
        waitUntil(this, mActWatcher, 2000, 10000);
    }

    /**
     * aMonitor is the object waited and notified on. Overloads without a timeout pass 0.
     */
    private void waitUntil(Object aMonitor, Func0<Boolean> aAssert, long aMinDur, long aTimeout) {
        ThreadUtil.waitUntil(aMonitor, aAssert, aMinDur, aTimeout);
    }

    private void waitUntil(Object aMonitor, Func0<Boolean> aAssert, long aPollDur) {
        ThreadUtil.waitUntil(aMonitor, aAssert, aPollDur, 0);
    }

    private void waitUntil(Func0<Boolean> aAssert, long aMinDur, long aTimeout) {
        waitUntil(this, aAssert, aMinDur, aTimeout);
    }

    private void waitUntil(Func0<Boolean> aAssert, long aMinDur) {
        waitUntil(this, aAssert, aMinDur, 0);
    }

    public void kick() {
        // Wakes any wait that uses this thread as its monitor so it rechecks its condition.
        ThreadUtil.notify(this, true);
    }

    public void openChat(XEntity aEntity) {
        Reflect.announce();
    }

    void tryStartImageStore() {
        try (var _ = new ThreadName()) {
            if (ImageStore.opt()!=null) {
                return;
            }
            try {
                // Turns off the drawer indicator on a live activity while the store starts.
                ThreadUtil.onMain(()->{
                    MainActivity lActivity =FragmentSelector.liveActivity();
                    if(lActivity!=null)
                        lActivity.setDrawerIndicatorEnabled(false);
                });
                Future<ImageStore> lService = Cell411.req().startImageStore();
                ImageStore lServiceInst = lService.get(8, TimeUnit.SECONDS);
                if (lServiceInst != null) {
                    // Registers this selector so the store's ready change reaches onChange, which
                    // wakes the wait below.
                    ImageStore.addReadyObserver(this);
                    waitUntil(this, lServiceInst::isReady, 2_000, 8_000);
                } else {
                    Reflect.announce("Image store did not start");
                }
            } catch (Throwable aExcept) {
                // Any failure, including the 8 second timeout on the future, is only logged.
                Reflect.announce("Image store did not start: " + aExcept);
            }
        }
    }

    @Override
    public void onChange(@Nullable Object aNewValue, @Nullable Object aOldValue) {
        Reflect.announce();
        ThreadUtil.onExec(()->{
            ThreadUtil.notify(this, true);
        });
    }

    /**
     * Condition for tryStartMainActivity: true once the current main activity is a
     * Cell411Activity; toString gives wait logs a readable name.
     */
    static class IsCell411ActLoaded implements Func0<Boolean> {
        @Override
        public Boolean apply() {
            Reflect.announce();
            Cell411 lCell = Cell411.req();
            MainActivity lAct = lCell.getMainActivity();
            return lAct instanceof Cell411Activity;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName();
        }
    }

    static class BadState implements Func0<Boolean> {
        @Override
        public Boolean apply() {
            if (Parse.getCurrentUser()==null) {
                Reflect.announce("State is Bad (No User)");
                return true;
            }
            if(Cell411.req().getMainActivity() instanceof Cell411Activity)
                return false;
            Reflect.announce("State is Bad (Wrong Activity)");
            return true;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName();
        }
    }
}
