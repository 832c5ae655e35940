package com.motorola.notification.client.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.Log;

import com.motorola.blur.util.concurrent.BlurThreadFactory;
import com.motorola.notification.client.NotifListener;
import com.motorola.notification.client.channel.AppPullingChannel;
import com.motorola.notification.client.channel.CentralPullingChannel;
import com.motorola.notification.client.channel.CentralPushChannel;
import com.motorola.notification.client.channel.GCMPushChannel;
import com.motorola.notification.client.channel.PullingChannel;
import com.motorola.notification.client.channel.PushChannel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class NotifFactory {
    private static final Map<String, NotifClientImpl> mClients = new HashMap<String, NotifClientImpl>();
    private static PushChannel mPushChannel;
    private static PullingChannel mPullingChannel;
    private static SharedPreferences mPrefs;
    private static ExecutorService mExecutor = new MyThreadPool(2, 60);

    private static class MyThreadPool extends ThreadPoolExecutor {
        MyThreadPool(int poolSize, int threadTimeOut) {
            super(poolSize, poolSize, threadTimeOut, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new BlurThreadFactory("NotifLib-Executor", Process.THREAD_PRIORITY_BACKGROUND));
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            if (t != null) {
                Log.i("Notif-NotifFactory","got uncaught exception: " + t + " from runnable: " + r + " stack: " + Log.getStackTraceString(t));
            }
        }
    }

    /**
     * Gets the notification client by appId, appSecrect, NotifListener()
     *
     * @param context the context
     * @param appId the app id
     * @param appSecrect the app secrect
     * @param listener the listener
     * @return the client
     */
    public static NotifClientImpl getNotifClient(Context context, String appId, String appSecrect, Class<? extends NotifListener> listener) {
        Log.d("Notif-NotifFactory","getClient: " + appId);

        return getNotifClient(context, appId, appSecrect, listener.getName());
    }

    private static synchronized NotifClientImpl getNotifClient(Context context, String appId, String appSecrect, String listener) {
        getPreferences(context);
        NotifClientImpl client;
        
        if (mClients.containsKey(appId)) {
            client = mClients.get(appId);
        } else {
            client = new NotifClientImpl(context, mPrefs, appId, appSecrect, listener);
            mClients.put(appId, client);
            Set<String> allClients = new HashSet<String>(mPrefs.getStringSet("clients", new HashSet<String>()));
            if (allClients == null) {
                allClients = new HashSet<String>();
            }
            if (!allClients.contains(appId)) {
                allClients.add(appId);
                mPrefs.edit().putStringSet("clients", allClients).apply();
            }
        }
        return client;
    }


    /**
     * Detect central service; if not found, we will use the apptypes to talk to NotificationCenter.
     *
     * @param context the context
     * @return true, if the central service is not installed
     */
    private static boolean runningInLibMode(Context context) {
        String type = getPreferences(context).getString("device_type", null);
        
        if (type == null) {
            type = "UNKNOWN"; 
            try {
                context.getPackageManager().getPackageInfo("com.motorola.ccc.notification", 0);
                type = "MOTO";
            } catch (PackageManager.NameNotFoundException e) {
            }
            mPrefs.edit().putString("device_type", type).apply();
        }
        
        return (!type.equals("MOTO"));
    }


    /**
     * Gets the preferences.
     *
     * @param context the context
     * @return the preferences
     */
    public static SharedPreferences getPreferences(Context context) {
        if (mPrefs == null) {
            mPrefs = context.getSharedPreferences("notiflib", Context.MODE_PRIVATE);
        }
        return mPrefs;
    }

    /**
     * Gets the push channel.
     * 
     * @param context the context
     * @return the push channel
     */
    public static PushChannel getPushChannel(Context context) {
        if (mPushChannel == null) {
            if (runningInLibMode(context)) {
                mPushChannel = new GCMPushChannel();
            } else {
                mPushChannel = new CentralPushChannel();
            }
        }
        return mPushChannel;
    }

    /**
     * Gets the listener implementation's name
     * 
     * @param context the context
     * @return the app's listener implementation
     */
    public static String getListenerClass(Context context, String appId) {
        return getPreferences(context).getString("listener_" + appId, null);
    }

    /**
     * Gets the NotifClient by appId
     * 
     * @param context the context
     * @param appId appId, the key used to get notification
     * @return NotifClient associated with appId
     */
    public static synchronized NotifClientImpl getNotifClient(Context context, String appId) {
        NotifClientImpl client = null;
        if (mClients.containsKey(appId)) {
            client = mClients.get(appId);
        } else {
            getPreferences(context);
            NotifClientImpl clientInternal = null;
            String listener = mPrefs.getString("listener_" + appId, null);
            if (listener != null) {
                String secrect = mPrefs.getString("secrect_" + appId, null);
                clientInternal = getNotifClient(context, appId, secrect, listener);
            }
            client = clientInternal;
        }
        return client;
    }

    /**
     * In MOTO ecosystem, we talk to central service; in Non-MOTO world, we talk to appType
     * 
     * @param context the context
     * @return the pulling channel
     */
    public static PullingChannel getPullingChannel(Context context) {
        if (mPullingChannel == null) {
            if (runningInLibMode(context)) {
                mPullingChannel = new AppPullingChannel();
            } else {
                mPullingChannel = new CentralPullingChannel();
            }
        }
        return mPullingChannel;
    }

    /**
     * Gets the NotifClient by apptype
     *
     * @param context the context
     * @param appType appType, the key used to get notification
     * @return NotifClient associated with appType
     */
    public static NotifClientImpl getNotifClientByAppType(Context context, String appType) {
        NotifClientImpl client = null;

        getPreferences(context);
        String app = mPrefs.getString("apptype_" + appType, null);
        if (app != null) {
            client = getNotifClient(context, app);
        }
        return client;
    }

    /**
     * Gets the Executor
     *
     * @return executor
     */
    public static ExecutorService getExecutor() {
        return mExecutor;
    }
}
