/*
 * Base fragment for the add-device flow: it binds to its host activity as the listener that
 * receives the finished device and resolves products by provider name, and it holds the device
 * that a subclass works on.
 */
package com.motorola.loop.setup;

import android.app.Activity;
import android.app.Fragment;

import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;

public class BaseAddDeviceFragment extends Fragment {

    private static final String TAG = "LoopUI." + BaseAddDeviceFragment.class.getSimpleName();

    protected OnAddDeviceListener mListener;
    protected Device mTargetDevice;

    public interface OnAddDeviceListener {
        void onAddDeviceFinished(Device device);
        Product getProduct(String productProvider);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnAddDeviceListener; otherwise attaching fails at
            // once with a ClassCastException.
            mListener = (OnAddDeviceListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnArticleSelectedListener");
        }
    }

    /**
     * Must be called before a subclass uses mTargetDevice, which otherwise stays null.
     */
    public void setTargetDevice(Device targetDevice) {
        mTargetDevice = targetDevice;
    }
}
