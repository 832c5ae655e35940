/*
 * Tests the transport between phone and watch through MotoProxyClient and WearableNetwork, with a
 * new TransportHandler for each test. A battery request reaches a connected WatchPeer and its
 * answer is broadcast back. The watch's face-start message launches LauncherActivity. In the watch
 * role, a phone's first message sends the local Connected broadcast. With no peer, nothing is
 * relayed. Each test waits with pump before checking.
 */
package com.motorola.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.WearableNetwork;
import com.motorola.loop.MotoProxyClient;
import com.motorola.loop.ui.signin.LauncherActivity;
import com.motorola.watchstub.WatchPeer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TransportHandlerTest {
    /**
     * WatchLink clears the TransportHandler instance and the network before and after each test,
     * and gives the application as context.
     */
    @Rule
    public final WatchLink link = new WatchLink();

    /** Runs the main looper until the condition holds; sends run on AsyncTask's threads. */
    public static void pump(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of about 10 ms each, so roughly three seconds before giving up.
        pump(done, 300);
    }

    public static void pump(BooleanSupplier done, int rounds) throws InterruptedException {
        // Stops as soon as the condition holds; pump returns normally when it never does, so
        // callers assert afterwards.
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Gives background threads time to post their results to the main looper.
            Thread.sleep(10);
        }
        // One more pass runs what was posted after the last check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new TransportHandler for each test's application. */
    public static void resetTransport() throws Exception {
        java.lang.reflect.Field f = TransportHandler.class.getDeclaredField("sTransportHandler");
        f.setAccessible(true);
        // Clears the static instance held by TransportHandler so no earlier test's handler
        // remains.
        f.set(null, null);
        WearableNetwork.reset();
    }

    /** The application in the watch role, with a new TransportHandler. */
    public static Application watch() throws Exception {
        resetTransport();
        Application app = RuntimeEnvironment.getApplication();
        // The watch hardware feature gives the application the watch role the javadoc names.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.type.watch", true);
        return app;
    }

    /** A request goes to the watch, and the watch's answer comes back as an in-app broadcast. */
    @Test
    public void requestReachesWatchAndAnswerIsRelayed() throws Exception {
        // The peer is connected before the request is sent; noWatchNoSend covers the case without
        // it.
        final WatchPeer watch = link.connect();
        final List<Intent> relayed = new ArrayList<>();
        link.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                relayed.add(intent);
            }
        }, new IntentFilter("com.motorola.loop.battery"));

        MotoProxyClient.sendBatteryRequest(link.context);
        pump(() -> !relayed.isEmpty());

        assertNotNull(watch.lastMessage("/com.motorola.loop.battery"));
        assertEquals(1, relayed.size());
        // The relayed intent names the sending node, WatchLink.NODE.
        assertEquals("node-1", relayed.get(0).getStringExtra("source_node_id"));
        PutDataRequest item = relayed.get(0).getParcelableExtra("data_item_changed");
        DataMap map = DataMap.fromByteArray(item.getData());
        assertEquals(80, map.getInt("level"));
        // Level and address are what the peer answered with; the address matches
        // WatchLink.ADDRESS.
        assertEquals("AA:BB:CC:DD:EE:FF", map.getString("bt_address"));
    }

    /** The watch's "open on phone" opens the face editor's way in on the phone. */
    @Test
    public void openOnPhoneStartsEditor() throws Exception {
        link.connect();
        WearableNetwork.receiveMessage(link.context, WatchLink.NODE,
                "/com.motorola.loop.watchface.start", new byte[0]);
        // Peeks so the activity stays queued for getNextStartedActivity below.
        pump(() -> shadowOf((Application) link.context).peekNextStartedActivity() != null);
        Intent started = shadowOf((Application) link.context).getNextStartedActivity();
        assertEquals("com.motorola.loop.CONFIG_CUSTOM", started.getAction());
        assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
    }

    /** On the watch, the phone's first request tells the watch's parts that the phone is there. */
    @Test
    public void watchHearsPhoneConnected() throws Exception {
        Application app = watch();
        final List<Intent> connected = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                connected.add(intent);
            }
        }, new IntentFilter("com.motorola.loop.Connected"));
        WearableNetwork.connectPeer(app, "phone-1", "Phone", "handheld_device");
        WearableNetwork.receiveMessage(app, "phone-1", "/com.motorola.loop.battery", new byte[0]);
        pump(() -> !connected.isEmpty());
        // Needed because pump returns even when the broadcast never arrived.
        assertFalse(connected.isEmpty());
    }

    /** With no watch connected nothing is sent, and nothing comes back. */
    @Test
    public void noWatchNoSend() throws Exception {
        final List<Intent> relayed = new ArrayList<>();
        link.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                relayed.add(intent);
            }
        }, new IntentFilter("com.motorola.loop.battery"));
        MotoProxyClient.sendBatteryRequest(link.context);
        // The condition never holds, so all 30 rounds run, about 300 ms, giving any reply time to
        // arrive.
        pump(() -> false, 30);
        assertEquals(0, relayed.size());
    }
}
