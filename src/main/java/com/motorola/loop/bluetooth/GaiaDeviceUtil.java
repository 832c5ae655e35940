/*
 * Manages GAIA links to Bluetooth devices, one cached GaiaLink per device address, and turns each
 * async link operation into a blocking call with a timeout. connect and transferOta create a link
 * if none is cached, wait on its Future, and drop it again on failure. disconnect and cleanup tear
 * links down, while the status, notification and command methods act only on links already cached.
 * The timeouts come from the nested module through injection in the constructor, and connect,
 * disconnect and transferOta each log their outcome and duration through CheckinManager.
 */
package com.motorola.loop.bluetooth;

import android.content.Context;
import android.os.Bundle;

import com.calterex.gaia.android.library.GaiaLink;
import com.fizzbuzz.android.dagger.InjectingObjectDelegate;
import com.motorola.loop.bluetooth.gaia.EventId;
import com.motorola.loop.bluetooth.gaia.KnownCommand;
import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.plugin.enablers.GaiaEnabled;
import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.loop.util.Log;

import dagger.Module;
import dagger.Provides;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

public class GaiaDeviceUtil implements InjectingObjectDelegate.InjectableObject {
    private static final String TAG = "LoopUI."
            + GaiaDeviceUtil.class.getSimpleName();

    private final Context mContext;

    @Inject
    BluetoothManagerDelegate mBluetoothManager;

    @Inject
    BluetoothAdapterDelegate mBluetoothAdapter;

    @Inject @Named("GAIA_Connect_Timeout")
    int mConnectTimeout;

    @Inject @Named("GAIA_Transfer_Timeout")
    int mTransferTimeout;

    /**
     * Keyed by Bluetooth address, so each address holds at most one link; entries are added by
     * connect and transferOta and removed on failure, on disconnect and by cleanup.
     */
    private HashMap<String, GaiaLink> gaiaCache = new HashMap<String, GaiaLink>();

    /**
     * Injection runs inside the constructor, so the delegates and timeouts are set before any
     * other method can run.
     */
    public GaiaDeviceUtil(Context context) {
        this.mContext = context;

        InjectingObjectDelegate.inject(this);
    }

    public void init() {
        // Do nothing
    }

    public void cleanup() {
        Log.v(TAG, "Let's take out the trash, make this place shine");
        // Iterates over a copy so that changes to gaiaCache made while a link cleans up cannot
        // disturb the loop.
        List<GaiaLink> values = new ArrayList<GaiaLink>(gaiaCache.values());
        for (GaiaLink link : values) {
            link.cleanup();
        }
        gaiaCache.clear();
    }

    /**
     * A device with no cached link is reported as DISCONNECTED without checking the device itself.
     */
    public ConnectionState isConnected(BluetoothDeviceDelegate device){
        GaiaLink link = gaiaCache.get(device.getAddress());
        if (link == null) {
            return ConnectionState.DISCONNECTED;
        }

        return link.getConnectionState();
    }

    /**
     * Attempt to connect to the device
     *
     * @param device the Bluetooth device delegate reference.
     * @param product the product to which the device enables.
     * @return true if the connection was successful, false otherwise.
     */
    public boolean connect(BluetoothDeviceDelegate device, GaiaEnabled product) {
        long opStartTimeStamp = System.currentTimeMillis();
        Log.v(TAG, "connect(" + device + ")");

        // An existing link is reused; a new one is cached before it starts, so other calls can
        // find it while the start is pending.
        GaiaLink link = gaiaCache.get(device.getAddress());
        if (link == null) {
            link = new GaiaLink(mContext, this, device, product);
            gaiaCache.put(device.getAddress(), link);
        }

        boolean success = true;
        Future<Boolean> callbackStart = link.startCallback();
        try {
            // Blocks up to mConnectTimeout seconds (45 from the module). A timeout, an interrupt,
            // a failed task or a null result (which makes booleanValue throw) all land in the
            // catch and count as failure.
            success = callbackStart.get(mConnectTimeout, TimeUnit.SECONDS).booleanValue();
        } catch (Exception e) {
            Log.w(TAG, "Exception on callback");
            Log.d(TAG, "Details", e);
            success = false;
        }

        Log.d(TAG, "Callback start complete");
        // The device update is registered whether or not the start succeeded, and before a failed
        // link is evicted.
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.motorola.device.delegate.extra.DEVICE", device);
        PluginManager.get().registerDeviceUpdate(device.getAddress(), bundle);

        if (!success) {
            Log.i(TAG, "Callback failed...");
            // Evicting the failed link means the next connect builds a fresh GaiaLink rather than
            // reusing a broken one.
            link.cleanup();
            gaiaCache.remove(device.getAddress());
        }

        // The duration is wall-clock milliseconds covering link creation, the wait and the plugin
        // update.
        CheckinManager.getInstance(mContext).logDeviceOp("CONNECT_GAIA", device.getName(), success ? "SUCCESS" : "FAIL", System.currentTimeMillis() - opStartTimeStamp);
        return success;
    }

