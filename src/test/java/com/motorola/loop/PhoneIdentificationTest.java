package com.motorola.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.android.gms.wearable.WearableNetwork;
import com.motorola.loop.utils.AppUtil;
import com.motorola.transport.TransportHandlerTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/**
 * When the phone connects, the watch identifies it: a GATT-connected phone whose GATT server
 * offers the ANCS service is an iPhone.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneIdentificationTest {
    @After
    public void tearDown() throws Exception {
        TransportHandlerTest.resetTransport();
    }

    @Test
    public void phoneWithAncsIsIdentifiedAsIOS() throws Exception {
        Application app = TransportHandlerTest.watch();
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
        shadowOf(phone).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(
                new BluetoothGattService(UUID.fromString("7905F431-B5CE-4E99-A40F-4B1E122D00D0"),
                        BluetoothGattService.SERVICE_TYPE_PRIMARY)));
        shadowOf((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, phone);

        WearableNetwork.connectPeer(app, "phone-1", "Phone", "handheld_device");
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && PhoneIdentificationIntentService.class.getName()
                    .equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(PhoneIdentificationIntentService.class, intent)
                        .create().get().onHandleIntent(intent);
            }
        }

        assertTrue(AppUtil.isWatchConnectedToIOS(app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, CustomActivity.class)));
    }
}
