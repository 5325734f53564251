/*
 * Lets the user pick a streaming provider from a JSON list bundled as an app asset, or enter a
 * custom RTMP/RTMPS target. The user fills in the ingest URL, stream key and optional login, watch
 * URL and local-copy flag, then saves them as one destination in a local store. onViewCreated
 * loads the list and opens the store, and stops with only a status message if either step fails.
 * renderProviders rebuilds the tappable list on every filter change. selectService fills the form
 * for a provider, and saveDestination validates the fields and writes them. Any previously saved
 * destination is restored when the view opens.
 */
package cell411.ui.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cell411.streaming.StreamDestination;
import cell411.streaming.StreamDestinationStore;
import cell411.streaming.StreamService;
import cell411.streaming.StreamServices;
import cell411.streaming.StreamingActivity;
import cell411.ui.base.ModelBaseFragment;

import com.melnedor.cell411.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Video settings fragment: pick a streaming destination from a bundled list
 * and save its RTMP ingest details locally.
 */
public class VideoSettingsFragment extends ModelBaseFragment {

    private static final String ASSET_NAME = "stream-services.json";
    /**
     * Shown as the form title for a custom target and stored as the provider name when a custom
     * destination is saved.
     */
    private static final String CUSTOM_LABEL = "Custom RTMP/RTMPS";

    private LinearLayout mProviderList;
    private EditText mFilter;
    private View mForm;
    private TextView mProviderLabel;
    private Spinner mServer;
    private EditText mIngestUrl;
    private EditText mStreamKey;
    private Button mKeyLinkBtn;
    private EditText mUsername;
    private EditText mPassword;
    private EditText mWatchUrl;
    private CheckBox mSaveLocal;
    private TextView mStatus;

    private StreamServices mServices;
    private StreamDestinationStore mStore;
    /**
     * The provider whose form is showing; null means the custom form.
     */
    private StreamService mSelected;
    // A saved ingest URL that is none of the spinner's servers: the spinner's first report keeps it.
    private String mKeptUrl;

    public VideoSettingsFragment() {
        super(R.layout.fragment_video_settings);
    }

