/*
 * Keeps one process-wide list of complications, built once in the constructor from the built-in
 * types and the installed whitelisted apps, and gives out positions in that list. getInstance
 * builds the list on first use. destroy drops it, which PackageReceiver does on any package
 * change, so the next getInstance rescans the installed apps. Every caller of
 * getAllInstalledComplications holds the same ArrayList, so removePackage changes what all of them
 * see.
 */
package com.motorola.loop.touchTargets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.motorola.loop.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * The complications a dial can show: the built-in ones (minus those disabled on this device,
 * preference "disabled_complications"), then the whitelisted third-party apps that are installed.
 */
public class TouchTargetManager {
    /**
     * Null until the first getInstance call, and again after destroy; both methods run under the
     * class lock.
     */
    private static TouchTargetManager sInstance;

    private final Context mContext;
    private final ArrayList<TouchTargetPkgInfo> mComplications = new ArrayList<>();

    public static synchronized TouchTargetManager getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept, so the singleton does not hold on to the calling
            // activity.
            sInstance = new TouchTargetManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public static synchronized void destroy() {
        sInstance = null;
    }

    private TouchTargetManager(Context context) {
        mContext = context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> disabled = prefs.getStringSet("disabled_complications", null);
        // The type, text and icon arrays are read at the same index i, so they must stay the same
        // length and order.
        for (int i = 0; i < NativeComplications.motoComplicationTypeArray.length; i++) {
            Constants.Complication comp = NativeComplications.motoComplicationTypeArray[i];
            if (disabled != null && disabled.contains(comp.toString())) {
                continue;
            }
            // A built-in entry gets the same icon twice and no package name.
            mComplications.add(new TouchTargetPkgInfo(
                    NativeComplications.getNativeComplicationName(context, comp),
                    NativeComplications.motoComplicationTextArrays[i], null,
                    NativeComplications.motoComplicationIconArray[i],
                    NativeComplications.motoComplicationIconArray[i], comp));
        }
        HashMap<String, TouchTargetPkgInfo> apps =
                TouchTargetConstants.getTPartyWhiteListPackages(context);
        // Third-party entries come after all the built-in ones, in packageNameArray order, so
        // their positions shift with the number of built-ins that were kept.
        for (String pkg : TouchTargetConstants.packageNameArray) {
            if (isPacakgeInstalled(pkg)) {
                mComplications.add(apps.get(pkg));
            }
        }
    }

    public ArrayList<TouchTargetPkgInfo> getAllInstalledComplications() {
        // The live list, not a copy.
        return mComplications;
    }

    /** Drops the entry shown under that name. */
    public void removePackage(String name) {
        for (int i = 0; i < mComplications.size(); i++) {
            // Only the first entry with a matching name is removed.
            if (mComplications.get(i).name.equals(name)) {
                mComplications.remove(i);
                return;
            }
        }
    }

    /**
     * Position of the complication in the list; an app launcher is matched by its package. 0 (the
     * first entry) when not found.
     */
    public int getComplicationIndex(Constants.Complication comp, String packageName) {
        for (int i = 0; i < mComplications.size(); i++) {
            TouchTargetPkgInfo info = mComplications.get(i);
            // For a built-in type, the first entry of that type wins and packageName is ignored.
            // For APP_LAUNCH the package must also match, so a null packageName never matches a
            // launcher.
            if (info.compType == comp && (comp != Constants.Complication.APP_LAUNCH
                    || (packageName != null && packageName.equals(info.packageName)))) {
                return i;
            }
        }
        // A miss looks the same as a match on the first entry.
        return 0;
    }

    /** Position of the launcher of the app with that package. */
    public int getComplicationIndex(String packageName) {
        return getComplicationIndex(Constants.Complication.APP_LAUNCH, packageName);
    }

    public static int getComplicationIndexS(Constants.Complication comp, String packageName) {
        TouchTargetManager manager = sInstance;
        // Gives 0, without building the list, when no instance exists.
        return manager == null ? 0 : manager.getComplicationIndex(comp, packageName);
    }

    public boolean isPacakgeInstalled(String packageName) {
        try {
            // Flags 0 asks for no extra package details; only whether the lookup throws matters.
            mContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The display name of a whitelisted app, or the package name for any other. */
    public String getAppName(String packageName) {
        // Builds the whitelist map on every call instead of reading the cached list.
        TouchTargetPkgInfo info =
                TouchTargetConstants.getTPartyWhiteListPackages(mContext).get(packageName);
        return info != null ? info.name : packageName;
    }
}
