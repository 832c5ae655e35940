/*
 * Represents one app's registration by keeping the app id, secret and listener class name. On
 * construction it stores the listener and secret in preferences under "listener_" and "secrect_"
 * plus the id, so the client can later be rebuilt from storage. register sends the app type
 * credentials to the listener service.
 */
package com.motorola.notification.client.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.motorola.notification.client.NotifClient;
import com.motorola.notification.client.NotificationsReceiver;

public final class NotifClientImpl implements NotifClient {

    private final Context mContext;
    private final String mAppId;
    private final String mAppSecrect;
    private final String mListenerClass;

    NotifClientImpl(final Context context, final SharedPreferences prefs, final String appId, final String appSecrect, final String listener) {
        mContext = context;
        SharedPreferences mPrefs = prefs;
        mAppId = appId;
        mAppSecrect = appSecrect;
        mListenerClass = listener;

        // Writes only when either stored value is missing or differs; apply commits
        // asynchronously.
        if (!listener.equals(mPrefs.getString("listener_" + appId, null)) ||
                !appSecrect.equals(mPrefs.getString("secrect_" + appId, null))) {
            mPrefs.edit().
            putString("listener_" + appId, listener).
            putString("secrect_" + appId, appSecrect).
            apply();
        }
    }

    @Override
    public void register(String appTypeId, String appTypeSecret) {
        Intent intent = new Intent("com.motorola.notification.internal.ACTION_REGISTER");
        intent.setClass(mContext, NotificationsReceiver.class);
        intent.putExtra("appid", mAppId);
        intent.putExtra("appType", appTypeId);
        intent.putExtra("appTypeSecret", appTypeSecret);
        // setClassName replaces the component set by setClass above, so the register intent goes
        // to the listener service.
        intent.setClassName(mContext, mListenerClass);

        MessageReceiver.startWakefulService(mContext, intent);
    }

    public String getListenerClass() {
        return mListenerClass;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAppSecret() {
        return mAppSecrect;
    }
}
