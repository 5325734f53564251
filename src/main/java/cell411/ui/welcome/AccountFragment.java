package cell411.ui.welcome;

import android.view.View;

import cell411.ui.base.BaseFragment;
import cell411.ui.base.XSelectFragment;

import com.melnedor.cell411.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Signed-out screen: log in, sign up or claim an old account. The pages switch between each other
 * through their own links, so the header is hidden.
 */
public class AccountFragment extends XSelectFragment {
    public AccountFragment() {
        super(R.layout.fragment_account);
    }

    @Override
    public List<Class<? extends BaseFragment>> getTypes() {
        List<Class<? extends BaseFragment>> types = new ArrayList<>();
        types.add(LoginFragment.class);
        types.add(RegisterFragment.class);
        types.add(OldAccountFragment.class);
        return types;
    }

    @Override
    public int getHeaderVisibility() {
        return View.GONE;
    }
}
