/*
 * Drives a GAIA headset link over Robolectric's shadowed Bluetooth socket. The test reads what the
 * phone writes from the socket's output sink and plays the headset by writing replies into its
 * input feeder. Both tests wait for the phone's battery query, answer it, and then check what
 * follows. The first checks the stored battery level and the GAIA_SEND service start that comes
 * next. The second hands those starts to a real BluetoothService and checks the threshold packets
 * that reach the headset. The next and read helpers split the phone's byte stream into packets
 * under one shared deadline.
 */
package com.motorola.loop.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.calterex.gaia.android.library.GaiaLink;
import com.motorola.loop.BluetoothService;
import com.motorola.loop.bluetooth.gaia.EventId;
import com.motorola.loop.bluetooth.gaia.KnownCommand;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.enablers.GaiaEnabled;
import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.loop.ui.gallery.Devices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GaiaHeadsetTest {

    @Test
    public void headsetBatteryAnswerIsStoredInItsBucketAndThresholdsAreRearmed() throws Exception {
        Context ctx = Devices.signedIn();
        // The headset is stored under product id swift_lite before the link is built, so the
        // plugin manager can return it by its internal id further down.
        Device<?> headset = Devices.stored("swift_lite", "00:11:22:33:44:BB", "Moto Surround",
                BluetoothDevice.DEVICE_TYPE_CLASSIC);
        GaiaEnabled product = (GaiaEnabled) PluginManager.get().getProductForProductId("swift_lite");
        GaiaLink link = new GaiaLink(ctx, new GaiaDeviceUtil(ctx),
                BluetoothDeviceDelegate.fromAddress("00:11:22:33:44:BB"), product);

        // Waits up to 5 s for the connect to report true before the socket is read out of the
        // link.
        assertTrue(link.startCallback().get(5, TimeUnit.SECONDS));
        // The shadow gives the test both ends of the socket: a sink for the phone's writes and a
        // feeder for the headset's replies.
        ShadowBluetoothSocket socket = Shadow.extract(socketOf(link));

        // the phone's first connect command: GetCurrentBatteryLevel (CSR 0x000A, 0x0302)
        byte[] sent = new byte[8];
        InputStream fromPhone = socket.getOutputStreamSink();
        // read may return fewer bytes than asked, so each count is added until all 8 bytes of the
        // packet are in.
        for (int n = 0; n < 8; n += fromPhone.read(sent, n, 8 - n)) { }
        assertArrayEquals(new byte[] {(byte) 0xFF, 1, 0, 0, 0, 0x0A, 0x03, 0x02}, sent);

        // the headset's acknowledgement: success, 3700 mV
        shadowOf((Application) ctx).clearStartedServices();
        // Byte 3 gives a 3-byte payload, and the command word 0x8302 is 0x0302 with its top bit
        // set. The payload is 0 followed by 0x0E, 0x74, and 0x0E74 is the 3700 of the comment
        // above.
        socket.getInputStreamFeeder().write(
                new byte[] {(byte) 0xFF, 1, 0, 3, 0, 0x0A, (byte) 0x83, 0x02, 0, 0x0E, 0x74});
        socket.getInputStreamFeeder().flush();
        Float level = null;
        // Polls up to 50 times at 100 ms, about 5 s, idling the main looper each round so work
        // posted there runs, until the device's fast bundle holds a battery level.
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

    /** Instrumented, the service reads Robolectric's clock: the two sends fall in one millisecond. */
    @Test
    @Config(instrumentedPackages = "com.motorola.loop.BluetoothService")
    public void bothBatteryThresholdsReachTheHeadset() throws Exception {
        Context ctx = Devices.signedIn();
        Devices.stored("swift_lite", "00:11:22:33:44:BB", "Moto Surround", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // the phone's own radio
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:33:44:01");
        // Only created here. The connect request below is delivered by hand with start id 1, since
        // Robolectric records service starts without running them.
        ServiceController<BluetoothService> service = Robolectric.buildService(BluetoothService.class).create();
        service.withIntent(new Intent("com.motorola.loop.bluetoothservice.action.CONNECT_DEVICE")
                .putExtra("com.motorola.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress("00:11:22:33:44:BB"))
                .putExtra("com.motorola.loop.bluetoothservice.extra.CONNECT_ENABLER", GaiaEnabled.class)).startCommand(0, 1);
        // Robolectric hands every RFCOMM socket out as one: this is the service's link
        ShadowBluetoothSocket socket = Shadow.extract(Devices.accessory("00:11:22:33:44:BB", "Moto Surround",
                BluetoothDevice.DEVICE_TYPE_CLASSIC).createRfcommSocketToServiceRecord(UUID.randomUUID()));
        InputStream fromPhone = socket.getOutputStreamSink();
        // Skips any packets that come before the battery query. The reply below answers it as in
        // the first test.
        next(fromPhone, 0x0302); // GetCurrentBatteryLevel
        shadowOf((Application) ctx).clearStartedServices();
        socket.getInputStreamFeeder().write(
                new byte[] {(byte) 0xFF, 1, 0, 3, 0, 0x0A, (byte) 0x83, 0x02, 0, 0x0E, 0x74});
        List<Intent> sends = new ArrayList<>();
        // Collects the services started in response until two have arrived or about 5 s have
        // passed. The inner loop drains every start queued since the last round.
        for (int i = 0; i < 50 && sends.size() < 2; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            for (Intent sent; (sent = shadowOf((Application) ctx).getNextStartedService()) != null; ) {
                sends.add(sent);
            }
        }
        // Each recorded start is handed to the same service instance, with start ids 2 and 3
        // following the connect's 1.
        for (int i = 0; i < sends.size(); i++) {
            service.withIntent(sends.get(i)).startCommand(0, 2 + i);
        }

        // the headset acknowledges each cancel; the phone then registers the threshold
        for (byte[] threshold : new byte[][] {{4, 0x0E, (byte) 0xEC}, {3, 0x0E, 0x56}}) {
            // The phone's 0x4002 packet carries the threshold's first byte at offset 8, after the
            // 8-byte header. The reply is that command with its top bit set and a one-byte payload
            // of 0.
            assertEquals(threshold[0], next(fromPhone, 0x4002)[8]);
            socket.getInputStreamFeeder().write(new byte[] {(byte) 0xFF, 1, 0, 1, 0, 0x0A, (byte) 0xC0, 0x02, 0});
            // The following 0x4001 packet must carry the whole triple in bytes 8 to 10, so the two
            // thresholds are checked in the order given.
            assertArrayEquals(threshold, Arrays.copyOfRange(next(fromPhone, 0x4001), 8, 11));
        }
        service.destroy();
    }

    /** The phone's next GAIA packet of the command, past any others; fails after 10 s. */
    private static byte[] next(InputStream in, int command) throws Exception {
        // One deadline for the whole search, shared by every read, so skipped packets count
        // against the 10 s.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (true) {
            byte[] packet = read(in, 8, end);
            // Byte 3 is taken as the payload length, so the array grows to 8 plus that length.
            // With a length of 3 it becomes 11 bytes, and the payload is read into offsets 8 to
            // 10.
            packet = Arrays.copyOf(packet, 8 + packet[3]);
            System.arraycopy(read(in, packet.length - 8, end), 0, packet, 8, packet.length - 8);
            // Bytes 6 and 7 form the command word, high byte first: 0x40, 0x02 gives 0x4002. Any
            // other packet is dropped and the loop reads the next one.
            if (((packet[6] & 0xFF) << 8 | (packet[7] & 0xFF)) == command) {
                return packet;
            }
        }
    }

    private static byte[] read(InputStream in, int n, long end) throws Exception {
        byte[] bytes = new byte[n];
        // Reads at most what is available, so the loop does the waiting rather than the stream.
        // With nothing available it reads 0 bytes and sleeps 10 ms. For example, n = 8 with 3
        // bytes ready takes 3 now and the other 5 on later rounds.
        for (int got = 0; got < n; got += in.read(bytes, got, Math.min(n - got, in.available()))) {
            // Checked before every read, so a phone that stops sending fails the test once the
            // deadline passes.
            assertTrue("the phone sent no more", System.nanoTime() < end);
            Thread.sleep(10);
        }
        return bytes;
    }

    private static BluetoothSocket socketOf(GaiaLink link) throws Exception {
        // The link's private mBTSocket field is read by reflection; setAccessible lets the test
        // read it whatever its access.
        Field f = GaiaLink.class.getDeclaredField("mBTSocket");
        f.setAccessible(true);
        return (BluetoothSocket) f.get(link);
    }
}
