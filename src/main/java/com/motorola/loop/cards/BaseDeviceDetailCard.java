/*
 * Card base for the device detail screen that holds the device and product a card shows.
 */
package com.motorola.loop.cards;

import android.content.Context;

import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;

/**
 * Cards for the Device Detail Screen
 *
 */
public abstract class BaseDeviceDetailCard extends BaseCard {
    private Device<?> mDevice;
    private Product mProduct;

    public BaseDeviceDetailCard(Context context) {
        super(context);
    }

    public Device<?> getDevice() {
        return mDevice;
    }

    public void setDevice(Device<?> device) {
        mDevice = device;
    }

    public Product getProduct() { return mProduct; }

    public void setProduct(Product product) { mProduct = product; }

    /**
     * Only stores the device; subclasses call this first so getDevice returns the newest device
     * while they redraw.
     */
    public void updateContentView(Device<?> device) {
        mDevice = device;
    }
}
