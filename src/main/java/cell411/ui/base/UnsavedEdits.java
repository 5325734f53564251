/*
 * Lets a screen report pending edits; discardChanges does nothing unless an implementer overrides
 * it.
 */
package cell411.ui.base;

public interface UnsavedEdits {
    boolean hasUnsavedChanges();
    default void discardChanges() {}
}
