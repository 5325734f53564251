package cell411.services;

import cell411.logic.LiveQueryService;
import cell411.logic.RelationWatcher;
import cell411.utils.concurrent.ThreadUtil;
import cell411.utils.io.TimeLog;

import com.parse.Parse;

import java.io.ByteArrayOutputStream;

/**
 * Refreshes this client's relationship graph from the server immediately:
 * loadFromNet() then saveToCache(), followed by a fresh live query subscription.
 */
public final class RelationshipRefresh {

    private RelationshipRefresh() { }

    /** Blocking: fetch the fresh relationship graph and persist + publish it.
     * Worker thread only. Throws IllegalStateException without a signed-in user. */
    public static synchronized void refreshNow() {
        // The static lock serializes concurrent refreshes, so two reloads never interleave.
        if (Parse.getCurrentUser() == null) throw new IllegalStateException("No signed-in user");
        LiveQueryService lqs = LiveQueryService.req();
        RelationWatcher rw = lqs.getRelationWatcher();
        // The timing log is written to an in-memory stream and discarded.
        rw.loadFromNet(new TimeLog(new ByteArrayOutputStream()));
        rw.saveToCache();
        // Subscribe again so live updates follow the reloaded graph.
        lqs.getCache(true).createSubscription();
    }

    /** Run {@link #refreshNow()} off the main thread, then post {@code onDone} back to
     * the main thread so the caller can finish (and dismiss) its progress UI. */
    public static void refreshInBackground(Runnable onDone) {
        ThreadUtil.onExec(() -> {
            try {
                // A missing user throws IllegalStateException, which is a RuntimeException and is
                // ignored here.
                refreshNow();
            } catch (RuntimeException ignored) {
                // Best-effort: a failed refresh is ignored, the caller is still notified.
            } finally {
                // In finally, onDone is posted to the main thread whether the refresh succeeded or
                // failed.
                ThreadUtil.onMain(onDone);
            }
        });
    }
}
