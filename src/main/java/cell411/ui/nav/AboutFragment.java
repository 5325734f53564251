package cell411.ui.nav;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cell411.config.ConfigDepot;
import cell411.ui.base.BaseFragment;

import com.melnedor.cell411.R;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The app's name and version.
 */
public class AboutFragment extends BaseFragment {
    public AboutFragment() {
        super(R.layout.fragment_about);
    }

    @Override
    public void onViewCreated(@Nonnull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView version = findViewById(R.id.txt_version);
        version.setText(getString(R.string.txt_version) + " " + ConfigDepot.getAppVersion());
    }
}
