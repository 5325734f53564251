/*
 * Shows the spinner layout and adds no behavior beyond its base fragment.
 */
package cell411.ui.welcome;

import cell411.ui.base.BaseFragment;

import com.melnedor.cell411.R;

public class StartFragment extends BaseFragment {

    public StartFragment() {
        super(R.layout.fragment_spinner);
    }

}
