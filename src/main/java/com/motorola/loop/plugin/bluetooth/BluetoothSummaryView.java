/*
 * Summary row that adds one step to the base view: it shows the "setup required" text in the
 * device action field when the device has that flag set.
 */
package com.motorola.loop.plugin.bluetooth;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugininterface.R;
import com.motorola.loop.setup.BaseSummaryView;

public class BluetoothSummaryView extends BaseSummaryView {

    public BluetoothSummaryView(Context context, Device<?> device, Product product) {
        super(context, device, product);
    }

    @Override
    protected void setItem(Device<?> device, Product product, View rootView) {
        super.setItem(device, product, rootView);

        TextView deviceStatus = (TextView) rootView.findViewById(R.id.device_action);
        // Nothing is written when setup is not required, so the field keeps whatever the base
        // setItem put there.
        if (device.setupRequired) {
            deviceStatus.setText(R.string.text_setup_required);
        }
    }
}
