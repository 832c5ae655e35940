/*
 * Shows where and when the phone last saw the device. With ping enabled and the device connected,
 * it also shows a button to ring the device or stop it ringing. getCardContentsView inflates the
 * layout, wires the button and fills it through updateContentView, which is also the refresh entry
 * point. Both paths read the device's slowBundle, which may be null. The button's label and the
 * action it sends are both derived from slowBundle.alerting, so they agree once updateContentView
 * has run after the last change.
 */
package com.motorola.loop.cards;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.motorola.loop.BluetoothServiceActions;
import com.motorola.loop.bluetooth.BluetoothDeviceDelegate;
import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.device.DeviceLocation;
import com.motorola.loop.device.EnableState;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugininterface.R;

/**
 * Device detail card with the place and time the device was last seen by the phone. With ping
 * enabled, a connected device can be rung from here.
 */
public class DeviceDetailLocationCard extends BaseDeviceDetailCard {

    private static final String TAG = "LoopUI." + DeviceDetailLocationCard.class.getSimpleName();

    /**
     * Set in getCardContentsView and read by updateContentView, so getCardContentsView must run
     * first.
     */
    protected View mCardView;
    /**
     * Stays false until setPingEnabled is called. While it is false, the ring action area stays
     * hidden even for a connected device.
     */
    private boolean mPingEnabled;

    public static DeviceDetailLocationCard getInstance(Context context, int id) {
        DeviceDetailLocationCard card = new DeviceDetailLocationCard(context);
        card.setId(id);
        return card;
    }

    public DeviceDetailLocationCard(Context context) {
        super(context);
        setType(CardType.INFO);
    }

    public void setPingEnabled(boolean pingEnabled) {
        mPingEnabled = pingEnabled;
    }

    @Override
    public View getCardContentsView(LayoutInflater inflater) {
        mCardView = getViewForLayout(inflater, R.layout.card_device_detail_location);
        mCardView.findViewById(R.id.action_ping).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Device<?> device = getDevice();
                // ENABLING also counts as ringing, so a tap while the ring is still starting sends
                // PING_STOP instead of a second PING_DEVICE.
                boolean ringing = device.slowBundle != null
                        && (device.slowBundle.alerting == EnableState.ENABLED
                                || device.slowBundle.alerting == EnableState.ENABLING);
                Intent ping = new Intent(ringing
                        ? "com.motorola.loop.bluetoothservice.action.PING_STOP"
                        : "com.motorola.loop.bluetoothservice.action.PING_DEVICE");
                ping.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                // The device is sent as a delegate built from productSpecificId, so that id must
                // be a MAC address the default adapter accepts.
                ping.putExtra("com.motorola.device.delegate.extra.DEVICE",
                        BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
                mContext.startService(ping);
            }
        });
        updateContentView(getDevice());
        return mCardView;
    }

    @Override
    public void updateContentView(Device<?> device) {
        super.updateContentView(device);

        TextView place = (TextView) mCardView.findViewById(R.id.text);
        TextView time = (TextView) mCardView.findViewById(R.id.lastSeenTime);
        // A missing slowBundle is treated the same as an unknown location.
        DeviceLocation location = device.slowBundle == null ? null : device.slowBundle.lastSeenLocation;
        if (location != null) {
            place.setText(mContext.getString(R.string.card_location_place,
                    location.latitude, location.longitude));
        } else {
            place.setText(R.string.card_location_unknown);
        }
        // Connected takes precedence over the stored date, so a connected device shows "now" even
        // when lastSeenDate is old.
        boolean connected = device.connectionState == ConnectionState.CONNECTED;
        if (connected) {
            time.setText(R.string.card_location_connected_now);
        } else if (device.lastSeenDate != null) {
            // Produces text relative to the current time, such as a number of minutes ago.
            time.setText(DateUtils.getRelativeTimeSpanString(device.lastSeenDate.getTime()));
        } else {
            // Blanked so that text from an earlier update does not remain.
            time.setText("");
        }

        View actionArea = mCardView.findViewById(R.id.location_action_area);
        // Example: ping enabled with the device disconnected gives GONE, which leaves only the
        // place and time visible.
        actionArea.setVisibility(mPingEnabled && connected ? View.VISIBLE : View.GONE);
        TextView ping = (TextView) mCardView.findViewById(R.id.action_ping);
        boolean ringing = device.slowBundle != null
                && (device.slowBundle.alerting == EnableState.ENABLED
                        || device.slowBundle.alerting == EnableState.ENABLING);
        ping.setText(ringing ? R.string.card_location_stop_ring : R.string.card_location_ring);
    }
}
