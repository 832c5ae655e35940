/*
 * Shows a notice that a watch face was updated, naming the face in both title and message, with a
 * "don't show again" checkbox and an OK button that only dismisses. The face name is kept in the
 * fragment arguments under the "watchface" key, so onCreateDialog can read it again when the
 * system re-creates the fragment.
 */
package com.motorola.loop.plugin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.motorola.loop.plugin.xclockplugin.R;

public class WatchFaceUpdatedDialog extends DialogFragment {

    private String mWatchFace;
    private DialogInterface.OnClickListener mListener;

    /**
     * Each toggle saves the current checked state right away, so checking and then unchecking
     * leaves false stored.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener =
    new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DeviceWatchSettingPreference.saveDontShowAgain(getActivity(), isChecked);
            }
    };

    /** The empty constructor that Android recreates the dialog with; the name is in its arguments. */
    public WatchFaceUpdatedDialog() {
        mListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                WatchFaceUpdatedDialog.this.dismiss();
            }
        };
    }

    /**
     * Calls this() first so the dismiss listener exists, then stores the name where onCreateDialog
     * looks for it.
     */
    public WatchFaceUpdatedDialog(String wf) {
        this();
        Bundle args = new Bundle();
        args.putString("watchface", wf);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mWatchFace = getArguments().getString("watchface");
        // Use the Builder class for convenient dialog construction
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_watchface_updated, null);
        CheckBox cb = (CheckBox)v.findViewById(R.id.dialog_dont_show_again);
        cb.setOnCheckedChangeListener(mOnCheckedChangeListener);
        String temp = getString(R.string.watchface_update_dialog_title);
        String title = String.format(temp, mWatchFace);
        temp = getString(R.string.watchface_update_dialog_message);
        // The message format receives the name twice, filling two placeholders.
        String message = String.format(temp, mWatchFace, mWatchFace);
        Dialog dialog = new AlertDialog.Builder(getActivity())
            .setView(v)
            .setPositiveButton(android.R.string.ok, mListener)
            .setTitle(title)
            .setMessage(message)
            .create();
        return dialog;
    }


}
