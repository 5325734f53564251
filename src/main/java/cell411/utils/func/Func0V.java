/*
 * A no-argument action with no result, the void form of Func0.
 */
package cell411.utils.func;

@FunctionalInterface
public interface Func0V {
  void apply();
}
