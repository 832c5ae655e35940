/*
 * Builds the gallery card for one device. The view is inflated on the first request and filled
 * from the device and its product, and the same view is returned on later calls. Subclasses can
 * override setItem to change how the card is filled.
 */
package com.motorola.loop.setup;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.loop.AppConstants;
import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugininterface.R;

public class BaseSummaryView {

    protected final Context mContext;
    protected final Product mProduct;
    protected final Device<?> mDevice;
    protected View mSummaryView;

    public BaseSummaryView(Context context, Device<?> device, Product product) {
        mContext = context;
        mDevice = device;
        mProduct = product;
    }

    public final View getSummaryView() {
        // The card is filled only when first inflated, so later changes to the device do not show
        // unless a subclass updates the view.
        if (mSummaryView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mSummaryView = inflater.inflate(R.layout.device_gallery_item, null);
            setItem(mDevice, mProduct, mSummaryView);
        }
        return mSummaryView;
    }

    protected void setItem(Device<?> device, Product product, View itemView) {
        ImageView image = (ImageView) itemView.findViewById(R.id.device_image);
        image.setImageResource(product.getImageId(device));
        image.setContentDescription(product.getFriendlyName(mContext));
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            // Appending the row id gives each card a distinct transition name for shared-element
            // transitions, which exist only from Lollipop on.
            image.setTransitionName("PRODUCT_IMAGE" + device._id);
        }

        // The product-specific id is shown only when AppConstants.isDebug() returns true.
        if (AppConstants.isDebug()) {
            TextView address = (TextView) itemView.findViewById(R.id.device_address);
            address.setText(device.productSpecificId);
        }

        TextView name = (TextView) itemView.findViewById(R.id.device_name);
        String deviceName = device.friendlyName;
        // A null or empty friendly name falls back to the product's own name.
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = product.getFriendlyName(mContext);
        }
        name.setText(deviceName);

        TextView status = (TextView) itemView.findViewById(R.id.device_status);
        if (device.connectionState == ConnectionState.CONNECTED) {
            status.setText(R.string.text_connected);
        } else if (device.connectionState == ConnectionState.CONNECTING) {
            status.setText(R.string.button_connecting);
        } else {
            status.setText(R.string.text_disconnected);
        }
    }
}
