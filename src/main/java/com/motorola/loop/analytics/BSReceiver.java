/*
 * Turns system broadcasts (battery, Bluetooth ACL and A2DP playback, screen, Wi-Fi state and
 * supplicant state) into calls on the shared CheckinManager singleton. Each broadcast is routed by
 * its action string to one report method, carrying either a wall-clock timestamp or an on/off
 * flag. The only state kept between broadcasts is the static lastPlugState, which lets plug
 * changes be reported once per change instead of on every battery update.
 */
package com.motorola.loop.analytics;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import com.motorola.loop.utils.Log;

/**
 * Broadcast Receiver to Receive those system state Intents (Bluetooth or other Broadcast).
 *
 * Refer to {@link com.motorola.loop.analytics.CheckinManager}
 */
public class BSReceiver extends BroadcastReceiver {
    private static final String TAG = BSReceiver.class.getSimpleName();

    /**
     * Init value should never match any of the real state values.
     */
    static int lastPlugState = -1;

    /**
     * Runs once per broadcast on the receiving thread; action strings not matched below are
     * ignored without any report.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Every broadcast is dropped with an error log until CheckinManager has an instance, so
        // events that arrive before it is created are lost rather than queued.
        CheckinManager chk = CheckinManager.getInstance();
        if (chk == null) {
            Log.e(TAG, "oops, checkin is not ready");
            return;
        }
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            // A missing level extra reads as 100, and a missing plug extra reads as 0, which
            // Android uses for "not plugged".
            int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
            int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            int newPlugState = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

            // Wall-clock millis used for the charging report, while the plug report below uses
            // Utility.getLocalTime(), which includes the time-zone offset.
            long currTick = System.currentTimeMillis();

            // Charging is reported on every battery broadcast, and any status other than CHARGING,
            // including FULL or UNKNOWN, counts as not charging.
            if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                chk.reportChargingStatus(currTick, true);
            } else {
                chk.reportChargingStatus(currTick, false);
            }

            // The first plug state seen since start is reported as silent.
            if (newPlugState != lastPlugState && newPlugState != -1) {
                long localtime = Utility.getLocalTime();
                // Example: after a process start, the first broadcast with plugged=2 finds
                // lastPlugState -1 and is reported silent; a later broadcast with 0 is reported
                // normally, and repeats of 0 are skipped.
                boolean isSilent = (lastPlugState == -1);
                chk.reportPlugStatus(newPlugState, batteryLevel, localtime, isSilent);
                // Static field, so the remembered state is shared by all receiver instances in the
                // process and goes back to -1 when the process restarts.
                lastPlugState = newPlugState;
            }
        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                BluetoothClass btClass = device.getBluetoothClass();
                if (btClass != null) {
                    int majorClass = btClass.getMajorDeviceClass();
                    // Only devices whose major class is AUDIO_VIDEO are counted as headsets; a
                    // device with a null class or another major class produces no report.
                    if (majorClass == BluetoothClass.Device.Major.AUDIO_VIDEO) {
                        chk.reportBTHeadsetConnStatus(System.currentTimeMillis(), true);
                    }
                }
            }
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                BluetoothClass btClass = device.getBluetoothClass();
                if (btClass != null) {
                    int majorClass = btClass.getMajorDeviceClass();
                    if (majorClass == BluetoothClass.Device.Major.AUDIO_VIDEO) {
                        chk.reportBTHeadsetConnStatus(System.currentTimeMillis(), false);
                    }
                }
            }
        } else if (BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED.equals(action)) {
            // A2DP states other than PLAYING and NOT_PLAYING, and broadcasts without the state
            // extra, produce no report.
            if (intent.hasExtra(BluetoothProfile.EXTRA_STATE)) {
                if (BluetoothA2dp.STATE_PLAYING == intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0)) {
                    chk.reportMusicPlayingStatus(System.currentTimeMillis(), true);
                } else if (BluetoothA2dp.STATE_NOT_PLAYING == intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0)) {
                    chk.reportMusicPlayingStatus(System.currentTimeMillis(), false);
                }
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            chk.reportScreenStatus(true);
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            chk.reportScreenStatus(false);
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            int wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            // Only WIFI_STATE_ENABLED counts as on; enabling, disabling, unknown and a missing
            // extra (read as 0) are all reported as off.
            if (WifiManager.WIFI_STATE_ENABLED == wifistate) {
                chk.reportWifiStatus(System.currentTimeMillis(), true);
            } else {
                chk.reportWifiStatus(System.currentTimeMillis(), false);
            }
        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
            // The state can be null if the extra is absent, and it is passed to
            // reportWifiConnStatus unchanged.
            SupplicantState state =
                    (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            chk.reportWifiConnStatus(System.currentTimeMillis(), state);
        }
    }
}
