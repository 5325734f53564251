/*
 * Shows a list of the photos and videos found in the app's external Pictures and Movies folders.
 * The list is built when the view is created and again on every resume. Each row opens the media
 * actions menu, and that menu calls back into render so a deleted file disappears from the list.
 * The title shows either the item count and total size, or a "none" message when nothing is found.
 */
package cell411.ui.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cell411.streaming.LocalMediaStore;
import cell411.ui.base.ModelBaseFragment;

import com.melnedor.cell411.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lists the photos and videos saved in the app's external pictures and
 * movies folders, each with view / share / delete actions.
 */
public class MediaFragment extends ModelBaseFragment {

    /**
     * Holds the count and size summary, or the empty-state text.
     */
    private TextView mTitle;
    /**
     * The container that render clears and refills with one row per item.
     */
    private LinearLayout mList;

    public MediaFragment() {
        super(R.layout.fragment_media);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitle = view.findViewById(R.id.media_title);
        mList = view.findViewById(R.id.media_list);
        render();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh the list whenever the fragment comes back.
        if (mList != null) render();
    }

    private void render() {
        Context ctx = requireContext();
        List<LocalMediaStore.Item> items = LocalMediaStore.list(
                ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES));
        // Clearing first keeps repeated renders from stacking duplicate rows. In the empty case it
        // also leaves the list blank.
        mList.removeAllViews();

        if (items.isEmpty()) {
            mTitle.setText(R.string.media_none);
            return;
        }
        mTitle.setText(ctx.getString(R.string.media_title_fmt,
                items.size(), LocalMediaStore.humanSize(LocalMediaStore.totalBytes(items))));

        // A single formatter is shared by all rows in one render. Locale.US fixes the month names
        // and the AM/PM marker to English.
        SimpleDateFormat when = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US);
        for (LocalMediaStore.Item item : items) {
            mList.addView(row(ctx, item, when));
        }
    }

    private View row(Context ctx, LocalMediaStore.Item item, SimpleDateFormat when) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(12);
        // With pad = dp(12) this gives 6dp on the left and right and 12dp on the top and bottom.
        // At density 2.0 that is 12px sideways and 24px vertically.
        row.setPadding(pad / 2, pad, pad / 2, pad);

        TextView line1 = new TextView(ctx);
        String kind = getString(item.kind == LocalMediaStore.Kind.PHOTO
                ? R.string.media_kind_photo : R.string.media_kind_video);
        line1.setText(kind + "  " + item.file.getName());
        line1.setTextSize(15);

        TextView line2 = new TextView(ctx);
        line2.setText(LocalMediaStore.humanSize(item.bytes)
                + "  ·  " + when.format(new Date(item.modified)));
        line2.setTextSize(12);

        row.addView(line1);
        row.addView(line2);
        // Passing render as the callback makes the list rebuild after a delete.
        row.setOnClickListener(v -> MediaActionsDialog.show(ctx, item, this::render));
        return row;
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds to the nearest pixel. For example, 12dp at density 1.5
        // gives 18px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
