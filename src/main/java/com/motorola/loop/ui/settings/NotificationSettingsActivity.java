/*
 * Shows a battery notification switch for one device read from the "device" intent extra, under a
 * title formatted with the device's friendly name. Toggling the switch writes the flag into the
 * device's fastBundle, saves it through the content resolver under "bundle_fast" and logs a
 * NOTIFICATION_SETTING check-in event. Back and the action bar's up button both leave with the
 * fade_out_top animation.
 */
package com.motorola.loop.ui.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.plugin.Device;
import com.motorola.targetnotif.R;

/**
 * Notification settings activity.
 */
public class NotificationSettingsActivity extends Activity {

    private Device mDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra must be present, because mDevice is dereferenced a few lines below for the
        // title and the switch state.
        mDevice = (Device) getIntent().getSerializableExtra("device");
        setContentView(R.layout.activity_device_battery_setting);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        final String format = getResources().getString(R.string.card_device_detail_battery_subtitle_format);

        String text =  String.format(format, mDevice.friendlyName);

        TextView title = (TextView)findViewById(R.id.battery_notification_title);
        title.setText(text);

        final Switch notifyBattery = (Switch) findViewById(R.id.battery_notification_switch);
        // The initial state is set before the listener is attached, so loading it does not save or
        // log anything.
        notifyBattery.setChecked(readNotifyValue());

        if (notifyBattery != null) {
            notifyBattery.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    storeNotifyValue(isChecked);
                }
            }
            );
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // 0 means no enter animation for the screen being returned to; only this one fades out.
        overridePendingTransition(0, R.anim.fade_out_top);
    }

    private boolean readNotifyValue() {
        return mDevice.fastBundle.isBatteryNotifEnabled;
    }

    private void storeNotifyValue(boolean notify) {
        mDevice.fastBundle.isBatteryNotifEnabled = notify;
        mDevice.save(getContentResolver(), "bundle_fast");
        CheckinManager.getInstance(this).logDeviceOp("NOTIFICATION_SETTING",
                notify ? "ON" : "OFF", null, 0L);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                finish();
                overridePendingTransition(0, R.anim.fade_out_top);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
