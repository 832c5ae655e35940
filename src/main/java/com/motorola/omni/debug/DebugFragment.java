/*
 * Shows two debug buttons and runs the chosen action off the main thread. Each click starts a new
 * DebugTask on Utils.SERIAL_EXECUTOR and passes the clicked view's id. The task shows a progress
 * dialog first. In the background it either fills the database with sample data or starts
 * UserProfileService with a fixed profile. It then dismisses the dialog. The task holds the
 * fragment only weakly and looks it up again in each phase.
 */
package com.motorola.omni.debug;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.motorola.omni.UserProfileService;
import com.motorola.omni.Utils;
import com.motorola.targetnotif.R;

import java.lang.ref.WeakReference;

public class DebugFragment extends Fragment implements View.OnClickListener{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.omni_debug, null);
        final Button fillButton = (Button) view.findViewById(R.id.fill_month_data);
        fillButton.setOnClickListener(this);

        final Button uploadButton = (Button) view.findViewById(R.id.upload_steps);
        uploadButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // A new task is made for each click because an AsyncTask instance can be executed only
        // once; the view id is its sole parameter.
        new DebugTask(this).executeOnExecutor(Utils.SERIAL_EXECUTOR, v.getId());
    }

    private static class DebugTask extends AsyncTask<Integer, Object, Object> {
        /**
         * Weak so that a pending or running task does not keep a closed fragment alive; a null
         * from get() means the fragment is gone.
         */
        private WeakReference<DebugFragment> mFragmentRef = null;
        /**
         * Stays null when the fragment was already gone in onPreExecute, so onPostExecute then has
         * nothing to dismiss.
         */
        private ProgressDialog progress = null;

        private DebugTask(DebugFragment fragment) {
            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            final DebugFragment fragment = mFragmentRef.get();
            if (fragment != null) {
                progress = new ProgressDialog(fragment.getActivity(), 0);
                progress.setMessage("Please wait...");
                progress.show();
            }
        }

        @Override
        protected Object doInBackground(Integer... params) {
            final DebugFragment fragment = mFragmentRef.get();
            final Activity activity = fragment != null ? fragment.getActivity() : null;
            // A fragment collected or detached before the task runs means no work is done.
            if (activity != null) {
                // This is the id passed in from onClick.
                final int viewId = params[0];
                // Any id other than the two buttons matches no case and does nothing.
                switch (viewId) {
                    case R.id.fill_month_data:
                        DebugUtils.fillDb(activity);
                        break;
                    case R.id.upload_steps:
                        Intent intent = new Intent(activity, UserProfileService.class);
                        // The profile values are fixed constants; how they are read is up to
                        // UserProfileService.
                        intent.putExtra("extraAge", 35);
                        intent.putExtra("extraGender", 1);
                        intent.putExtra("extraHeight", 170);
                        intent.putExtra("extraWeight", 75);
                        activity.startService(intent);
                        break;
                }
            }
            // The result is unused; onPostExecute only closes the dialog.
            return null;
        }

        @Override
        protected void onPostExecute(Object object) {
            // This check covers the case where no dialog was created.
            if (progress != null) {
                progress.dismiss();
                progress = null;
            }
        }
    }
}
