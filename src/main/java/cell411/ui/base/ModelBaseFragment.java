/*
 * Passes a layout resource id straight through to BaseFragment.
 */
package cell411.ui.base;

public class ModelBaseFragment extends BaseFragment {
    public ModelBaseFragment(int layoutId) { super(layoutId); }
}
