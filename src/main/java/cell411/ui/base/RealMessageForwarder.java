/*
 * Contract for delivering toasts, exception reports and yes/no dialogs; each exception report
 * carries a flag saying whether it was expected.
 */
package cell411.ui.base;

import cell411.utils.OnCompletionListener;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface RealMessageForwarder {
    void realShowToast(String s);

    void realHandleException(@Nonnull String msg, @Nonnull Throwable throwable, @Nullable OnCompletionListener onCompletionListener, boolean expected);

    void realShowYesNoDialog(String title, String msg, OnCompletionListener ocl);
}
