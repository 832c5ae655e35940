/*
 * Shows the name and product image of the device just added, then reports setup as finished after
 * a two-second pause. The device and product come from the listener held by BaseSetupFragment, and
 * updateUI fills in the layout inflated by onCreateView.
 */
package com.motorola.loop.setup;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugininterface.R;

/**
 * Fragment that displays a product for a successfully added device.
 */
public class PageProductFragment extends BaseSetupFragment {
    private static final String TAG = "LoopUI." + PageProductFragment.class.getSimpleName();

    // wait 2 seconds before continuing on
    private static final int POSTER_PAGER_DELAY_MS = 2000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pager_product, container, false);
        return v;
    }

    @Override
    protected void updateUI(View v) {
        Device<?> device = super.mListener.getDevice();

        TextView friendlyName = (TextView) v.findViewById(R.id.device_name);
        friendlyName.setText(device.friendlyName);

        Product p = super.mListener.getProduct(device);
        // When no product matches, the image view keeps whatever the layout sets.
        if (p != null) {
            int resId = p.getImageId();
            ImageView iv = (ImageView) v.findViewById(R.id.device_image);
            iv.setImageResource(resId);

        }
        final Handler handler = new Handler();
        // The delay runs on the current thread's looper, and each call to updateUI schedules its
        // own onSetupFinished(true).
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mListener.onSetupFinished(true);
            }
        }, POSTER_PAGER_DELAY_MS);

    }


}
