package com.motorola.loop.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.motorola.loop.plugininterface.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions of the app's screens: which ones a screen needs, the request with its
 * rationale dialog (PermissionsFragment), and the result check.
 */
public final class PermissionsUtils {

    /** Implemented by screens whose permission texts differ for a watch. */
    public interface DeviceTypeInterface {
        boolean isCurrentDeviceWatch();
    }

    /** Implemented by screens that need permissions before they can work. */
    public interface PermissionsActivityInterface {
        boolean isResumingFromPermission();

        void setResumingFromPermission(boolean val);

        String[] getPermissionsRequestArray();
    }

    /** Needed by every phone screen: scanning for accessories and naming them after the owner. */
    public static final String[] MUST_PERMISSIONS = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.READ_CONTACTS,
    };

    /** Needed by the watch's screens: also the calendar and the pictures shown on the face. */
    public static final String[] XCLOCK_PERMISSIONS = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.READ_CALENDAR,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    private PermissionsUtils() {
    }

    private static String[] missingPermissions(Activity activity) {
        List<String> missing = new ArrayList<String>();
        for (String permission :
                ((PermissionsActivityInterface) activity).getPermissionsRequestArray()) {
            if (ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[missing.size()]);
    }

    /** Whether the activity holds all the permissions it asks for. */
    public static boolean hasPermissions(Activity activity) {
        return missingPermissions(activity).length == 0;
    }

    /**
     * Explains and requests the missing permissions. When the activity is resuming from the
     * system's permission request, the answer stands and nothing is asked again this time.
     */
    public static void requestPermissionsUtil(Activity activity) {
        PermissionsActivityInterface host = (PermissionsActivityInterface) activity;
        if (host.isResumingFromPermission()) {
            host.setResumingFromPermission(false);
            return;
        }
        Bundle args = new Bundle();
        args.putBoolean("RAT", true);
        args.putStringArray("REQ_PERM", missingPermissions(activity));
        showPermissionDialog(activity, args);
    }

    /** True when every requested permission was granted. */
    public static boolean onRequestPermissionsResultUtils(int requestCode, String[] permissions,
            int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Shows PermissionsFragment with the given arguments, unless it is showing already. */
    public static void showPermissionDialog(Activity activity, Bundle args) {
        FragmentManager fm = activity.getFragmentManager();
        if (fm.findFragmentByTag(PermissionsFragment.TAG) != null) {
            return;
        }
        PermissionsFragment fragment = new PermissionsFragment();
        fragment.setArguments(args);
        fragment.show(fm, PermissionsFragment.TAG);
    }

    /** Tells the user that this app is not supported on the phone's Android version. */
    public static void showNotSupportedDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.not_supported_title)
                .setMessage(R.string.not_supported_body)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