    @Override
    public void onViewCreated(@Nonnull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProviderList = view.findViewById(R.id.stream_provider_list);
        mFilter = view.findViewById(R.id.stream_provider_filter);
        mForm = view.findViewById(R.id.stream_form);
        mProviderLabel = view.findViewById(R.id.stream_provider_label);
        mServer = view.findViewById(R.id.stream_server);
        mIngestUrl = view.findViewById(R.id.stream_ingest_url);
        mStreamKey = view.findViewById(R.id.stream_key);
        mKeyLinkBtn = view.findViewById(R.id.stream_key_link_btn);
        mUsername = view.findViewById(R.id.stream_username);
        mPassword = view.findViewById(R.id.stream_password);
        mWatchUrl = view.findViewById(R.id.stream_watch_url);
        mSaveLocal = view.findViewById(R.id.stream_save_local);
        mStatus = view.findViewById(R.id.stream_status);

        Button customBtn = view.findViewById(R.id.stream_custom_btn);
        Button saveBtn = view.findViewById(R.id.stream_save_btn);

        // If the asset cannot be read or parsed, the custom button is disabled and no listener is
        // attached, so the screen only shows the status text.
        try {
            mServices = StreamServices.parse(readAsset(view));
        } catch (Exception e) {
            mStatus.setText(R.string.stream_load_failed);
            customBtn.setEnabled(false);
            return;
        }
        // Without a store there is nothing to restore or save into, so setup ends here before the
        // list is drawn.
        try {
            mStore = StreamDestinationStore.open(view.getContext());
        } catch (Exception e) {
            mStatus.setText(R.string.stream_store_failed);
            return;
        }

        // A null query gives the grouped list.
        renderProviders(null);

        mFilter.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { renderProviders(s.toString()); }
        });

        customBtn.setOnClickListener(v -> selectService(null));
        view.findViewById(R.id.stream_open_screen_btn).setOnClickListener(v ->
                startActivity(new Intent(v.getContext(), StreamingActivity.class)));
        saveBtn.setOnClickListener(v -> saveDestination());
        mKeyLinkBtn.setOnClickListener(v -> openKeyLink());
        mServer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                // On the first report after a restore, mKeptUrl keeps a saved URL that matched
                // none of the servers. For example, if none of three servers matches, the spinner
                // reports pos 0 but the field keeps the saved URL. Clearing mKeptUrl afterwards
                // lets later picks write the chosen server's URL.
                if (mSelected != null && pos < mSelected.servers.size()) {
                    mIngestUrl.setText(mKeptUrl != null ? mKeptUrl : mSelected.servers.get(pos).url);
                    mKeptUrl = null;
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        // The provider is selected first because selectService overwrites the ingest URL with that
        // provider's first server. The saved fields are applied afterwards so they win. A null
        // from find shows the custom form. The spinner reports its selection after layout, so it
        // is set to the saved server first.
        StreamDestination saved = mStore.load();
        if (saved != null) {
            selectService(mServices.find(saved.providerName));
            // The spinner is visible only when the provider has more than one server. mKeptUrl is
            // set first and is cleared when a server URL matches, and the spinner is then moved to
            // that server.
            if (mServer.getVisibility() == View.VISIBLE) {
                mKeptUrl = saved.ingestUrl;
                for (int i = 0; i < mSelected.servers.size(); i++) {
                    if (mSelected.servers.get(i).url.equals(saved.ingestUrl)) {
                        mServer.setSelection(i);
                        mKeptUrl = null;
                    }
                }
            }
            // These are written after selectService so that the saved values replace the defaults
            // it filled in.
            mIngestUrl.setText(saved.ingestUrl);
            mStreamKey.setText(saved.streamKey);
            mUsername.setText(saved.username);
            mPassword.setText(saved.password);
            mWatchUrl.setText(saved.watchUrl);
            mSaveLocal.setChecked(saved.saveLocalCopy);
        }
    }

    /**
     * Reads the whole asset into memory in 8 KiB chunks and decodes it as UTF-8. The
     * try-with-resources closes the stream even when reading throws.
     */
    private String readAsset(View view) throws Exception {
        try (InputStream in = view.getContext().getAssets().open(ASSET_NAME)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Grouped view (Common first) by default, flat matches while searching. */
    private void renderProviders(@Nullable String query) {
        // Every call starts from an empty list, because the rows are rebuilt on each text change.
        mProviderList.removeAllViews();
        // A query of only whitespace counts as empty and shows the grouped view. In that view the
        // All section leaves out services whose common flag is set.
        boolean grouped = query == null || query.trim().isEmpty();
        if (grouped) {
            addHeader(R.string.stream_common_header);
            for (StreamService s : mServices.common()) {
                addRow(s);
            }
            addHeader(R.string.stream_all_header);
            for (StreamService s : mServices.all()) {
                if (!s.common) {
                    addRow(s);
                }
            }
        } else {
            for (StreamService s : mServices.search(query)) {
                addRow(s);
            }
        }
    }

    private void addHeader(int resId) {
        TextView header = new TextView(getContext());
        header.setText(resId);
        header.setPadding(24, 24, 24, 8);
        header.setTextAppearance(android.R.style.TextAppearance_Medium);
        header.setTypeface(header.getTypeface(), android.graphics.Typeface.BOLD);
        mProviderList.addView(header);
    }

    private void addRow(StreamService service) {
        TextView row = new TextView(getContext());
        row.setText(service.name);
        row.setPadding(24, 20, 24, 20);
        row.setClickable(true);
        TypedValue tv = new TypedValue();
        // Rows get the theme's selectable background when the attribute resolves; otherwise they
        // keep no background.
        if (row.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true)) {
            row.setBackgroundResource(tv.resourceId);
        }
        row.setOnClickListener(v -> selectService(service));
        mProviderList.addView(row, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void selectService(@Nullable StreamService service) {
        mSelected = service;
        mForm.setVisibility(View.VISIBLE);
        mProviderLabel.setText(service == null ? CUSTOM_LABEL : service.name);
        mKeyLinkBtn.setVisibility(
                service != null && service.streamKeyLink != null ? View.VISIBLE : View.GONE);
        // The custom form has no server list and starts with a blank URL for manual entry.
        if (service == null) {
            mServer.setVisibility(View.GONE);
            mIngestUrl.setText("");
            return;
        }
        List<String> names = new ArrayList<>();
        for (StreamService.IngestServer server : service.servers) {
            names.add(server.name);
        }
        // The spinner appears only for providers with more than one server. Once it has an
        // adapter, its selection report writes the chosen server's URL through onItemSelected.
        if (names.size() > 1) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                    android.R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mServer.setAdapter(adapter);
            mServer.setVisibility(View.VISIBLE);
        } else {
            mServer.setVisibility(View.GONE);
        }
        // service.servers must not be empty here, or get(0) throws.
        mIngestUrl.setText(service.servers.get(0).url);
    }

    private void openKeyLink() {
        // There is nothing to open for the custom form or for a provider without a key link.
        if (mSelected == null || mSelected.streamKeyLink == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mSelected.streamKeyLink));
        // startActivity throws when no app can handle the URL; the exception becomes a status
        // message instead of a crash.
        try {
            startActivity(intent);
        } catch (Exception e) {
            mStatus.setText(R.string.stream_no_browser);
        }
    }

    private void saveDestination() {
        // validate receives the trimmed URL and key and returns a message on failure, which is
        // shown as it is and stops the save. The password alone is not trimmed, so its surrounding
        // spaces are kept.
        String provider = mSelected == null ? CUSTOM_LABEL : mSelected.name;
        String url = mIngestUrl.getText().toString().trim();
        String key = mStreamKey.getText().toString().trim();
        String err = StreamDestination.validate(provider, url, key);
        if (err != null) {
            mStatus.setText(err);
            return;
        }
        StreamDestination d = new StreamDestination(provider, url, key,
                mUsername.getText().toString().trim(),
                mPassword.getText().toString(),
                mWatchUrl.getText().toString().trim(),
                mSaveLocal.isChecked());
        // Replaces whatever the store held before, since load returns a single destination.
        mStore.save(d);
        mStatus.setText(R.string.stream_saved);
    }

    /**
     * Both lifecycle overrides only delegate to the base class; no state here depends on resume or
     * pause.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
