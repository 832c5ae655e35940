/*
 * Registers an app for Google Cloud Messaging pushes. It checks device provisioning and Play
 * services, obtains or reuses one device-wide GCM registration id, reports that id to a
 * device-info service by intent, and records the app through the shared PushChannel preferences.
 * The stored id is tied to the package versionCode, so reading it after an upgrade clears it and
 * forces a new registration. Incoming GCM intents are unpacked from a JSON "msg" extra into the
 * payload layout the base class describes.
 */
package com.motorola.notification.client.channel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.motorola.blur.service.blur.CCEUtils;
import com.motorola.notification.client.NotifResult;
import com.motorola.notification.client.impl.NotifFactory;
import com.motorola.notification.client.impl.SyncableSettings;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class GCMPushChannel extends PushChannel {
    @Override
    public NotifResult register(final Context context, String appTypeUrl,
            String appType, String appTypeSecret) {
        // Short-circuits only when the url and secret match and a GCM id valid for the current
        // version is stored.
        if (alreadyRegistered(context, appTypeUrl, appType, appTypeSecret)) {
            return new NotifResult(NotifResult.ErrorCode.NONE, null);
        }
        String ssoUid = CCEUtils.getDeviceID(context);
        if (ssoUid == null || ssoUid.equals("")) {
            Log.e("Notif-GCMPushChannel", "device is not provisioned");
            return new NotifResult(NotifResult.ErrorCode.SERVICE_UNAVAILABLE,
                    "CCE is not provisioned yet");
        }

        Log.d("Notif-GCMPushChannel",
                "register " + appTypeUrl + " in client " + appTypeUrl);
        if (!checkGCMAvailable(context)) {
            Log.e("Notif-GCMPushChannel", "GCM is disabled");
            return new NotifResult(NotifResult.ErrorCode.SERVICE_UNAVAILABLE,
                    "GCM is disabled");
        }

        // One GCM id serves every app type, so a later app only needs its own preference entries.
        // This call also syncs the stored version, so an id saved below survives until the next
        // upgrade.
        if (isGCMRegistered(context)) {
            registerSuccess(context, appTypeUrl, appType, appTypeSecret);
            return new NotifResult(NotifResult.ErrorCode.NONE, null);
        }

        SyncableSettings db = SyncableSettings.getInstance(context);
        db.getConfig(SyncableSettings.Configuration.C2DM_SENDER.dbName());
        String senderId = "YOUR_GCM_SENDER_ID";

        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            // register blocks on the network and throws IOException on failure, which is reported
            // as INTERNAL_ERROR.
            String regid = gcm.register(senderId);

            HashMap<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("gcmRegistrationId", regid);
            Intent intent = new Intent(
                    "com.motorola.blur.service.update.device.info");
            intent.putExtra("map", dataMap);
            // The new id goes to the device-info action as a map under gcmRegistrationId before it
            // is saved locally.
            com.motorola.ccc.cce.CCEUtils.sendIntent(context, intent);

            SharedPreferences prefs = NotifFactory.getPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("apptype_" + appType, appTypeUrl);
            editor.putString("appTypeSecret_" + appType, appTypeSecret);
            editor.putString("gcmid", regid);
            editor.apply();

            registerSuccess(context, appTypeUrl, appType, appTypeSecret);
            return new NotifResult(NotifResult.ErrorCode.NONE, null);
        } catch (IOException e) {
            return new NotifResult(NotifResult.ErrorCode.INTERNAL_ERROR,
                    e.getMessage());
        }
    }

    @Override
    protected boolean alreadyRegistered(Context context, String appTypeUrl,
            String appType, String appTypeSecret) {
        return super.alreadyRegistered(context, appTypeUrl, appType, appTypeSecret) &&
                isGCMRegistered(context);
    }

    private static boolean isGCMRegistered(Context context) {
        String id = getGCMRegistrationId(context);
        return id.length() > 0;
    }

    private static String getGCMRegistrationId(Context context) {
        SharedPreferences prefs = NotifFactory.getPreferences(context);
        String id = prefs.getString("gcmid", "");
        int storedVersion = prefs.getInt("version", 0);
        int packageVersion = getPackageVersion(context);
        // Any mismatch resets, including a first run where nothing is stored: stored 0 against
        // versionCode 12 clears gcmid, saves 12 and returns an empty id.
        if (packageVersion != storedVersion) {
            Log.i("Notif-GCMPushChannel", "version upgrade from "
                    + storedVersion + " to " + packageVersion +
                    ", re-register GCM");
            prefs.edit().putString("gcmid", "")
                    .putInt("version",  packageVersion).apply();
            id = "";
        }
        return id;
    }

    private static boolean checkGCMAvailable(Context context) {
        // Check device for Play Services APK.
        boolean ret = false;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // 0 is the Play services success code; the two failure branches differ only in the log
        // message and both return false.
        if (resultCode == 0) {
            ret = true;
        } else if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            Log.e("Notif-GCMPushChannel", "APK is not downloaded or is disabled");
        } else {
            Log.e("Notif-GCMPushChannel", "This device is not supported");
        }
        return ret;
    }

    private static int getPackageVersion(final Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package reports version 0, the same as the stored default, so on a fresh
            // store no reset follows.
            return 0;
        }
    }

    @Override
    public JSONObject convertPushMsg(Intent intent) {
        JSONObject json = null;
        try {
            JSONObject msgJson = new JSONObject(intent.getStringExtra("msg"));
            json = new JSONObject();
            // optString with a null fallback makes put drop the payload key when appPayload is
            // absent, while a missing messageid throws and yields null.
            json.put("payload", msgJson.optString("appPayload", null));
            json.put("notifStoreId", msgJson.getString("messageid"));
            // Campaign fields are all-or-nothing: once aCid is present, a missing aCMid or aL
            // discards the whole message.
            if (msgJson.has("aCid")) {
                json.put("campaignid", msgJson.getString("aCid"));
                json.put("campaignMessageid", msgJson.getString("aCMid"));
                json.put("locale", msgJson.getString("aL"));
            }
        } catch (Exception e) {
            Log.d("Notif-GCMPushChannel",
                    "cannot parse the GCM payload: " + e.getMessage());
            json = null;
        }
        return json;
    }
}
