/*
 * Builds a server address form in code, with a text field, help text, and buttons for the default
 * address, save and cancel. Save normalizes the input, checks local network access, and closes at
 * once if the address is unchanged. Otherwise it asks for confirmation, stores the address with
 * its reset flag through ServerConfiguration.select, closes every activity in the task and ends
 * the process. The typed text is kept across recreation through the saved instance state.
 */
package com.melnedor.cell411;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cell411.compat.LocalNetworkAccess;
import cell411.ui.base.SystemInsets;

import java.io.IOException;

public class ServerSettingsActivity extends Activity {
    private EditText address;

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);
        setTitle(R.string.server_settings);
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 density-independent pixels to pixels, e.g. 48 at a density of 2.0.
        final int padding = (int)(24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        final TextView label = new TextView(this);
        label.setText(R.string.server_address_label);
        layout.addView(label);

        address = new EditText(this);
        // setLabelFor needs a real view id, so one is generated before linking the label.
        address.setId(View.generateViewId());
        label.setLabelFor(address.getId());
        address.setSingleLine(true);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // After recreation the unsaved text is restored; the stored endpoint is used only on first
        // creation or when the key is absent.
        address.setText(state == null
            ? ServerConfiguration.endpoint(this)
            : state.getString("address", ServerConfiguration.endpoint(this)));
        layout.addView(address);

        final TextView help = new TextView(this);
        help.setText(R.string.server_address_help);
        layout.addView(help);

        final Button defaults = new Button(this);
        defaults.setText(R.string.server_use_default);
        defaults.setOnClickListener(view -> address.setText("https://app.server.example/parse/"));
        layout.addView(defaults);

        final Button save = new Button(this);
        save.setText(R.string.server_save);
        layout.addView(save);
        final Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(view -> finish());
        layout.addView(cancel);
        final ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
        SystemInsets.apply(this);

        save.setOnClickListener(view -> {
            final String endpoint;
            // Invalid input shows normalize's message on the field and leaves the screen open.
            try { endpoint = ServerAddress.normalize(address.getText().toString()); }
            catch (final IllegalArgumentException error) { address.setError(error.getMessage()); return; }
            // When the access check returns false, nothing is saved.
            if (!LocalNetworkAccess.ensure(this, endpoint)) return;
            if (endpoint.equals(ServerConfiguration.endpoint(this))) { finish(); return; }
            new AlertDialog.Builder(this)
                .setTitle(R.string.server_change_title)
                .setMessage(getString(R.string.server_change_warning, endpoint))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.server_change_confirm, (dialog, which) -> {
                    try {
                        ServerConfiguration.select(this, endpoint);
                        finishAffinity();
                        // Runs only after select returns without an exception, so the new endpoint
                        // and its pending reset are already on disk when the process ends.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } catch (IOException error) {
                        // The field error is shown, the process keeps running, and the previous
                        // selection stays in place.
                        address.setError(getString(R.string.server_save_failed));
                    }
                })
                .show();
        });
    }

    @Override
    protected void onSaveInstanceState(final Bundle state) {
        state.putString("address", address.getText().toString());
        super.onSaveInstanceState(state);
    }
}
