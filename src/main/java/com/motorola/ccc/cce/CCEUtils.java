/*
 * Works out once per process whether the device is MOTO, NONMOTO, OLDMOTO or INVALID. The answer
 * depends on which system packages are installed and whether the process runs as the admin user,
 * and it is cached for later calls. Intents and service starts are routed to the matching package
 * based on that type. Also builds the JSON response envelope and checks whether Mod services can
 * be used.
 */
package com.motorola.ccc.cce;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.mod.ModManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CCEUtils {
    /**
     * Filled on the first getDeviceType call and never recomputed afterwards.
     */
    private static DeviceType sDeviceType = null;

    /**
     * OLDMOTO addresses the cce package with an ordinary broadcast through BSUtils; all other
     * types use BSUtils.sendPrivateBroadcast.
     */
    public static void sendIntent(Context context, Intent intent) {
        if(isOldMotoDevice(context)) {
            intent.setPackage("com.motorola.ccc.cce");
            BSUtils.sendBroadcast(context, intent);
        } else {
            BSUtils.sendPrivateBroadcast(context, intent);
        }

    }

    /** The intent that binds the polling manager of BlurServiceMother. */
    public static Intent getPollingManagerServiceIntent(Context context) {
        Intent i = new Intent("com.motorola.blur.service.blur.Actions.BIND_POLLINGMANAGER_WSPROXY_SVC");
        // OLDMOTO resolves the service by package only; other types name this app's own
        // BlurServiceMother class explicitly.
        if (isOldMotoDevice(context)) {
            i.setPackage("com.motorola.ccc.cce");
        } else {
            i.setClassName(context.getPackageName(), "com.motorola.blur.service.blur.BlurServiceMother");
        }
        return i;
    }

    /**
     * OLDMOTO sends a permission-guarded broadcast to this package; other types start this app's
     * BlurServiceMother directly.
     */
    public static void startCheckinService(Context context) {
        Intent i;
        if(isOldMotoDevice(context)) {
            i = new Intent("com.motorola.cce.Actions.CCE_LAUNCH_CW_CHECKIN");
            i.setPackage(context.getPackageName());
            context.sendBroadcast(i, "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE");
        } else {
            i = new Intent("com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES");
            i.setClassName(context.getPackageName(), "com.motorola.blur.service.blur.BlurServiceMother");
            context.startService(i);
        }

    }
    
    /**
     * mainplm installed as a system app gives MOTO, and installed but not system gives NONMOTO.
     * Without mainplm, cce installed as a system app that declares BlurServiceMother gives
     * OLDMOTO, and anything else gives NONMOTO. Any of these is then overridden to INVALID when
     * isAdminUser is false.
     */
    public static DeviceType getDeviceType(Context context) {
        if(sDeviceType == null) {
            PackageManager pm = context.getPackageManager();

            try {
                pm.getPackageInfo("com.motorola.ccc.mainplm", 0);
                ApplicationInfo info = pm.getApplicationInfo("com.motorola.ccc.mainplm", 0);
                // Bit 1 is ApplicationInfo.FLAG_SYSTEM.
                if(info != null && (info.flags & 1) != 0) {
                    sDeviceType = DeviceType.MOTO;
                } else {
                    Log.e("CCEUtils", "Main is not a System application");
                    sDeviceType = DeviceType.NONMOTO;
                }
            } catch (PackageManager.NameNotFoundException e) {
                try {
                    pm.getPackageInfo("com.motorola.ccc.cce", 0);
                    ApplicationInfo cceInfo = pm.getApplicationInfo("com.motorola.ccc.cce", 0);
                    if(cceInfo != null && (cceInfo.flags & 1) != 0 && isCCEIndigo(context)) {
                        sDeviceType = DeviceType.OLDMOTO;
                    } else {
                        Log.e("CCEUtils", "CCE.apk is not a System application");
                        sDeviceType = DeviceType.NONMOTO;
                    }
                } catch (PackageManager.NameNotFoundException e1) {
                    sDeviceType = DeviceType.NONMOTO;
                }
            }

            // Only the primary user is supported
            if (!isAdminUser(context)) {
                sDeviceType = DeviceType.INVALID;
            }
            Log.i("CCEUtils", "device type: " + sDeviceType);
        }

        return sDeviceType;
    }

    /**
     * Treats the user with serial number 0 as the admin user. It returns false when UserManager is
     * unavailable, which makes getDeviceType report INVALID.
     */
    public static boolean isAdminUser(Context context) {
        UserHandle uh = android.os.Process.myUserHandle();
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (um != null) {
            return (0 == um.getSerialNumberForUser(uh));
        }
        else
            return false;
    }

    public static boolean isMotoDevice(Context context) {
        return getDeviceType(context) == DeviceType.MOTO;
    }

    public static boolean isOldMotoDevice(Context context) {
        return getDeviceType(context) == DeviceType.OLDMOTO;
    }

    public static boolean isNonMotoDevice(Context context) {
        return getDeviceType(context) == DeviceType.NONMOTO;
    }

    public static boolean isInvalidDevice(Context context) {
        return getDeviceType(context) == DeviceType.INVALID;
    }

    /**
     * Requires MOTO, this app being the devicemanagement proxy package, and the admin user before
     * asking ModManager. Only status codes 0 and 2 count as available; 1, 3, 4, 5 and any other
     * code count as unavailable, so code 2 gives true.
     */
    public static boolean isAmpCompatibleDevice(Context context) {
        boolean statusOk;
        if( isMotoDevice(context) && amIProxyApp(context) && isAdminUser(context)) {
            statusOk = true;
        }
        else {
            statusOk = false;
        }
        if(statusOk) {
            int statusCode = ModManager.isModServicesAvailable(context);
            switch(statusCode) {
                case 0:
                case 2:
                    Log.i("CCEUtils", "Mod Services is available " + statusCode);
                    statusOk = true;
                    break;
                case 1:
                case 3:
                case 4:
                case 5:
                    Log.i("CCEUtils", "Mod Services is not available " + statusCode);
                    statusOk = false;
                    break;
                default:
                    Log.e("CCEUtils", "Unknown modService Status code " + statusCode);
                    statusOk = false;
            }
        } else {
            Log.i("CCEUtils", "Not AMP Compatible");
        }
        return statusOk;
    }

    public static boolean amIProxyApp(Context context) {
        return context.getPackageName().equals("com.motorola.ccc.devicemanagement");
    }

    public static boolean isCCEIndigo(Context context) {
        boolean isIndigoVersion = false;

        try {
            // Flag 4 is PackageManager.GET_SERVICES, which fills pi.services. The result is true
            // as soon as a declared service is named BlurServiceMother, and false if none is or
            // the package is missing.
            PackageInfo pi = context.getPackageManager().getPackageInfo("com.motorola.ccc.cce", 4);
            ServiceInfo[] serviceInfoObjectArray = pi.services;
            if(serviceInfoObjectArray != null) {
                ServiceInfo[] services = serviceInfoObjectArray;
                int count = serviceInfoObjectArray.length;

                for(int index = 0; index < count; ++index) {
                    ServiceInfo serviceInfoObject = services[index];
                    if(serviceInfoObject.name.equals("com.motorola.blur.service.blur.BlurServiceMother")) {
                        isIndigoVersion = true;
                        return isIndigoVersion;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            ;
        }

        return isIndigoVersion;
    }

    /**
     * Wraps the fields in a "response" object, with wsReqId, errorText and payload added only when
     * non-null. JSONObject.put drops the "error" key when errorPayload is null. Example: ("r1",
     * 200, "", null, null) yields statusCode 200, error "" and wsReqId "r1". It returns null if
     * building the JSON throws.
     */
    public static String generateRespJsonString(String wsID, int statusCode, String errorPayload, String errorText, String payload) {
        JSONObject respObject = new JSONObject();
        JSONObject responseObject = new JSONObject();

        try {
            responseObject.put("statusCode", statusCode);
            responseObject.put("error", errorPayload);
            if(wsID != null) {
                responseObject.put("wsReqId", wsID);
            }

            if(errorText != null) {
                responseObject.put("errorText", errorText);
            }

            if(payload != null) {
                responseObject.put("payload", payload);
            }

            respObject.put("response", responseObject);
        } catch (JSONException e) {
            return null;
        }

        return respObject.toString();
    }

    /**
     * Starts BlurServiceMother in this app for NONMOTO and MOTO, and in the cce package for
     * OLDMOTO. INVALID throws IllegalStateException.
     */
    public static void startCCEServices(Context context) {
        Intent i = new Intent("com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES");
        if(isNonMotoDevice(context)) {
            i.setClassName(context.getPackageName(), "com.motorola.blur.service.blur.BlurServiceMother");
        } else if(isOldMotoDevice(context)) {
            i.setClassName("com.motorola.ccc.cce", "com.motorola.blur.service.blur.BlurServiceMother");
        } else {
            if(!isMotoDevice(context)) {
                throw new IllegalStateException("unsupported device");
            }

            i.setClassName(context.getPackageName(), "com.motorola.blur.service.blur.BlurServiceMother");
            // On MOTO, an app that is not the proxy also starts the proxy package's
            // BlurServiceMother before its own.
            if(!amIProxyApp(context)) {
                Intent tmp = new Intent("com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES");
                tmp.setClassName("com.motorola.ccc.devicemanagement", "com.motorola.blur.service.blur.BlurServiceMother");
                // startService returns null when no matching service is found; that is only
                // logged, and the local start still goes ahead.
                if(context.startService(tmp) == null) {
                    Log.e("CCEUtils", "failed to start Proxy app CCE services");
                }
            }
        }

        if(context.startService(i) == null) {
            Log.e("CCEUtils", "failed to start CCE services");
        }

    }

    public static enum DeviceType {
        MOTO,
        NONMOTO,
        OLDMOTO,
        INVALID;

        private DeviceType() {
        }
    }
}
