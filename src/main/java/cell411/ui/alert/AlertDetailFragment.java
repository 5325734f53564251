/*
 * Loads one alert by id on a background thread, with its owner fetched in the same query, then
 * fills the detail views on the main thread. The go-live button starts hidden and is shown only
 * once the loaded alert's owner has the current user's id. Tapping it opens StreamingActivity with
 * this alert's id. A failed load shows an alert dialog instead of the details.
 */
package cell411.ui.alert;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cell411.model.XAlert;
import cell411.model.XUser;
import cell411.streaming.StreamingActivity;
import cell411.ui.base.BaseFragment;
import cell411.utils.concurrent.ThreadUtil;

import com.parse.ParseQuery;
import com.melnedor.cell411.R;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The alert in the "objectId" argument: type, headline, note, time and sender. Its owner gets a
 * go-live button that starts streaming for this alert.
 */
public class AlertDetailFragment extends BaseFragment {
    public AlertDetailFragment() {
        super(R.layout.fragment_alert_detail);
    }

    @Override
    public void onViewCreated(@Nonnull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hidden before the load starts, so the button is not shown while the query runs or when
        // loading fails.
        findViewById(R.id.fab_go_live).setVisibility(View.GONE);
        String id = getArguments() == null ? null : getArguments().getString("objectId");
        if (id == null)
            return;
        ThreadUtil.onExec(() -> {
            try {
                // include("owner") brings the owner's data in with the alert, so show() can read
                // the sender's name without a second query.
                XAlert alert = ParseQuery.getQuery(XAlert.class).include("owner").get(id);
                ThreadUtil.onMain(() -> show(alert));
            } catch (Exception e) {
                ThreadUtil.onMain(() -> showAlertDialog("Alert", "The alert could not be loaded: " + e.getMessage()));
            }
        });
    }

    private void show(XAlert alert) {
        // The load finishes asynchronously; if the view was destroyed in the meantime,
        // findViewById would return null, so nothing is filled.
        if (getView() == null)
            return;
        XUser owner = alert.getOwner();
        XUser me = XUser.getCurrentUser();
        this.<TextView>findViewById(R.id.txt_alert_title)
                .setText(alert.getProblemType() == null ? "Alert" : alert.getProblemType().toString());
        this.<TextView>findViewById(R.id.alert_detail_headline).setText(alert.getHeadline());
        this.<TextView>findViewById(R.id.txt_additional_note).setText(alert.getNote());
        this.<TextView>findViewById(R.id.txt_alert_time).setText(alert.getFormatCreatedAt());
        this.<TextView>findViewById(R.id.txt_display_name).setText(owner == null ? "" : owner.getName());
        // An alert with no owner is never treated as the current user's.
        boolean mine = owner != null && owner.hasSameId(me);
        View goLive = findViewById(R.id.fab_go_live);
        goLive.setVisibility(mine ? View.VISIBLE : View.GONE);
        // The listener captures this alert, so the id passed on is the one whose details are on
        // screen.
        goLive.setOnClickListener(v -> startActivity(new Intent(requireContext(), StreamingActivity.class)
                .putExtra(StreamingActivity.EXTRA_ALERT_OBJECT_ID, alert.getObjectId())));
    }
}
