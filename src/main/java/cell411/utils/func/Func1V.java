/*
 * Void one-argument callback; getClosure binds the argument for a later Func0V call.
 */
package cell411.utils.func;

@FunctionalInterface
public interface Func1V<A1> {
    void apply(A1 a1);

    default <B1 extends A1> Func0V getClosure(B1 a1) {
        return () -> {
            apply(a1);
        };
    }
}
