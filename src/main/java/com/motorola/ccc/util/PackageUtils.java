package com.motorola.ccc.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class PackageUtils {
    private static final String TAG = "CCC.PackageUtils";

    /**
     * Enables or disables a component of this package.
     *
     * @return false if the state couldn't be set
     */
    public static boolean setComponentEnabled(Context context, ComponentName component,
            boolean enabled) {
        try {
            int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            context.getPackageManager().setComponentEnabledSetting(component, state,
                    PackageManager.DONT_KILL_APP);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "can't set state of " + component + ": " + e);
            return false;
        }
    }

    /**
     * Tells whether a component is enabled. A component left in its default state reports the
     * state declared in the manifest; dflt is returned when the state can't be read.
     */
    public static boolean getComponentEnabled(Context context, ComponentName component,
            boolean dflt) {
        try {
            PackageManager pm = context.getPackageManager();
            int state = pm.getComponentEnabledSetting(component);
            if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                return true;
            }
            if (state != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                return false;
            }
            ComponentInfo info = getComponentInfo(pm, component);
            return info != null ? info.isEnabled() : dflt;
        } catch (Exception e) {
            Log.e(TAG, "can't get state of " + component + ": " + e);
            return dflt;
        }
    }

    private static ComponentInfo getComponentInfo(PackageManager pm, ComponentName component) {
        int flags = PackageManager.MATCH_DISABLED_COMPONENTS;
        try {
            return pm.getServiceInfo(component, flags);
        } catch (PackageManager.NameNotFoundException e) {
            // not a service
        }
        try {
            return pm.getReceiverInfo(component, flags);
        } catch (PackageManager.NameNotFoundException e) {
            // not a receiver
        }
        try {
            return pm.getActivityInfo(component, flags);
        } catch (PackageManager.NameNotFoundException e) {
            // not an activity
        }
        try {
            return pm.getProviderInfo(component, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
