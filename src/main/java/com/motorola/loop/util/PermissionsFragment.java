/*
 * Shows a non-cancelable permission dialog whose content depends on the boolean "RAT" argument. In
 * rationale mode it explains why each requested permission is needed, and its Continue button asks
 * the system for them with request code 0. Otherwise it says the permissions were denied and
 * offers to open the app's details screen in system settings. The host activity, kept from
 * onAttach, supplies strings and the package manager, and if it implements
 * PermissionsUtils.DeviceTypeInterface it selects watch wording and adds a Not now button that
 * finishes it.
 */
package com.motorola.loop.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.motorola.loop.plugininterface.R;

public class PermissionsFragment extends DialogFragment {
    public static final String TAG = "LoopUI." + PermissionsFragment.class.getSimpleName();
    /**
     * Set in onAttach; onCreateDialog, buildMessageBody and every click handler read it, so the
     * fragment must be attached before the dialog is built.
     */
    Activity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without an arguments bundle no dialog is built and null is returned, so callers must
        // always pass arguments holding "RAT" and, for rationale mode, "REQ_PERM".
        Bundle args = getArguments();
        if (args != null) {
            final boolean isRationale = args.getBoolean("RAT");
            boolean isWatch = false;
            // Activities that do not implement the interface get the phone texts and no Not now
            // button.
            if (mActivity instanceof PermissionsUtils.DeviceTypeInterface) {
                isWatch = ((PermissionsUtils.DeviceTypeInterface) mActivity).isCurrentDeviceWatch();
            }
            final AlertDialog.Builder permissionAlert = new AlertDialog.Builder(mActivity);
            // Back presses and outside taps cannot close the dialog; only its buttons do.
            permissionAlert.setCancelable(false);

            if (isRationale) {
                // Final so the Continue listener can capture it; the same array both drives the
                // message text and is passed to the permission request.
                final String[] requiredPermissions = args.getStringArray("REQ_PERM");

                permissionAlert.setTitle(mActivity.getString(R.string.perm_req_title));
                permissionAlert.setMessage(buildMessageBody(mActivity, requiredPermissions, isWatch));
                permissionAlert.setPositiveButton(mActivity.getString(R.string.cont), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The result of this request arrives in the host activity's permission
                        // callback with request code 0.
                        ActivityCompat.requestPermissions(mActivity,
                            requiredPermissions, 0);
                        dialog.dismiss();
                    }
                });
            } else {
                // Mode 0 is private mode; the flag is written as soon as the dialog is built,
                // before the user taps anything.
                final SharedPreferences sharedPreferences = mActivity.getSharedPreferences(
                        "first_perm_request", 0);
                permissionAlert.setTitle(mActivity.getString(R.string.perm_req_title));
                if (isWatch) {
                    permissionAlert.setMessage(mActivity.getString(R.string.perm_denied_body_watch));
                    sharedPreferences.edit().putBoolean("watch_first_done", true).apply();
                } else {
                    permissionAlert.setMessage(mActivity.getString(R.string.perm_denied_body));
                    sharedPreferences.edit().putBoolean("connect_first_done", true).apply();
                }
                permissionAlert.setPositiveButton(mActivity.getString(R.string.app_info), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Dismiss runs first, so the dialog is already closed when the settings
                        // screen opens.
                        startApplicationInfo();
                    }
                });
            }

            // Applies in both modes, so a watch always gets a second button that closes the host
            // activity.
            if (isWatch) {
                permissionAlert.setNegativeButton(mActivity.getString(R.string.not_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mActivity.finish();
                    }
                });
            }
            return permissionAlert.create();
        }
        return null;
    }

    /**
     * Opens this package's details screen in a new task; if no activity handles that action, it
     * falls back to the general app list.
     */
    private void startApplicationInfo() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            startActivity(intent);
        }
    }

    /**
     * Builds the header (watch or phone text), then one line per permission chosen by its
     * permission group, then the footer. Each permission adds its group's text, so if two
     * requested permissions both report the location group, the location line appears twice.
     */
    private String buildMessageBody(Activity activity, String[] requiredPermissions, boolean isWatch) {
        StringBuilder msgStr = new StringBuilder();
        if (isWatch) {
            msgStr.append(mActivity.getString(R.string.perm_req_body_watch));
        } else {
            msgStr.append(mActivity.getString(R.string.perm_req_body_header));
        }

        PackageManager pm = activity.getPackageManager();
        for (String permission : requiredPermissions) {
            try {
                PermissionInfo pInfo = pm.getPermissionInfo(permission, 0);
                // A null group becomes "" because a switch on a null String would throw; any group
                // not listed here adds no text.
                switch (pInfo.group == null ? "" : pInfo.group) {
                    case "android.permission-group.CALENDAR":
                        msgStr.append(mActivity.getString(R.string.perm_req_body_calendar));
                        break;
                    case "android.permission-group.LOCATION":
                        msgStr.append(mActivity.getString(R.string.perm_req_body_location));
                        break;
                    case "android.permission-group.CAMERA":
                        msgStr.append(mActivity.getString(R.string.perm_req_body_camera));
                        break;
                    case "android.permission-group.CONTACTS":
                        msgStr.append(mActivity.getString(R.string.perm_req_body_contacts));
                        break;
                    case "android.permission-group.PHONE":
                        msgStr.append(mActivity.getString(R.string.perm_req_body_phone));
                        break;
                    case "android.permission-group.STORAGE":
                        msgStr.append(mActivity.getString(R.string.perm_req_body_storage));
                        break;
                    default:
                        break;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A permission name the package manager does not know is logged and skipped; the
                // header and footer are still added.
                e.printStackTrace();
            }
        }
        msgStr.append(mActivity.getString(R.string.perm_req_body_footer));
        return msgStr.toString();
    }
}