    /**
     * Disconnect from the device.
     *
     * @param device the bluetooth device delegate reference.
     */
    public void disconnect(BluetoothDeviceDelegate device) {
        Log.v(TAG, "disconnect(" + device + ")");
        long opStartTimeStamp = System.currentTimeMillis();
        // An unknown or already removed device only logs a warning, and the checkin below still
        // records SUCCESS.
        GaiaLink link = gaiaCache.get(device.getAddress());
        if (link != null) {
            link.cleanup();
            gaiaCache.remove(device.getAddress());
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.motorola.device.delegate.extra.DEVICE", device);
            PluginManager.get().registerDeviceUpdate(device.getAddress(), bundle);
        } else {
            Log.w(TAG, "TODO: disconnecting a device that's not owned by us or already disconnected?");
        }

        CheckinManager.getInstance(mContext).logDeviceOp("DISCONNECT_GAIA", device.getName(), "SUCCESS",System.currentTimeMillis() - opStartTimeStamp);
    }

    /**
     * Sends a notification request to the device.
     *
     * @param device the Bluetooth device delegate reference.
     * @param command the command to send.
     * @param event the event id.
     * @param level the level to register the notification with.
     */
    public void sendNotificationRequest(BluetoothDeviceDelegate device, KnownCommand command, EventId event, int level) {
        Log.d(TAG, "sendNotificationRequest: " + device);

        GaiaLink link = gaiaCache.get(device.getAddress());
        // Nothing is connected on demand here; without a cached link the request is dropped after
        // a debug log.
        if (link == null) {
            Log.d(TAG, "sendNotificationRequest failed! There's no link in the cache");
            return;
        }

        // Only the three notification commands do anything; any other command falls to default and
        // is ignored, and errors are logged, never rethrown.
        switch (command) {
            case GetNotification:
                try {
                    link.getNotification(event);
                } catch (IOException e) {
                    Log.e(TAG, "Error getting event notification", e);
                }
                break;

            case RegisterNotification:
                link.registerNewNotification(event, level);
                break;

            case CancelNotification:
                try {
                    link.cancelNotification(event);
                } catch (IOException e) {
                    Log.e(TAG, "Error canceling event notification", e);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Sends a command to the device.
     *
     * @param device the Bluetooth device delegate reference.
     * @param command the command to send.
     * @param payload the optional payload of the command.
     */
    public void sendCommand(BluetoothDeviceDelegate device, KnownCommand command, byte[] payload) {
        Log.d(TAG, "sendCommand: " + device);

        GaiaLink link = gaiaCache.get(device.getAddress());
        if (link == null) {
            Log.d(TAG, "sendCommand failed! There's no link in the cache");
            return;
        }

        // IOException from the link is only logged, so callers cannot tell whether the command was
        // sent.
        try {
            link.sendCommand(command, payload);
        } catch (IOException e) {
            Log.e(TAG, "Error sending GAIA command", e);
        }
    }

    /**
     * Transfers an OTA file to a device.
     *
     * @param device the Bluetooth device delegate reference.
     * @param product the product which the device enables.
     * @param otaFile the file to send.
     * @param objectType the type of the object being transferred.
     * @return true if the transfer was successful, false otherwise.
     */
    public boolean transferOta(BluetoothDeviceDelegate device, GaiaEnabled product, File otaFile, int objectType) {
        long opStartTimeStamp = System.currentTimeMillis();
        Log.d(TAG, "transferOta: " + device);

        // May create a link without a prior connect; unlike connect, no device update is
        // registered here.
        GaiaLink link = gaiaCache.get(device.getAddress());
        if (link == null) {
            link = new GaiaLink(mContext, this, device, product);
            gaiaCache.put(device.getAddress(), link);
        }

        boolean success = true;
        Future<Boolean> callbackStart = link.transferOta(otaFile, objectType);
        try {
            // Waits up to mTransferTimeout seconds, which is 600 from the module, or ten minutes,
            // for the transfer's Future.
            success = callbackStart.get(mTransferTimeout, TimeUnit.SECONDS).booleanValue();
        } catch (Exception e) {
            Log.w(TAG, "Exception on callback");
            Log.d(TAG, "Details", e);
            success = false;
        }

        Log.d(TAG, "Callback start complete");

        if (!success) {
            Log.i(TAG, "Callback failed...");
            // A failed transfer also evicts the link, so the device then reads as DISCONNECTED
            // until connect is called again.
            link.cleanup();
            gaiaCache.remove(device.getAddress());
        }

        CheckinManager.getInstance(mContext).logDeviceOp("TRANSFER_OTA", device.getName(), success ? "SUCCESS" : "FAIL", System.currentTimeMillis() - opStartTimeStamp);
        return success;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public List<Object> getModules() {
        // Each call builds a new module instance bound to this object, since GaiaDeviceUtilModule
        // is an inner class.
        return Arrays.<Object>asList(new GaiaDeviceUtilModule());
    }

    /**
     * complete is false because the Bluetooth delegates injected into GaiaDeviceUtil come from
     * some other module.
     */
    @Module(
        injects = {
                GaiaDeviceUtil.class
        },
        complete = false
    )
    class GaiaDeviceUtilModule {
        /** Connect timeout, in seconds. */
        @Provides @Named("GAIA_Connect_Timeout") @Singleton
        int provideConnectTimeout() {
            return 45;
        }

        /** OTA transfer timeout, in seconds. */
        @Provides @Named("GAIA_Transfer_Timeout") @Singleton
        int provideTransferTimeout() {
            return 600;
        }
    }
}
