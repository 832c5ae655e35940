/*
 * Hands device adding off to the Android Wear app: it launches that app, or its store page, then
 * finishes the host activity.
 */
package com.motorola.loop.plugin;

import android.app.Fragment;
import android.os.Bundle;

public class XClockAddDeviceFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        XClockProduct.launchAndroidWearApp(getActivity());
        getActivity().finish();
    }
}
