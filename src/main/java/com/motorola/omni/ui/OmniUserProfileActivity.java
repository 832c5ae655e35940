package com.motorola.omni.ui;

import android.app.Activity;
import android.os.Bundle;

import com.motorola.loop.plugin.Device;

/**
 * Hosts OmniUserProfileFragment. The watch whose detail card opened it comes in the extra
 * XCLOCK_DEVICE_ID; the fragment marks its bundle as updated when the profile is saved.
 */
public class OmniUserProfileActivity extends Activity {
    private static final String DEVICE_ID_BUNDLE_KEY = "XCLOCK_DEVICE_ID";

    public static Device mDevice = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDevice = (Device) getIntent().getSerializableExtra(DEVICE_ID_BUNDLE_KEY);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new OmniUserProfileFragment())
                    .commit();
        }
    }
}
