/*
 * Summary list row for a watch: it shows the product image, the device's own name or the product
 * name when it has none, and a status line. A device that still needs setup shows a customize
 * prompt, and a tap finishes that step before opening the detail view; any other device shows
 * connected or disconnected, and a tap only opens the detail view.
 */
package com.motorola.loop.plugin;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.loop.AppConstants;
import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.plugin.xclockplugin.R;
import com.motorola.loop.setup.BaseSummaryView;

public class XClockSummaryView extends BaseSummaryView {
    public XClockSummaryView(Context context, Device<?> d, Product p) {
        super(context, d, p);
    }

    @Override
    protected void setItem(final Device<?> device, final Product p, View content) {
        ImageView deviceImageView = (ImageView) content.findViewById(R.id.device_image);
        deviceImageView.setImageResource(p.getImageId());

        // Debug builds also show the product-specific id.
        if (AppConstants.isDebug()) {
            TextView address = (TextView) content.findViewById(R.id.device_address);
            address.setText(device.productSpecificId);
        }

        TextView name = (TextView) content.findViewById(R.id.device_name);
        // A null or empty friendlyName falls back to the product name.
        if ((device.friendlyName == null) || device.friendlyName.isEmpty()) {
            name.setText(p.getFriendlyName());
        } else {
            name.setText(device.friendlyName);
        }

        TextView status = (TextView) content.findViewById(R.id.device_status);

        if (device.setupRequired) {
            status.setText(R.string.text_tap_to_customize);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing setupRequired first means the next bind shows the connection
                    // status; the save writes only setup_required and friendly_name, so setNewName
                    // runs before it.
                    device.setupRequired = false;
                    setNewName(device);
                    device.save(mContext.getContentResolver(), "setup_required", "friendly_name");
                    NagReceiver.saveFirstMotoConnectLaunchTime(mContext);
                    // With no flow listener set, the tap still saves but opens nothing.
                    if (mFlowListener != null) {
                        mFlowListener.onDetailViewFlow(device);
                    }

                }

            };
            content.setOnClickListener(listener);
        } else {
            if (device.connectionState == ConnectionState.CONNECTED) {
                status.setText(R.string.text_connected);
            } else {
                status.setText(R.string.text_disconnected);
            }

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFlowListener != null) {
                        mFlowListener.onDetailViewFlow(device);
                    }

                }

            };
            content.setOnClickListener(listener);

        }
    }

}
