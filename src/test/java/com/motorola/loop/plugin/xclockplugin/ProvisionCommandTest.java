package com.motorola.loop.plugin.xclockplugin;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.xclockplugin.products.XClockProduct;
import com.motorola.loop.util.LoopPreference;
import com.motorola.transport.TransportHandlerTest;
import com.motorola.watchstub.WatchPeer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProvisionCommandTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:FF";

    @After
    public void tearDown() throws Exception {
        TransportHandlerTest.resetTransport();
    }

    /**
     * After sign-in, a watch that reports its serial is provisioned: the request carries the
     * serial, and the device id in the cloud's answer is kept in its row.
     */
    @Test
    public void signedInWatchGetsDeviceId() throws Exception {
        final Context ctx = ClockStatusReceiverTest.phoneWithBluetooth();
        LoopPreference.get().setupCfg(ctx, "SignInCfg", true);
        final List<String> serials = new ArrayList<>();
        // The cloud side: answers each provisioning request as the web-service proxy does.
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                serials.add(intent.getStringExtra("serial"));
                Intent answer = new Intent("com.motorola.ccc.AccProvisionResponse");
                try {
                    String payload = new JSONObject().put("deviceId", "dev-42")
                            .put("error", "OK").toString();
                    answer.putExtra("wsResponse", new JSONObject().put("response",
                            new JSONObject().put("payload", payload)).toString());
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(answer);
            }
        }, new IntentFilter("com.motorola.ccc.AccProvisionRequest"));

        ClockStatusReceiverTest.bondWatch(ctx);
        new WatchPeer("node-1", ADDRESS, "Moto 360 1A2B", "SER123", "moto360").connect(ctx);
        TransportHandlerTest.pump(() -> {
            Device<XClockProduct.XClockDeviceBundle> d = XClockProduct.getXClockDevice(ctx, ADDRESS);
            return d != null && d.productBundle.deviceId != null;
        });

        assertEquals("SER123", serials.get(0));
        assertEquals("dev-42",
                XClockProduct.getXClockDevice(ctx, ADDRESS).productBundle.deviceId);
    }
}
