/*
 * Fragment whose no-argument constructor falls back to the empty_layout resource.
 */
package cell411.ui.base;

import com.melnedor.cell411.R;

@SuppressWarnings("unused")
public class LayoutFragment extends ModelBaseFragment {
    public LayoutFragment() { super(R.layout.empty_layout); }
    public LayoutFragment(int layoutId) { super(layoutId); }
}
