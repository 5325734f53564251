/*
 * One-argument Function with the result type first; getClosure binds an argument and runs apply
 * when the Func0 is called.
 */
package cell411.utils.func;

import java.util.function.Function;

@FunctionalInterface
public interface Func1<R, A1> extends Function<A1, R> {


    @Override
    R apply(A1 a1);

    default <B1 extends A1> Func0<R> getClosure(B1 a1) {
        return () -> {
            return apply(a1);
        };
    }
}
