/*
 * Drives the watch's daily analytics alarm end to end. It checks that the properties check-in sent
 * to a connected phone carries the watch's own software version, system properties and device
 * info. The app is booted first, the test waits for the core service's singleton, then
 * WAIntentService is started with the DailyAlarm action. The test then waits until the phone peer
 * has received a data item.
 */
package com.motorola.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableNetwork;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.ccc.sso.Flow;
import com.motorola.loop.Start;
import com.motorola.loop.analytics.WAIntentService;
import com.motorola.transport.TransportHandlerTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The watch's daily properties check-in carries the watch's own version, info and properties. */
@RunWith(RobolectricTestRunner.class)
public class CheckinWatchPropertiesTest {

    @Test
    public void dailyAlarmSendsTheWatchsOwnProperties() throws Exception {
        // the program's package and device as Start.phone() sets them, with the watch feature
        Start.phone();
        // watch() gives the application set up as a watch, and the peer connected below plays the
        // phone.
        Application app = TransportHandlerTest.watch();
        // A copy-on-write list, because the peer callback may add to it while waitFor reads it
        // from the test thread.
        List<DataMap> sent = new CopyOnWriteArrayList<>();
        WearableNetwork.connectPeer(app, "phone-1", "Phone", new WearableNetwork.Peer() {
            public void onMessageReceived(Context context, MessageEvent messageEvent) {
            }

            public void onDataChanged(Context context, DataEventBuffer dataEvents) {
                for (DataEvent e : dataEvents) {
                    sent.add(DataMapItem.fromDataItem(e.getDataItem()).getDataMap());
                }
            }
        }, "handheld_device");
        // Boot completion starts the core, and the alarm is only started once BlurServiceMother's
        // static _instance, read by reflection, is set.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        Flow.waitFor("the core", () -> ReflectionHelpers.getStaticField(BlurServiceMother.class, "_instance") != null);

        // The action is sent straight to WAIntentService, standing in for the daily alarm firing.
        app.startService(new Intent(app, WAIntentService.class).setAction("com.motorola.loop.analytics.DailyAlarm"));
        Flow.waitFor("the properties", () -> !sent.isEmpty());

        // DEVICE_PROPERTIES must parse as JSON holding ro.product.model. Both SW_VERSION and
        // DEVICE_INFO's softwareVersion must equal BSUtils.getBlurVersion().
        DataMap props = sent.get(0);
        assertEquals("properties", props.getString("checkinDataType"));
        assertEquals(BSUtils.getBlurVersion(), props.getString("SW_VERSION"));
        assertTrue(new JSONObject(props.getString("DEVICE_PROPERTIES")).has("ro.product.model"));
        assertEquals(BSUtils.getBlurVersion(),
                new JSONObject(props.getString("DEVICE_INFO")).getString("softwareVersion"));
    }
}
