/*
 * Routes incoming broadcasts to the right component. Web-service and user-auth request intents are
 * retargeted to BlurServiceMother unchanged, accessory provisioning requests go to AccProvisionWS
 * with the intent's serial extra, and boot or any other accepted broadcast starts
 * BlurServiceMother when it is not already running. isServiceRunning backs that last check by
 * scanning the running-service list. The application context is stored in CCESettings before any
 * branch runs, so code reached later can rely on it.
 */
package com.motorola.blur.service.blur;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.motorola.blur.service.blur.deviceprovisioning.AccProvisionWS;
import com.motorola.ccc.cce.CCESettings;
import com.motorola.ccc.cce.CCEUtils;

import java.util.List;

public class StartupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Set before the package-replaced filter, so even broadcasts that return early leave the
        // settings holder with a context.
        CCESettings.setAppContext(context.getApplicationContext());
        // A package-replaced broadcast is dropped unless the package name contains the ccc
        // namespace. A matching one has no branch of its own below, so it falls through to the
        // start-if-not-running branch.
        if(Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data == null) return;
            // For package URIs the scheme-specific part is the package name, e.g. package:com.x.y
            // gives com.x.y.
            String packageName = data.getSchemeSpecificPart();
            if (packageName == null || !packageName.contains("com.motorola.ccc")) return;
        }

        if ("com.motorola.blur.service.blur.Actions.CCE_EXTERNAL_WS_REQUEST_ACTION".equals(intent.getAction())
                || "com.motorola.ccc.sso.action.USER_AUTH_SERVICE_REQUEST".equals(intent.getAction())) {
            // Reuses the incoming intent, keeping its action and extras, but targets it explicitly
            // at BlurServiceMother in this package.
            intent.setClassName(context.getPackageName(),
                    "com.motorola.blur.service.blur.BlurServiceMother");
            context.startService(intent);
        } else if  ("com.motorola.ccc.AccProvisionRequest".equals(intent.getAction())) {
            String serial = intent.getStringExtra("serial");
            AccProvisionWS.getInstance().provisionAccessory(context.getApplicationContext(), serial);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || !isServiceRunning(context)) {
            Log.i("BlrStrtRcvr", "starting Blur Services");
            // First let's see if we are supposed to be the proxy app. If yes then
            // trigger a priority update to change us to the new priority.
            if (CCEUtils.amIProxyApp(context)) {
                Intent priorityMonitorIntnt = new Intent("com.motorola.ccc.priority.monitor");
                priorityMonitorIntnt.putExtra("priority", true /* just the flag */);
                context.sendBroadcast(priorityMonitorIntnt);
            }
            // The service is started on devices not flagged as old, and also on old devices that
            // are flagged invalid.
            if (!CCEUtils.isOldMotoDevice(context) || CCEUtils.isInvalidDevice(context)) {
                Intent myIntent = new Intent(context, BlurServiceMother.class);
                // startService returns null when no matching service can be found, which is logged
                // as a failure.
                ComponentName cn = context.startService(myIntent);
                if (cn != null) {
                    Log.i("BlrStrtRcvr", "Blur Services started: " + cn.toShortString());
                } else {
                    Log.w("BlrStrtRcvr", "Blur Services start failed.");
                }
            }
        }
    }

    /**
     * Requests up to Integer.MAX_VALUE entries, so the list is uncapped. Returns true at the first
     * entry whose class is BlurServiceMother and whose package is this app's. A null or empty list
     * yields false.
     */
    public static boolean isServiceRunning(Context context) {
        boolean isRunning = false;
        ActivityManager mgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningList = mgr
                .getRunningServices(Integer.MAX_VALUE);
        if (runningList != null) {
            if (runningList.size() > 0) {
                for (int i = 0; i < runningList.size(); i++) {
                    ActivityManager.RunningServiceInfo info = runningList.get(i);
                    String runningClassName = info.service.getClassName();
                    String runningPackage = info.service.getPackageName();
                    // Both class and package must match, so a same-named service in another
                    // package does not count.
                    if (runningClassName.equals(BlurServiceMother.class.getName())
                            && runningPackage.equals(context.getPackageName())) {
                        isRunning = true;
                        break;
                    }
                }
            }
        }
        return isRunning;
    }
}
