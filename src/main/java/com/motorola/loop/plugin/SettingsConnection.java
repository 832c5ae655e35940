/*
 * Lets a product check whether a device's settings connection is up, and start one.
 */
package com.motorola.loop.plugin;

import android.content.Context;

public interface SettingsConnection {
    public boolean isSettingsConnected(Context context, final Device<?> d);
    public void connectSettings(Context context, final Device<?> d);

}
