package com.motorola.loop.plugin.xclockplugin;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.motorola.ccc.cce.CCEUtils;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.xclockplugin.products.XClockProduct;
import com.motorola.loop.util.LoopPreference;
import com.motorola.transport.TransportHandlerTest;
import com.motorola.transport.WatchLink;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProvisionCommandTest {
    @Rule
    public final WatchLink link = new WatchLink();

    /**
     * After sign-in, a watch that reports its serial is provisioned: the program asks the cloud's
     * device registry for the serial, and the device id in the answer is kept in its row.
     */
    @Test
    public void signedInWatchGetsDeviceId() throws Exception {
        final Context ctx = ClockStatusReceiverTest.withBluetooth(link.context);
        LoopPreference.get().setupCfg(ctx, "SignInCfg", true);
        final List<JSONObject> requests = new ArrayList<>();
        // The web-service proxy and the cloud: each request gets a device id, answered as
        // AppWSProxy answers (until the cloud stand-in serves v1/gdi/user/devices).
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    JSONObject request = new JSONObject(intent.getStringExtra("wsRequest"))
                            .getJSONObject("request");
                    requests.add(request);
                    String payload = new JSONObject().put("deviceId", "dev-42")
                            .put("error", "OK").toString();
                    context.sendBroadcast(new Intent(intent.getStringExtra("respondTo"))
                            .setPackage(context.getPackageName())
                            .putExtra("wsResponse", CCEUtils.generateRespJsonString(
                                    request.getString("wsReqId"), 200, null, null, payload)));
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
        }, new IntentFilter("com.motorola.blur.service.blur.Actions.CCE_EXTERNAL_WS_REQUEST_ACTION"));

        ClockStatusReceiverTest.bondWatch(ctx);
        link.connect();
        TransportHandlerTest.pump(() -> {
            Device<XClockProduct.XClockDeviceBundle> d =
                    XClockProduct.getXClockDevice(ctx, WatchLink.ADDRESS);
            return d != null && d.productBundle.deviceId != null;
        });

        JSONObject request = requests.get(0);
        assertEquals("v1/gdi/user/devices", request.getString("baseUrl"));
        assertEquals("SER123", new JSONObject(request.getJSONObject("payload").getString("data"))
                .getString("serialNumber"));
        assertEquals("dev-42",
                XClockProduct.getXClockDevice(ctx, WatchLink.ADDRESS).productBundle.deviceId);
    }
}
