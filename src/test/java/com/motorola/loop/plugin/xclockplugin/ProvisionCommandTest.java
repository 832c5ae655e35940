/*
 * Checks provisioning after sign-in. A Moto ID is created and verified through the sign-in flow
 * stub, SignInCfg is turned on, and a watch is bonded and connected. The test then waits until the
 * watch's XClock row holds the device id that the cloud stub's registry gives serial SER123.
 */
package com.motorola.loop.plugin.xclockplugin;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.motorola.ccc.sso.Flow;
import com.motorola.cloudstub.ProvisioningApi;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.xclockplugin.products.XClockProduct;
import com.motorola.loop.util.LoopPreference;
import com.motorola.transport.WatchLink;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProvisionCommandTest {
    @Rule
    public final WatchLink link = new WatchLink();

    /**
     * The flow stub keeps state between tests, so it is reset after each test as well as at its
     * start.
     */
    @After
    public void reset() throws Exception {
        Flow.reset();
    }

    /**
     * After sign-in, a watch that reports its serial is provisioned: the program registers the
     * serial with the cloud's device registry, and the device id in the answer is kept in its row.
     */
    @Test
    public void signedInWatchGetsDeviceId() throws Exception {
        Flow.reset();
        Application app = Flow.start();
        Flow.verify(app, Flow.signUpHere(app, "ida@example.com"));
        final Context ctx = ClockStatusReceiverTest.withBluetooth(link.context);
        // SignInCfg is set to true before the watch is bonded and connected.
        LoopPreference.get().setupCfg(ctx, "SignInCfg", true);

        ClockStatusReceiverTest.bondWatch(ctx);
        link.connect();
        Flow.waitFor("the watch's device id", () -> {
            Device<XClockProduct.XClockDeviceBundle> d =
                    XClockProduct.getXClockDevice(ctx, WatchLink.ADDRESS);
            return d != null && d.productBundle.deviceId != null;
        });

        // The expected id is read back from the stub registry using the serial that the watch peer
        // reports.
        assertEquals(ProvisioningApi.deviceBySerial("SER123").deviceId,
                XClockProduct.getXClockDevice(ctx, WatchLink.ADDRESS).productBundle.deviceId);
    }
}
