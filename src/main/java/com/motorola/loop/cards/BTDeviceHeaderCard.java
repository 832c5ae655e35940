/*
 * Header card that, after each content update from its parent class, checks the default Bluetooth
 * adapter and, when it is off, shows a dialog that can turn it on. The dialog is built on first
 * need and kept in a field, so later updates reuse it.
 */
package com.motorola.loop.cards;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;

import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugininterface.R;

/**
 * BTDeviceHeaderCard
 * Just like its super class, but can present an error dialog if Bluetooth is not enabled
 *
 */
public class BTDeviceHeaderCard extends DeviceHeaderCard {

    private static final String TAG = "LoopUI." + BTDeviceHeaderCard.class.getSimpleName();

    /**
     * Built by showBTErrorDialog on first need and kept for the card's lifetime, so repeated
     * updates while Bluetooth stays off show this one dialog instead of building new ones.
     */
    private AlertDialog mAlertDialog;

    public BTDeviceHeaderCard(Context context) {
        super(context);
    }

    @Override
    public void updateContentView(Device<?> device) {
        super.updateContentView(device);
        // Checked after the parent update on every call, so each refresh with Bluetooth still off
        // shows the prompt again.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            showBTErrorDialog();
        }
    }

    private void showBTErrorDialog() {
        // The card view's context must be an Activity, or this cast throws, because the dialog
        // builder is given the activity.
        final Activity activity = (Activity)mCardView.getContext();
        if (activity == null || !activity.isFinishing()) {
            if (mAlertDialog == null) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle(R.string.dialog_bluetooth_turn_on_title);
                // set dialog message
                alertDialogBuilder.setMessage(R.string.dialog_bluetooth_turn_on_body)
                        .setPositiveButton(R.string.dialog_bluetooth_turn_on_action,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
                                        // Asks the adapter to turn on and closes the dialog at
                                        // once, without waiting for the adapter to report its new
                                        // state.
                                        bta.enable();
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // if this button is clicked, just close
                                        // the dialog box and do nothing
                                        dialog.cancel();
                                    }
                                });
                mAlertDialog = alertDialogBuilder.create();
            }

            mAlertDialog.show();
        }
    }

}
