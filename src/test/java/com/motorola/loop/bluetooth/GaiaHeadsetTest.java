package com.motorola.loop.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.calterex.gaia.android.library.GaiaLink;
import com.motorola.loop.bluetooth.gaia.EventId;
import com.motorola.loop.bluetooth.gaia.KnownCommand;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.enablers.GaiaEnabled;
import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.loop.ui.gallery.Devices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GaiaHeadsetTest {

    @Test
    public void headsetBatteryAnswerIsStoredInItsBucketAndThresholdsAreRearmed() throws Exception {
        Context ctx = Devices.signedIn();
        Device<?> headset = Devices.stored("swift_lite", "00:11:22:33:44:BB", "Moto Surround",
                BluetoothDevice.DEVICE_TYPE_CLASSIC);
        GaiaEnabled product = (GaiaEnabled) PluginManager.get().getProductForProductId("swift_lite");
        GaiaLink link = new GaiaLink(ctx, new GaiaDeviceUtil(ctx),
                BluetoothDeviceDelegate.fromAddress("00:11:22:33:44:BB"), product);

        assertTrue(link.startCallback().get(5, TimeUnit.SECONDS));
        ShadowBluetoothSocket socket = Shadow.extract(socketOf(link));

        // the phone's first connect command: GetCurrentBatteryLevel (CSR 0x000A, 0x0302)
        byte[] sent = new byte[8];
        InputStream fromPhone = socket.getOutputStreamSink();
        for (int n = 0; n < 8; n += fromPhone.read(sent, n, 8 - n)) { }
        assertArrayEquals(new byte[] {(byte) 0xFF, 1, 0, 0, 0, 0x0A, 0x03, 0x02}, sent);

        // the headset's acknowledgement: success, 3700 mV
        shadowOf((Application) ctx).clearStartedServices();
        socket.getInputStreamFeeder().write(
                new byte[] {(byte) 0xFF, 1, 0, 3, 0, 0x0A, (byte) 0x83, 0x02, 0, 0x0E, 0x74});
        socket.getInputStreamFeeder().flush();
        Float level = null;
        for (int i = 0; i < 50 && level == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            level = PluginManager.get().getDeviceForInternalId(headset._id).fastBundle.batteryLevel;
        }

        assertEquals(0.3f, level, 0.001f);
        Intent high = shadowOf((Application) ctx).getNextStartedService();
        assertEquals("com.motorola.loop.bluetoothservice.action.GAIA_SEND", high.getAction());
        assertEquals(EventId.BATTERY_HIGH_THRESHOLD,
                high.getSerializableExtra("com.motorola.loop.bluetoothservice.extra.EVENT"));
        assertEquals(3820, high.getIntExtra("com.motorola.loop.bluetoothservice.extra.EVENT_LEVEL", -1));
        link.cleanup();
    }

    private static BluetoothSocket socketOf(GaiaLink link) throws Exception {
        Field f = GaiaLink.class.getDeclaredField("mBTSocket");
        f.setAccessible(true);
        return (BluetoothSocket) f.get(link);
    }
}
