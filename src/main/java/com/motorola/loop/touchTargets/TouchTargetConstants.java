/*
 * Builds and caches a map from whitelisted third-party package names to TouchTargetPkgInfo
 * entries. The entries are assembled from four parallel arrays that share one index. The map is
 * created on the first call to getTPartyWhiteListPackages or prepareTPartyWhiteListPackages, which
 * need a Context to resolve app names. getDialIconResId reads the map directly, so the map must be
 * prepared before that method is called.
 */
package com.motorola.loop.touchTargets;

import android.content.Context;

import com.motorola.loop.Constants;
import com.motorola.loop.utils.Log;
import com.motorola.loop.utils.Resources;

import java.util.HashMap;

public class TouchTargetConstants {
    /**
     * Static cache shared by all callers. It stays null until first prepared and is never cleared
     * afterwards.
     */
    private static HashMap<String, TouchTargetPkgInfo> sPkgInfoMap;
    /**
     * Entry i here pairs with entry i of the name, dial-icon and menu-icon arrays.
     */
    public static final String[] packageNameArray = new String[]{
                "com.shazam.android",
                "com.ifttt.ifttt",
                "com.ford.mfm",
                "com.unikey.kevo",
                "com.todoist"
    };

    public static final int[] appNameArray = new int[]{
            Resources.APP_NAME_SHAZAM,
            Resources.APP_NAME_IFTTT,
            Resources.APP_NAME_FORD,
            Resources.APP_NAME_KEVO,
            Resources.APP_NAME_TODOIST
    };

    public static final int[] appIconArray = new int[]{
            Resources.APP_DIAL_ICON_SHAZAM,
            Resources.APP_DIAL_ICON_IFTTT,
            Resources.APP_DIAL_ICON_FORD,
            Resources.APP_DIAL_ICON_KEVO,
            Resources.APP_DIAL_ICON_TODOIST
    };

    public static final int[] menuIconArray = new int[]{
            Resources.APP_MENU_ICON_SHAZAM,
            Resources.APP_MENU_ICON_IFTTT,
            Resources.APP_MENU_ICON_FORD,
            Resources.APP_MENU_ICON_KEVO,
            Resources.APP_MENU_ICON_TODOIST
    };

    public static int getDialIconResId(String packageName) {
        // Returns -1 for a package missing from the map. The assert stops execution only when Java
        // assertions are enabled; otherwise -1 is returned after logging.
        int defaultRes = -1;
        if (sPkgInfoMap.containsKey(packageName)) {
            TouchTargetPkgInfo pkgInfo = sPkgInfoMap.get(packageName);
            defaultRes = pkgInfo.dialResId;
        } else {
            Log.e("TouchTargetConstants","Not a valid package name, is  this valid 3rd party app ");
            assert false;
        }
        return defaultRes;
    }

    public static HashMap<String, TouchTargetPkgInfo> getTPartyWhiteListPackages(Context context) {
        if (sPkgInfoMap == null) {
            prepareTPartyWhiteListPackages(context);
        }
        return sPkgInfoMap;
    }

    public static HashMap<String, TouchTargetPkgInfo> prepareTPartyWhiteListPackages(Context context) {
        // The map is built only once, so later calls return the same map even when given a
        // different Context.
        if (sPkgInfoMap == null) {
            sPkgInfoMap = new HashMap<String, TouchTargetPkgInfo>();
            String name;
            for(int i=0; i < packageNameArray.length; i++){
                name = context.getResources().getString(appNameArray[i]);
                // name holds the resolved text while nameResId keeps the string resource id. Every
                // entry is typed APP_LAUNCH, and launchIntent is left unset.
                sPkgInfoMap.put(packageNameArray[i], new TouchTargetPkgInfo(name,appNameArray[i],packageNameArray[i],menuIconArray[i],
                        appIconArray[i], Constants.Complication.APP_LAUNCH));
            }
        }
        return sPkgInfoMap;
    }

}
