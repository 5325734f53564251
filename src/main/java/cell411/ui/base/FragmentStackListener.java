/*
 * Callback pair for a fragment frame being pushed or popped, with its factory.
 */
package cell411.ui.base;

public interface FragmentStackListener {
    void onFragmentPushed(FragmentFrame frame, FragmentFactory fragmentFactory);

    void onFragmentPopped(FragmentFrame frame, FragmentFactory fragmentFactory);
}
