/*
 * Long-running started service that keeps analytics state alive across restarts. On creation it
 * loads the WA data through CheckinManager and starts a fresh window if the stored one is a day
 * old or more. It then registers a system-broadcast receiver, a repeating daily alarm that starts
 * WAIntentService, an in-process connection receiver and an observer on the device_provisioned
 * global setting. Both the connection receiver and the provisioning observer lead into
 * activationCheck, which records activation days and schedules a delayed CheckinVersionDetector
 * run. The data is written back through writeObject when the task is removed and when the service
 * is destroyed.
 */
package com.motorola.loop.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.motorola.checkin.collector.CheckinVersionDetector;
import com.motorola.loop.utils.NagUtils;

import java.util.Calendar;

public class WAService extends Service{
    private final static String TAG = WAService.class.getSimpleName();

    private AlarmManager mAlarmManager;
    private PendingIntent mDailyAlarmSender;
    private PendingIntent mHistogramAlarmSender;

    private CheckinManager mCheckinManager = null;
    private Context mContext = null;
    /**
     * Receives the battery, screen, Bluetooth and Wi-Fi broadcasts registered in
     * registerBatteryReceiver; it is set to null after unregistration in onDestroy.
     */
    private BSReceiver mBSReceiver = new BSReceiver();
    /**
     * Limits the connection handling to the first ACTION_CONNECTED broadcast this service instance
     * sees, whether or not the nag was enabled at that moment.
     */
    private boolean mHasDisabledNag = false;
    private static final String ACTION_CONNECTED = "com.motorola.loop.Connected";
    private static final long ONE_MINUTE = 1000 * 60;
    private BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!mHasDisabledNag && intent.getAction().equalsIgnoreCase(ACTION_CONNECTED)) {
                // The nag is switched off before activationCheck runs, because activationCheck
                // goes ahead only when NagUtils.getNagEnable() returns false.
                if (NagUtils.getNagEnable()) {
                    NagUtils.updateNagEnable(false, context);
                    activationCheck();
                }
                mHasDisabledNag = true;
            }
        }
    };
    /**
     * Last provisioned state seen, so the observer acts only on a change from false to true, not
     * on every notification.
     */
    private boolean mActivated = false;
    private ContentObserver mActivationObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // A missing setting reads as 0, not provisioned; any nonzero value counts as
            // provisioned.
            boolean activated = Settings.Global.getInt(getContentResolver(), "device_provisioned", 0) != 0;
            if (activated != mActivated) {
                mActivated = activated;
                if (mActivated) {
                    // The activation stamp is written only while the stored value is 0, so later
                    // provisioning changes keep the first stamp.
                    if (Utility.getActStamp(mContext) == 0L) {
                        Utility.setActStamp(mContext, System.currentTimeMillis());
                    }
                    activationCheck();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        mContext = this.getApplicationContext();

        mCheckinManager = CheckinManager.init(this);
        mCheckinManager.readObject();
        // Example: a start stamp 30 hours old gives 30h >= 24h, so the file is deleted, the data
        // reset and a new window starts now; a stamp 20 hours old keeps the loaded data.
        if(System.currentTimeMillis() - (mCheckinManager.getWAData()).getStartStamp() >= DateUtils.DAY_IN_MILLIS) {
            mCheckinManager.deleteFile();
            mCheckinManager.getWAData().reset();
            mCheckinManager.getWAData().setStartStamp(System.currentTimeMillis());
        }
        mAlarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        registerBatteryReceiver();
        registerDailyAlarm();
        registerConnectionReceiver();
        // Running the observer once by hand handles a device that is already provisioned:
        // mActivated starts false, so the activation path runs at startup without waiting for a
        // setting change.
        mActivationObserver.onChange(false);
        getContentResolver().registerContentObserver(Settings.Global.getUriFor("device_provisioned"), true, mActivationObserver);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Persists the collected data here as well as in onDestroy.
        mCheckinManager.writeObject();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it; the intent itself
        // carries nothing this service reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancels each alarm only if its PendingIntent was created, because AlarmManager.cancel
        // needs a non-null operation.
        if(mDailyAlarmSender != null) {
            mAlarmManager.cancel(mDailyAlarmSender);
        }
        if(mHistogramAlarmSender != null) {
            mAlarmManager.cancel(mHistogramAlarmSender);
        }
        unregisterBatteryReceiver();
        unregisterConnectionReceiver();
        getContentResolver().unregisterContentObserver(mActivationObserver);
        // Saved last, after every receiver and observer is removed, so no callback can change the
        // data after it is written.
        mCheckinManager.writeObject();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs when started.
        return null;
    }

    private void registerBatteryReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // The null permission and null handler mean any sender may deliver these broadcasts, and
        // they arrive on the main thread.
        registerReceiver(mBSReceiver, intentFilter, null, null);
    }

    private void unregisterBatteryReceiver() {
        unregisterReceiver(mBSReceiver);
        mBSReceiver = null;
    }

    private void registerConnectionReceiver() {
        IntentFilter intentFilter = new IntentFilter(ACTION_CONNECTED);
        // LocalBroadcastManager delivers only broadcasts sent inside this process, so outside apps
        // cannot send ACTION_CONNECTED here.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mConnectionReceiver, intentFilter);
    }

    private void unregisterConnectionReceiver() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mConnectionReceiver);
        mConnectionReceiver = null;
    }

    private void registerDailyAlarm() {
        Intent intent = new Intent(this, WAIntentService.class).setAction("com.motorola.loop.analytics.DailyAlarm");
        // With request code 0 and FLAG_UPDATE_CURRENT, a later onCreate gets a matching
        // PendingIntent, so the alarm below replaces the earlier one instead of adding a second.
        mDailyAlarmSender = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if(mDailyAlarmSender != null) {
            // First trigger is today at 23:59:59 local time; the milliseconds field keeps its
            // current value. Example: created at 14:00, it fires near 23:59:59 that night and then
            // about every 24 hours. Inexact delivery lets the system batch it, and RTC_WAKEUP
            // wakes the device.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            mAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), DateUtils.DAY_IN_MILLIS, mDailyAlarmSender);
        }
    }

    private void activationCheck() {
        // Goes ahead only when the nag is off and the stored activation-days value is -1.
        if(!NagUtils.getNagEnable() && Utility.getActDays(mContext) == -1){
            // Integer division rounds down to whole days: a stamp 50 hours old gives 2.
            long days = (System.currentTimeMillis() - Utility.getActStamp(mContext)) / DateUtils.DAY_IN_MILLIS;
            Utility.setActDays(mContext, (int)days);
            // Runs the check-in on the main looper one minute later, not inside the broadcast or
            // observer callback.
            Handler h = new Handler(getMainLooper());
            h.postDelayed(new Runnable() {

                @Override
                public void run() {
                    new CheckinVersionDetector(mContext).handle(false);
                }
            }, ONE_MINUTE);
        }
    }
}
