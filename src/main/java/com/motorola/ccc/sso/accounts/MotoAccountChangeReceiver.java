/*
 * Mirrors AuthService for devices where the account cannot be modified locally: it turns account
 * added, removed and login-changed broadcasts into calls on MotoAccountManager. It disables itself
 * if the account turns out to be modifiable here.
 */
package com.motorola.ccc.sso.accounts;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.ccc.util.PackageUtils;

/**
 * This receiver forwards account change broadcasts to the
 * account manager where the account can't be modified locally.
 */
public final class MotoAccountChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "MotAcct.ChangeReceiver";

    private static final boolean DEBUG() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * This method changes the enabled state of this component
     *
     * @param context - an application context
     * @param enabled - <code>true</code> to enable this component,
     * <code>false</code> to disable
     */
    protected static void setEnabled(Context context, boolean enabled) {
        ComponentName cn = new ComponentName(context, MotoAccountChangeReceiver.class);
        // The current state is compared first, so no package-manager write happens when nothing
        // changes. A failed write is logged as the component not existing.
        if (isEnabled(context) != enabled) {
            boolean success = PackageUtils.setComponentEnabled(context, cn, enabled);
            if (success) {
                if (DEBUG()) {
                    Log.d(TAG, enabled ? "enabled" : "disabled");
                }
            } else {
                Log.e(TAG, "doesn't exist");
            }
        } else {
            if (DEBUG()) {
                Log.d(TAG, "already " + ((enabled) ? "enabled" : "disabled"));
            }
        }
    }

    private static boolean isEnabled(Context context) {
        ComponentName cn = new ComponentName(context, MotoAccountChangeReceiver.class);
        return PackageUtils.getComponentEnabled(context, cn, false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MotoAccountManager am = MotoAccountManager.get(context);
        // Where the account can be modified locally, the authenticator components handle changes
        // instead, so this receiver turns itself off and drops the broadcast.
        if (am.canModifyAccount()) {
            /* the account can be modified here, disable the component */
            Log.w(TAG, "shouldn't be enabled");
            setEnabled(context, false);
        } else {
            final String action = intent.getAction();
            if (DEBUG()) {
                Log.d(TAG, "got " + action);
            }
            // The login is read once for all actions and passed on as is, even when the extra is
            // absent.
            String login = intent.getStringExtra("login");
            if ("com.motorola.ccc.sso.action.ACCOUNT_ADDED".equals(action)) {
                MotoAccountManager.get(context).onAccountCreated(login);
            } else if ("com.motorola.ccc.sso.action.ACCOUNT_REMOVED".equals(action)) {
                MotoAccountManager.get(context).onAccountRemoved(login);
            } else if ("com.motorola.ccc.sso.action.ACCOUNT_LOGIN_CHANGED".equals(action)) {
                // Without the "authenticated" extra the default false would report a false logout,
                // so such intents are ignored. Unknown actions are dropped silently.
                if (intent.hasExtra("authenticated")) {
                    boolean isAuthenticated = intent.getBooleanExtra("authenticated", false);
                    MotoAccountManager.get(context).onAccountAuthChanged(login, isAuthenticated);
                } else {
                    Log.w(TAG, "unexpected intent received, ignore it");
                }
            }
        }
    }
}
