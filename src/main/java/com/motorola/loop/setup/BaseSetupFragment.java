/*
 * Base class for setup-flow fragments that share state with their host activity through
 * OnDeviceSetupListener. The host is captured in onAttach. The updateUI hook runs once the
 * activity is created, and again whenever the fragment is shown after being hidden. By default,
 * updateUI does nothing and getUpdatedDevice returns its input.
 */
package com.motorola.loop.setup;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;

public class BaseSetupFragment extends Fragment{
    private static final String TAG = "LoopUI." + BaseSetupFragment.class.getSimpleName();
    /**
     * This is the host activity, cast to the listener type in onAttach.
     */
    protected OnDeviceSetupListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the host does not implement OnDeviceSetupListener, attaching fails with a
            // ClassCastException.
            mListener = (OnDeviceSetupListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        // The UI is refreshed only when the fragment becomes visible; hiding it changes nothing
        // here.
        if (!hidden) {
            final View view = getView();
            updateUI(view);
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final View view = getView();
        updateUI(view);
    }

    /**
     * This is a no-op hook. Note that getView() may be null when it is called.
     */
    protected void updateUI(View view){}

    /**
     * Returns the same device it was given, unchanged.
     */
    public Device<?> getUpdatedDevice(Device<?> device){
        return device;
    }

    /**
     * interface to be implemented by activity wanting to know state of setup process in
     * fragment
     */
    public interface OnDeviceSetupListener {

        /**
         * Supplies the device that the setup flow is working on.
         */
        public Device<?> getDevice();

        /**
         * The boolean passed here reports the connection status when setup ends.
         */
        public void onSetupFinished(boolean connectionStatus);

        public Product getProduct(Device<?> device);
    }
}
