/*
 * Lets one object act as both Runnable and Callable. An implementer must override run or call, or
 * the two defaults call each other forever. run ignores call's result and prints any Exception's
 * stack trace instead of throwing.
 */
package cell411.utils.concurrent;

import cell411.utils.Util;

import java.util.concurrent.Callable;

public
interface RunOrCall<X> extends Runnable, Callable<X> {
    default void run() {
        try {
            call();
        } catch (Exception e) {
            Util.printStackTrace(e);
        }
    }

    default X call() throws Exception {
        run();
        return null;
    }

    default Runnable asRunnable() {
        return this;
    }

    default Callable<X> asCallable() {
        return this;
    }
}
