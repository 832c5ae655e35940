/*
 * Checks whether Google Play services is installed on the device and whether its version is too
 * old to be used.
 */
package com.motorola.loop.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GoogleService {

    public static final String TAG = Log.TAG + GoogleService.class.getSimpleName();

    /**
     * A package counts as installed when getPackageInfo finds it; NameNotFoundException means it
     * is absent.
     */
    static final boolean isPackageInstalled(Context context, String pkg) {
        boolean installed = false;
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static final boolean isGooglePlayServiceInstalled(Context context) {
        return isPackageInstalled(context, "com.google.android.gms");
    }

    public static final boolean isGooglePlayServiceNeedUpdate(Context context) {
        boolean need = false;
        int googlePlayResultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Only SERVICE_VERSION_UPDATE_REQUIRED gives true; every other result, such as a missing
        // or disabled service, gives false.
        if (ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED == googlePlayResultCode) {
            need = true;
            Log.d(TAG, "Google play services need upgrade");
        }
        return need;
    }
}
