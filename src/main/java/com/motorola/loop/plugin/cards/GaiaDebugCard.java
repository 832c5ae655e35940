/*
 * Info card that, when clicked, asks the Bluetooth service to send its fixed GAIA command and
 * payload to the card's device. It is enabled only while that device's GAIA connection is
 * CONNECTED. The card itself keeps no connection state.
 */
package com.motorola.loop.plugin.cards;

import android.content.Context;
import android.content.Intent;

import com.motorola.loop.BluetoothServiceActions;
import com.motorola.loop.bluetooth.BluetoothDeviceDelegate;
import com.motorola.loop.bluetooth.gaia.KnownCommand;
import com.motorola.loop.cards.BaseActionCard;
import com.motorola.loop.cards.BaseCard;
import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.plugin.Device;

public class GaiaDebugCard extends BaseActionCard {

    KnownCommand mCommand;
    byte[] mPayload;

    public GaiaDebugCard(Context context, Device<?> device, String title,
            String description, KnownCommand command, byte[] payload) {
        super(context, device, title, description);
        setDevice(device);
        setType(BaseCard.CardType.INFO);
        setTitle(title);
        setDesc(description);
        mCommand = command;
        mPayload = payload;
    }

    @Override
    protected boolean isEnabled(Device<?> device) {
        // Any other GAIA state disables the card, so no send request is made while the link is
        // down.
        return device.enablerConnectionState.gaiaState == ConnectionState.CONNECTED;
    }

    @Override
    protected void onClicked(Device<?> device) {
        Intent sendGaia = new Intent("com.motorola.loop.bluetoothservice.action.GAIA_SEND");
        sendGaia.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
        // The service is told which device to use by rebuilding a delegate from productSpecificId,
        // which is read as a Bluetooth address.
        sendGaia.putExtra("com.motorola.device.delegate.extra.DEVICE",
                BluetoothDeviceDelegate.fromAddress(getDevice().productSpecificId));
        sendGaia.putExtra("com.motorola.loop.bluetoothservice.extra.GAIA_COMMAND", mCommand);
        sendGaia.putExtra("com.motorola.loop.bluetoothservice.extra.GAIA_PAYLOAD", mPayload);
        getContext().startService(sendGaia);
    }
}
