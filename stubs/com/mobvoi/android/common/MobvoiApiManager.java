// Stand-in for Mobvoi's API (com.mobvoi.android.common.MobvoiApiManager): Mobvoi's services count as
// available when their app is installed.
package com.mobvoi.android.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class MobvoiApiManager {
    /** The package of Mobvoi's services app. */
    public static final String MMS_PACKAGE = "com.mobvoi.android";

    private static final MobvoiApiManager sInstance = new MobvoiApiManager();

    public static MobvoiApiManager getInstance() {
        return sInstance;
    }

    public boolean isMmsAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(MMS_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
