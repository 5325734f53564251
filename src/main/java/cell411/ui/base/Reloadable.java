/*
 * Single-method contract for objects that can be told to reload.
 */
package cell411.ui.base;

public interface Reloadable {
    void reload();
}
