/*
 * Dialog fragment that tells the user the watch is not connected. Its OK button only dismisses the
 * dialog. Its redirect button dismisses the dialog and then opens the status activity whose
 * package and class names TransportHandler supplies, showing a toast if that activity cannot be
 * found.
 */
package com.motorola.loop.plugin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.motorola.loop.R;
import com.motorola.transport.TransportHandler;

/**
 * Alerts that a watch is not connected, and redirects users to a connect screen.
 *
 */
public class WatchNotConnectedDialog extends DialogFragment {

    private DialogInterface.OnClickListener mOKListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dismiss();
        }
    };

    private DialogInterface.OnClickListener mRedirectListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dismiss();
            try {
                Intent intent = new Intent();
                intent.setClassName(TransportHandler.getInstance(getActivity()).getWearPackageName(),
                                    TransportHandler.getInstance(getActivity()).getWearStatusActivity());
                getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // If the status activity is not installed, startActivity throws, and a short toast
                // naming the wear app is shown instead of crashing.
                Toast.makeText(getActivity(), getString(R.string.watchface_not_connected_dialog_activity_not_found,
                        TransportHandler.getInstance(getActivity()).getWearAppName()), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // OK is set as the negative button and the redirect as the positive one, whose label
        // embeds the wear app name from TransportHandler.
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setNegativeButton(android.R.string.ok, mOKListener)
                .setPositiveButton(getString(R.string.watchface_not_connected_dialog_redirect,
                        TransportHandler.getInstance(getActivity()).getWearAppName()), mRedirectListener)
                .setTitle(R.string.watchface_not_connected_dialog_title)
                .setMessage(R.string.watchface_not_connected_dialog_message)
                .create();
        return dialog;
    }
}
