/*
 * A no-argument function with a result; Caller implements it and waitUntil polls it.
 */
package cell411.utils.func;

@FunctionalInterface
public interface Func0<R> {
  R apply();
}
