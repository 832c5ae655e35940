/*
 * Wraps a two-button AlertDialog that is built once in the constructor, and passes its outcome to
 * a SmoothSecondDialogInterface target. showDialog, isShowing and cancel act on that single
 * dialog. A positive click reaches doPositive. A negative click, the Back key or any other cancel
 * of the dialog reaches doCancel.
 */
package com.motorola.loop.plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.motorola.loop.R;

public class SmoothSecondAlertDialog
{
    /**
     * Receives every outcome of the dialog; it is set once in the constructor.
     */
    private SmoothSecondDialogInterface mTargetFragment;
    private AlertDialog mDialog;

    public SmoothSecondAlertDialog(final SmoothSecondDialogInterface target, Context context) {
        mTargetFragment = target;
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.smooth_second_dialog_message)
        .setTitle(R.string.smooth_second_dialog_header)
        .setPositiveButton(R.string.smooth_second_dialog_Yes, new DialogInterface.OnClickListener() {
           // AlertDialog dismisses rather than cancels after a button click, so a positive click
           // calls only doPositive.
           public void onClick(DialogInterface dialog, int id) {
               mTargetFragment.doPositive();
           }
        })
        .setNegativeButton(R.string.smooth_second_dialog_No, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
               // Cancelling fires the cancel listener set below, so a negative click reaches
               // doCancel as well as doNegative.
               dialog.cancel();
               mTargetFragment.doNegative();
           }
        });

        mDialog = builder.create();

        // Runs for every cancel, including those from the negative button, the Back key handler
        // and the public cancel method.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
           public void onCancel(DialogInterface dialog) {
               mTargetFragment.doCancel();
           }
        });

        mDialog.setOnKeyListener(
                new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // BACK cancels the dialog; every key event is consumed
                        if ((keyCode == KeyEvent.KEYCODE_BACK) && (dialog != null)) {
                           dialog.cancel();
                        }
                        return true;
                    }
                }
        );


    }

    public void showDialog() {
        if (mDialog != null) {
            mDialog.show();
        }
    }

    public boolean isShowing() {
        // Reports false when there is no dialog.
        return mDialog != null ? mDialog.isShowing() : false;
    }

    public void cancel() {
        if (mDialog != null) {
            mDialog.cancel();
        }
    }
}
