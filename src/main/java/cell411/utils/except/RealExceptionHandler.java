package cell411.utils.except;

import cell411.utils.OnCompletionListener;

/**
 * Implementations show the alert themselves and are handed ocl with it.
 */
public interface RealExceptionHandler {
    /**
     * Shows an alert dialog to the user with a custom message
     *
     */
    public void realShowAlertDialog(String message, String title, OnCompletionListener ocl);
}
