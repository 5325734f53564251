package cell411.ui.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import cell411.services.DeviceLocationService;
import cell411.services.LocationShareControl;
import cell411.ui.base.BaseFragment;
import cell411.ui.base.FragmentFactory;

import com.melnedor.cell411.Cell411;
import com.melnedor.cell411.R;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Switches for the location preferences the app reads, and the way to the video settings page.
 */
public class SettingsFragment extends BaseFragment {
    public SettingsFragment() {
        super(R.layout.fragment_settings);
    }

    @Override
    public void onViewCreated(@Nonnull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DeviceLocationService location = Cell411.req().getLocationService();
        bind(R.id.fab_location_updates, "LocationUpdate", on -> {
            location.setUpdatesEnabled(on);
            LocationShareControl.sync(requireContext());
        });
        bind(R.id.fab_gps_accurate_tracking, "LocationAccuracy", on -> {
            // Subscribes again so the providers follow the new accuracy.
            location.setUpdatesEnabled(false);
            location.setUpdatesEnabled(true);
        });
        bind(R.id.sw_auto_location, "Location.autoShare", on -> LocationShareControl.sync(requireContext()));
        findViewById(R.id.txt_btn_video_settings).setOnClickListener(
                v -> push(FragmentFactory.fromClass(VideoSettingsFragment.class)));
    }

    /** Shows the boolean preference (default true) and stores changes before calling then. */
    private void bind(int id, String key, java.util.function.Consumer<Boolean> then) {
        SharedPreferences prefs = getAppPrefs();
        CompoundButton sw = findViewById(id);
        sw.setChecked(prefs.getBoolean(key, true));
        sw.setOnCheckedChangeListener((b, on) -> {
            prefs.edit().putBoolean(key, on).apply();
            then.accept(on);
        });
    }
}
