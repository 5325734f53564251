/*
 * Callback handed a result value and a Throwable in one call.
 */
package cell411.utils;

public interface ResultListener<R> {
    public void result(R res, Throwable e);
}
