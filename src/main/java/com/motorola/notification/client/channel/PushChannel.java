package com.motorola.notification.client.channel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.motorola.notification.client.NotifResult;
import com.motorola.notification.client.impl.NotifFactory;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Base class for push notification channels. All classes that extend
 * this class can be used as a Push Notification channel.
 *
 */

public abstract class PushChannel {
    /**
     * Static, so it serializes the reg_app read-modify-write across all channel instances in the
     * process.
     */
    protected static Object mLock = new Object();
    /**
     * register the push notification channel
     *
     * @param context
     *            application context
     * @param appTypeUrl
     *            application url, this is used to route the push message
     *            to target application.
     * @param appType
     *            is the appType for your application
     * @param appTypeSecret
     *            a secret key for your application
     * @return the registration result
     */
    public abstract NotifResult register(Context context, String appTypeUrl,
            String appType, String appTypeSecret);

    /**
     * convert push msg to a JSON object. The application message is stored
     * under the key "payload".
     * @param intent
     * @return a json object or null
     */
    public abstract JSONObject convertPushMsg(Intent intent);

    /**
     * True only when both the stored secret and the stored URL match. Changing either one forces
     * registration again.
     */
    protected boolean alreadyRegistered(Context context, String appTypeUrl,
            String appType, String appTypeSecret) {
        SharedPreferences prefs = NotifFactory.getPreferences(context);
        return (prefs.getString("appTypeSecret_" +
                appType, "")
                .equals(appTypeSecret))
                && (prefs.getString(
                        "apptype_" + appType, "")
                        .equals(appTypeUrl));
    }

    /**
     * Adds appType to the set of app types registered under appTypeUrl, then stores the URL and
     * secret for appType. All of this goes out in one apply.
     */
    protected void registerSuccess(Context context, String appTypeUrl,
            String appType, String appTypeSecret) {
        SharedPreferences prefs = NotifFactory.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The lock covers reading, adding to and putting the set, so that concurrent registrations
        // for the same URL don't overwrite each other's additions.
        synchronized (mLock) {
            Set<String> setter = prefs.getStringSet(
                    "reg_app_" + appTypeUrl,
                    null);
            if (setter == null) {
                setter = new HashSet<String>();
            }
            setter = new HashSet<String>(setter);
            setter.add(appType);
            editor.putStringSet(
                    "reg_app_" + appTypeUrl,
                    setter);
            editor.putString("apptype_" + appType,
                    appTypeUrl);
            editor.putString("appTypeSecret_" + appType,
                    appTypeSecret);
            editor.apply();
        }
    }
}
