/*
 * Supplies configuration values from a private preferences file and fetches them once by broadcast
 * when the sender key is absent. getInstance checks the cache first. Otherwise syncSettings
 * broadcasts the list of every Configuration key and waits on a single worker thread for a
 * matching response for up to 10 seconds, and the returned map is written into preferences.
 * getInstance can therefore block its caller for that long, and it returns null if the fetch
 * fails, while getConfig reads only the cache.
 */
package com.motorola.notification.client.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SyncableSettings {
    private final SharedPreferences mPrefs;
    private final Context mContext;

    public enum Configuration {
        C2DM_SENDER("blur.service.c2dm.sender");

        private final String mName;

        Configuration(String name) {
            mName = name;
        }

        public String dbName() {
            return mName;
        }
    }

    private SyncableSettings(SharedPreferences prefs, Context context) {
        mPrefs = prefs;
        mContext = context;
    }

    /**
     * Get settings from CCE or internal DB
     *
     * @param context
     * @return SyncableSettings or null if the settings could not be synced.
     */
    public static SyncableSettings getInstance(Context context) {
        SyncableSettings settings = null;
        SharedPreferences prefs = context.getSharedPreferences("syncable-settings", Context.MODE_PRIVATE);
        // The presence of the sender key alone marks the cache as filled; no other keys are
        // checked.
        if (prefs.getString(Configuration.C2DM_SENDER.dbName(), null) != null) {
            settings = new SyncableSettings(prefs, context);
        } else {
            ArrayList<String> keys = new ArrayList<String>();
            for (Configuration value : Configuration.values()) {
                keys.add(value.dbName());
            }
            HashMap<String, String> syncedSettings = syncSettings(context, keys);
            if (syncedSettings != null) {
                SharedPreferences.Editor editor = prefs.edit();
                // Every key in the response is stored, including any that were not requested.
                for (String key : syncedSettings.keySet()) {
                    editor.putString(key, syncedSettings.get(key));
                }
                editor.apply();
                settings = new SyncableSettings(prefs, context);
            }
        }
        return settings;
    }

    public String getConfig(String name) {
        // A missing key yields an empty string rather than null.
        return mPrefs.getString(name, "");
    }

    private static HashMap<String, String> syncSettings(final Context context,
            ArrayList<String> settings) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Intent intent = new Intent("com.motorola.cce.Actions.CCE_SEND_SETTINGS");
        intent.putExtra("com.motorola.cce.sharedsettings.appName",
                context.getPackageName());
        intent.putExtra("com.motorola.cce.sharedsettings.settingsList", settings);
        final IntentFilter resp = new IntentFilter("com.motorola.cce.Actions.CCE_SEND_SETTINGS_RESPONSE");
        // The category limits the response filter to replies tagged with this package's name.
        resp.addCategory(context.getPackageName());

        Future<Intent> futureResp = executor.submit(new Callable<Intent>() {
            @Override
            public Intent call() throws Exception {
                Object waitObject = new Object();
                SettingsReceiver receiver = new SettingsReceiver(waitObject);
                // Registering and sending while holding the monitor means the receiver's notify,
                // which needs the same monitor, cannot run until wait releases it, so a fast reply
                // is not lost before the thread waits.
                synchronized (waitObject) {
                    BSUtils.registerReceiver(context, receiver, resp,
                            "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE", null);
                    context.sendBroadcast(intent, "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE");
                    try {
                        waitObject.wait();
                    } finally {
                        // The receiver is unregistered whether the wait ends normally or is
                        // interrupted.
                        BSUtils.unregisterReceiver(context, receiver);
                    }
                    return receiver.getResult();
                }
            }
        });

        try {
            // On a 10 second timeout the exception is caught below, and shutdownNow then
            // interrupts the worker, which ends its wait and unregisters the receiver.
            Intent settingIntent = futureResp.get(10, TimeUnit.SECONDS);
            String error = settingIntent.getStringExtra("com.motorola.cce.sharedsettings.error");
            // Only a response whose error extra equals the ok value yields the settings map; a
            // missing or different value falls through to return null.
            if (error == null) {
                Log.e("Notif-SyncableSettings","Received invalid response from cce");
            } else if (!error.equals("com.motorola.cce.sharedsettings.errorOk")) {
                Log.e("Notif-SyncableSettings","Received error response from cce");
            } else {
                return (HashMap<String, String>) settingIntent
                        .getSerializableExtra("com.motorola.cce.sharedsettings.settingsValues");
            }
        } catch (Exception e) {
            Log.e("Notif-SyncableSettings","Receive settings from cce failed",e);
        } finally {
            executor.shutdownNow();
        }
        return null;
    }

    private static class SettingsReceiver extends BroadcastReceiver {
        /**
         * Set on the thread delivering the broadcast and read by the worker after it reacquires
         * the monitor that guarded notify.
         */
        private Intent mIntent;
        private final Object mWaitObject;

        public SettingsReceiver(Object waitObject) {
            mWaitObject = waitObject;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            mIntent = intent;
            synchronized (mWaitObject) {
                mWaitObject.notify();
            }
        }

        public Intent getResult() {
            return mIntent;
        }
    }
}
