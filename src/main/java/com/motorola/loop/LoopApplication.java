/*
 * Starts app-wide services, tracks whether any activity is in the foreground, and supplies a
 * Dagger module of Android services. onCreate sets up constants, the shared static context, a
 * crash handler that logs to CheckinManager, the plugin manager, the Moto account and a local
 * Bluetooth receiver; static getters then hand the context and transport to other code. The
 * lifecycle callbacks keep activityStates and a ten-second cool-down flag, which together answer
 * hasActiveActivity. onActivityStarted uses that answer to send a BLE heartbeat intent when the
 * app returns from the background. getModules adds AndroidModule, whose provide methods back the
 * generated adapter bindings.
 */
package com.motorola.loop;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.fizzbuzz.android.dagger.InjectingApplication;
import com.motorola.ccc.sso.accounts.AppMotoAccount;
import com.motorola.loop.bluetooth.BluetoothAdapterDelegate;
import com.motorola.loop.bluetooth.BluetoothManagerDelegate;
import com.motorola.loop.bluetooth.BluetoothReceiver;
import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.device.DeviceLocation;
import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.loop.ui.signin.LauncherActivity;
import com.motorola.loop.ui.signin.MotoIDAccountListener;
import com.motorola.loop.util.Log;
import com.motorola.loop.util.LoopPreference;
import com.motorola.loop.util.MotoId;
import com.motorola.loop.util.PermissionsUtils;
import com.motorola.transport.TransportHandler;

import dagger.Provides;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Singleton;

public class LoopApplication extends InjectingApplication implements Application.ActivityLifecycleCallbacks, ILoopAppHack {

    private static final String TAG = "LoopUI." + LoopApplication.class.getSimpleName();

    private static Context sAppContext;
    private static BluetoothService sBluetoothService;

    /**
     * Maps each live activity to whether it is started; entries are removed only on destroy, so a
     * stopped but not destroyed activity stays in the map as false.
     */
    private static final HashMap<Activity, Boolean> activityStates = new HashMap<>();
    /**
     * True only once ten seconds have passed since the last stop with no start in between; it
     * starts as true so the very first start counts as coming from the background.
     */
    private static boolean mActivitiesCooledDown = true;
    /** Set when the account changed while no activity was shown: sign in again on return. */
    private static boolean sSignInWhenReturn = false;
    private Handler mActivityTracker = new Handler();

    /**
     * Returns true when any tracked activity is started, or when none is but the last stop was
     * under ten seconds ago. Example: an activity stops at t=0 and nothing starts; the result is
     * true until the delayed runnable sets the flag at t=10 s, then false.
     */
    public static boolean hasActiveActivity() {
        // Iterates a copy of the values rather than the live map view.
        ArrayList<Boolean> states = new ArrayList<Boolean>(activityStates.values());
        for (boolean state : states) {
            if (state) {
                return true;
            }
        }
        return !mActivitiesCooledDown;
    }

    public static void setSignInWhenReturnFlag(boolean signIn) {
        sSignInWhenReturn = signIn;
    }

    @Override
    public ILoopAppHack.IBluetoothService getBluetoothService() {
        return sBluetoothService;
    }

    static void setBluetoothService(BluetoothService bluetoothService) {
        sBluetoothService = bluetoothService;
    }

    public static Context getContext() {
        return sAppContext;
    }

    public static TransportHandler getTransportHandler() {
        // Passes the static application context, so setAppContext must already have run; onCreate
        // does that.
        return TransportHandler.getInstance(sAppContext);
    }

    public static void setAppContext(Context appContext) {
        sAppContext = appContext;
    }

