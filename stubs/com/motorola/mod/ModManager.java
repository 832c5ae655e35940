/*
 * Stand-in for ModManager of the Moto Mods SDK (a device-side library that can't be had): the
 * client of the mod service, with only the members this program calls.
 */
package com.motorola.mod;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import java.util.List;

public class ModManager {
    private static final String MOD_SERVICE_PACKAGE = "com.motorola.modservice";

    /** The service that answers the bind action com.motorola.mod.action.BIND_MANAGER. */
    public static final ComponentName MOD_SERVICE_NAME = new ComponentName(MOD_SERVICE_PACKAGE,
            "com.motorola.modservice.ModManagerService");

    /** Results of {@link #isModServicesAvailable(Context)}. */
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_DISABLED = 3;

    private final IModManager mService;

    public ModManager(Context context, IModManager service) {
        mService = service;
    }

    /**
     * Asks the service for its mods; with onlineOnly, only the attached ones. Without a service
     * connection it gives null.
     */
    public List<ModDevice> getModList(boolean onlineOnly) throws RemoteException {
        if (mService == null) {
            return null;
        }
        return mService.getModList(onlineOnly);
    }

    /**
     * SUCCESS when the mod service package is installed and enabled, SERVICE_MISSING when it is
     * not installed, SERVICE_DISABLED when it is disabled.
     */
    public static int isModServicesAvailable(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    MOD_SERVICE_PACKAGE, 0);
            return info.enabled ? SUCCESS : SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }
}
