/*
 * Runs location save calls asynchronously on a replaceable executor, defaulting to
 * ThreadUtil.onExec, and drops any exception a save throws.
 */
package cell411.services;

import cell411.utils.concurrent.ThreadUtil;

import java.util.concurrent.Executor;

public final class LocationSaveDispatcher {
    private static volatile Executor sExecutor =
            command -> ThreadUtil.onExec(command);

    private LocationSaveDispatcher() { }

    public static void dispatch(SaveCall call) {
        sExecutor.execute(() -> {
            try {
                call.save();
            } catch (Exception ignored) {
            }
        });
    }

    public static void setExecutor(Executor executor) {
        // A null executor restores the default, so sExecutor is never null.
        sExecutor = executor != null ? executor : command -> ThreadUtil.onExec(command);
    }

    public interface SaveCall {
        void save() throws Exception;
    }
}