    private Thread.UncaughtExceptionHandler mDefaultHandler;
    @Override
    public void onCreate() {
        super.onCreate();

        AppConstants.init(this);

        registerActivityLifecycleCallbacks(this);
        // The static context is set before motoIdInit, which reads sAppContext.
        setAppContext(getApplicationContext());

        // Captures the previous default handler before replacing it, so the new handler can pass
        // each crash on after logging it.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler() {
                    public void uncaughtException(Thread t, Throwable e) {
                        // Logs the crash through CheckinManager first, then lets the earlier
                        // handler continue its normal handling.
                        CheckinManager.getInstance(sAppContext).logException(t, e, true);
                        mDefaultHandler.uncaughtException(t, e);
                    }
                }
        );

        PluginManager.get();
        motoIdInit();
        registerLocalBroadcastReceivers();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Dropping the entry keeps the map from holding destroyed activities.
        activityStates.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.v(TAG, "onActivityStarted: " + activity.getClass().getSimpleName());
        // Checked before this activity is recorded, so the heartbeat intent goes out only when the
        // app returns after all activities were stopped for at least ten seconds.
        if (!hasActiveActivity()) {
            try {
                Intent startBleHeartbeat = new Intent();
                startBleHeartbeat.setAction("com.motorola.loop.bluetoothservice.action.BLE_HEARTBEAT");
                startBleHeartbeat.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                startService(startBleHeartbeat);
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }

        // Cancels any pending cool-down runnable from an earlier stop, so it cannot set the flag
        // while this activity is visible.
        mActivityTracker.removeCallbacksAndMessages(null);
        mActivitiesCooledDown = false;
        activityStates.put(activity, true);

        // The account changed while the app was away: back to the launcher to sign in again.
        if (sSignInWhenReturn) {
            // Cleared before launching so the redirect happens once; CLEAR_TOP closes anything
            // above an existing LauncherActivity in the task.
            sSignInWhenReturn = false;
            activity.startActivity(new Intent(activity, LauncherActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.v(TAG, "onActivityStopped: " + activity.getClass().getSimpleName());
        activityStates.put(activity, false);
        // Each stop schedules its own runnable; a later start cancels all of them through
        // removeCallbacksAndMessages.
        mActivityTracker.postDelayed(new Runnable() {
            @Override
            public void run() {
                mActivitiesCooledDown = true;
            }
        }, 10000);
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Last SDK level the not-supported dialog was shown for, or 0 if it was never shown.
        int dialog_shown_sdk = prefs.getInt("not_supported_dialog_shown_sdk", 0);
        // Shows the dialog once per SDK level above 27: on SDK 28 with 0 stored it shows and
        // stores 28, and later resumes go on to the permission branch. Only one branch runs per
        // resume, so the resume that shows the dialog does not request permissions.
        if (dialog_shown_sdk != Build.VERSION.SDK_INT &&
                Build.VERSION.SDK_INT > 27) {
            PermissionsUtils.showNotSupportedDialog(activity);
            prefs.edit().putInt("not_supported_dialog_shown_sdk", Build.VERSION.SDK_INT).apply();
        } else if (activity instanceof PermissionsUtils.PermissionsActivityInterface &&
                !PermissionsUtils.hasPermissions(activity)) {
            PermissionsUtils.requestPermissionsUtil(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    protected List<Object> getModules() {
        List<Object> modules = super.getModules();
        // Adds this module to the base list; the generated adapter turns its provide methods into
        // graph bindings.
        modules.add(new AndroidModule(this));
        return modules;
    }

    @dagger.Module
    public class AndroidModule {
        private final LoopApplication mApplication;

        public AndroidModule(LoopApplication application) {
            mApplication = application;
        }

        @Provides
        @Singleton
        BluetoothAdapterDelegate provideBluetoothAdapter() {
            return new BluetoothAdapterDelegate(BluetoothAdapter.getDefaultAdapter());
        }

        @Provides
        @Singleton
        BluetoothManagerDelegate provideBluetoothManager() {
            return new BluetoothManagerDelegate((BluetoothManager) mApplication.getSystemService(Context.BLUETOOTH_SERVICE));
        }

        @Provides
        @Singleton
        AlarmManager provideAlarmManager() {
            return (AlarmManager) mApplication.getSystemService(Context.ALARM_SERVICE);
        }

        @Provides
        @Singleton
        LocalBroadcastManager provideLocalBroadcastManager() {
            return LocalBroadcastManager.getInstance(mApplication);
        }

        @Provides
        @Singleton
        LoopPreference provideLoopPrefs() {
            return LoopPreference.get();
        }

        @Provides
        CheckinManager provideCheckinManager() {
            return CheckinManager.getInstance(mApplication);
        }

        @Provides
        PluginManager providePluginManager() {
            return PluginManager.get();
        }
    }

    private void registerLocalBroadcastReceivers() {
        BluetoothReceiver.Local btLocal = new BluetoothReceiver.Local();
        LocalBroadcastManager.getInstance(this).registerReceiver(btLocal, btLocal.getFilter());
    }

    private void motoIdInit() {
        // A stored account id is passed to the two-argument AppMotoAccount.init; with none stored,
        // the one-argument init is used.
        String motoId = LoopPreference.get().getMotoIDAccountId(sAppContext);
        if (motoId == null)
            AppMotoAccount.init(sAppContext);
        else
            AppMotoAccount.init(sAppContext, motoId);
        // The account listener is registered before AppMotoAccount.restore runs.
        MotoId.registerAccountLister(this, new MotoIDAccountListener(this));

        AppMotoAccount.restore();
    }

    @Override
    public DeviceLocation getLocation() {
        return PluginManager.get().getLocation();
    }


    // ---- Watch role ----

    /**
     * The device's product name (e.g. "bowfin"), which picks the watch's product features.
     */
    public static final String PRODUCT_NAME = Build.PRODUCT;

    /**
     * state 0 enables the component and 1 disables it; the app is not killed.
     */
    public static void setComponentState(Context context, android.content.ComponentName component,
            int state) {
        // Only 0 enables; any other value, not just 1, disables, so a state of 2 also disables the
        // component.
        int newState = state == 0
                ? android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        context.getPackageManager().setComponentEnabledSetting(component, newState,
                android.content.pm.PackageManager.DONT_KILL_APP);
    }
}
