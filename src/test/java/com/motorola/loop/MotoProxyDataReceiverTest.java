/*
 * Tests the watch's replies to phone requests and its handling of a dock colour picked on the
 * phone, each delivered as the broadcast the transport would send. setUp installs a sticky battery
 * state of 64 out of 100 and connects a fake phone peer that records each message it receives.
 * phoneGot looks a recorded message up by path, and TransportHandlerTest.pump waits until the
 * expected ones have come. tearDown resets the transport so the next test starts without this
 * peer.
 */
package com.motorola.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextClock;

import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.WearableNetwork;
import com.motorola.loop.utils.DockModeUtils;
import com.motorola.targetnotif.R;
import com.motorola.transport.TransportHandlerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The watch answers the phone's battery and device-info requests and takes the dock colour the
 * phone picked, as the transport hands them to MotoProxyDataReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class MotoProxyDataReceiverTest {
    private Application mApp;
    /**
     * The peer callback writes this list and phoneGot reads it, both holding the list's lock.
     */
    private final List<MessageEvent> mPhoneGot = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mApp = TransportHandlerTest.watch();
        // Sticky, so when the watch reads the battery state it gets level 64 of scale 100, the
        // values the reply must carry.
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 64)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        WearableNetwork.connectPeer(mApp, "phone-1", "Phone", new WearableNetwork.Peer() {
            @Override
            public void onMessageReceived(Context context, MessageEvent messageEvent) {
                synchronized (mPhoneGot) {
                    mPhoneGot.add(messageEvent);
                }
            }

            @Override
            public void onDataChanged(Context context, DataEventBuffer dataEvents) {
            }
        }, "handheld_device");
    }

    @After
    public void tearDown() throws Exception {
        TransportHandlerTest.resetTransport();
    }

    /**
     * Returns the first message on exactly this path, or null when none has arrived yet.
     */
    private MessageEvent phoneGot(String path) {
        synchronized (mPhoneGot) {
            for (MessageEvent e : mPhoneGot) {
                if (e.getPath().equals(path)) {
                    return e;
                }
            }
        }
        return null;
    }

    @Test
    public void answersBatteryAndDeviceInfoRequests() throws Exception {
        // Both requests are sent before waiting; each reply is expected on the request's action
        // with a leading slash as its path.
        mApp.sendBroadcast(new Intent("com.motorola.loop.battery").setPackage(mApp.getPackageName()));
        mApp.sendBroadcast(new Intent("com.motorola.loop.serial").setPackage(mApp.getPackageName()));
        TransportHandlerTest.pump(() -> phoneGot("/com.motorola.loop.battery") != null
                && phoneGot("/com.motorola.loop.serial") != null);

        // Reply payloads are serialized DataMaps, and level and scale must come back as the sticky
        // broadcast gave them.
        DataMap battery = DataMap.fromByteArray(phoneGot("/com.motorola.loop.battery").getData());
        assertEquals(64, battery.getInt("level"));
        assertEquals(100, battery.getInt("scale"));
        DataMap info = DataMap.fromByteArray(phoneGot("/com.motorola.loop.serial").getData());
        // Only the presence of a serial is checked, while the product name must equal
        // LoopApplication.PRODUCT_NAME.
        assertNotNull(info.getString("serial"));
        assertEquals(LoopApplication.PRODUCT_NAME, info.getString("product_name"));
    }

    @Test
    public void takesTheDockColourFromThePhone() throws Exception {
        // the dock screen shows while the phone's colour comes
        ChargeActivity dock = Robolectric.buildActivity(ChargeActivity.class).setup().get();
        // The colour sent is ringColors[3], and the watch is expected to store its index 3, not
        // the colour value.
        PutDataMapRequest request =
                PutDataMapRequest.create("/com.motorola.loop.ACTION_DOCK_COLOR_UPDATE");
        request.getDataMap().putInt("DOCK_COLOR", DockModeUtils.ringColors[3]);
        PutDataRequest item = request.asPutDataRequest();
        // The item rides in data_item_changed, as the transport listener relays a changed data
        // item.
        mApp.sendBroadcast(new Intent("com.motorola.loop.ACTION_DOCK_COLOR_UPDATE")
                .setPackage(mApp.getPackageName()).putExtra("data_item_changed", item));
        // Waits until the stored index turns 3, then idles the main looper so the open
        // ChargeActivity can apply it.
        TransportHandlerTest.pump(() -> DockModeUtils.getDockRingColorIndex(mApp) == 3, 30);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, DockModeUtils.getDockRingColorIndex(mApp));
        // The clock text must take the ring colour itself, so the already open dock screen picks
        // up the change without being recreated.
        assertEquals(DockModeUtils.ringColors[3],
                ((TextClock) dock.findViewById(R.id.textClock)).getCurrentTextColor());
    }
}
