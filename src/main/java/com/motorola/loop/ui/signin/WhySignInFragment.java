/*
 * Shows the screen explaining sign-in and makes one permission row visible for each privacy
 * permission the enabled products ask for. Rows for permissions not in the set keep the visibility
 * set in the layout.
 */
package com.motorola.loop.ui.signin;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.plugin.PrivacyPermission;
import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.targetnotif.R;

import java.util.EnumSet;

public class WhySignInFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_why_sign_in, container, false);
        PluginManager pluginManager = PluginManager.get();
        EnumSet<PrivacyPermission> permissions = pluginManager.getEnabledProductPermissions();
        // Each check is separate, so any mix can show: a set of BLUETOOTH and SMS reveals exactly
        // those two rows.
        if (permissions.contains(PrivacyPermission.BLUETOOTH)) {
            View permission = rootView.findViewById(R.id.permission_bluetooth);
            permission.setVisibility(View.VISIBLE);
        }
        if (permissions.contains(PrivacyPermission.LOCATION)) {
            View permission = rootView.findViewById(R.id.permission_location);
            permission.setVisibility(View.VISIBLE);
        }
        if (permissions.contains(PrivacyPermission.PHONE)) {
            View permission = rootView.findViewById(R.id.permission_phone);
            permission.setVisibility(View.VISIBLE);
        }
        if (permissions.contains(PrivacyPermission.SMS)) {
            View permission = rootView.findViewById(R.id.permission_sms);
            permission.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the activity's action bar each time the fragment resumes, then logs the screen
        // view.
        getActivity().getActionBar().hide();
        CheckinManager.getInstance(getActivity()).logScreenView(WhySignInFragment.class.getSimpleName());
    }
}
