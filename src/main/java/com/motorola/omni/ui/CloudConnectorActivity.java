/*
 * Shows a single check box as the whole screen. Its first state comes from Utils.isSyncRequired,
 * and each toggle is written straight to prefkey_sync_checked in the default preferences, with the
 * label switched between on and off.
 */
package com.motorola.omni.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.motorola.loop.plugin.xclockplugin.R;
import com.motorola.omni.util.SharedPreferencesUtils;
import com.motorola.omni.util.Utils;

/**
 * Turns the relay of the watch's wellness data to the cloud on or off (the same preference as the
 * profile's sync check box).
 */
public class CloudConnectorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.cloud_connector_title);
        final CheckBox sync = new CheckBox(this);
        sync.setChecked(Utils.isSyncRequired(this));
        // The label follows the initial state. setChecked above runs before any listener is
        // attached, so showing the screen writes nothing back.
        sync.setText(sync.isChecked() ? R.string.cloud_connector_on : R.string.cloud_connector_off);
        sync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Each change is committed at once, so the choice is stored even if the screen is
                // closed straight after the tap.
                SharedPreferencesUtils.commitValue(
                        SharedPreferencesUtils.getDefaultPreferences(CloudConnectorActivity.this),
                        getString(R.string.prefkey_sync_checked), checked);
                sync.setText(checked ? R.string.cloud_connector_on : R.string.cloud_connector_off);
            }
        });
        setContentView(sync);
    }
}
