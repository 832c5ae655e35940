/*
 * Checks check-in data exchanged with a paired peer over the test's wearable network. Incoming
 * CHECKIN_V1 data items, fed in as broadcasts, must land in the check-in events table and the
 * properties store. CheckinVersionDetector must publish the stored properties back to a connected
 * peer. Each test starts from a reset WearableNetwork and reads results through the check-in
 * content resolver.
 */
package com.motorola.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.WearableNetwork;
import com.motorola.checkin.api.Checkin;
import com.motorola.checkin.collector.CheckinVersionDetector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Check-in data between phone and watch: what the peer sends is stored; properties go out. */
@RunWith(RobolectricTestRunner.class)
public class CheckinWatchDataTest {

    private Context mApp;
    private ContentResolver mCr;

    @Before
    public void setUp() {
        // WearableNetwork keeps static state, so resetting it keeps peers connected by an earlier
        // test from seeing or sending this test's data.
        WearableNetwork.reset();
        mApp = RuntimeEnvironment.getApplication();
        mCr = mApp.getContentResolver();
    }

    /** The broadcast the transport listener relays a CHECKIN_V1 data item with. */
    private void receive(DataMap map) {
        // The data item path is the action with a leading slash. The test's map is copied into the
        // request so the receiving side sees the keys exactly as put.
        PutDataMapRequest req = PutDataMapRequest.create("/com.motorola.motoproxy.APPS.CHECKIN_V1");
        req.getDataMap().putAll(map);
        // setPackage limits delivery to this app's own receivers, and the item travels in the
        // data_item_changed extra, as the transport listener relays it.
        Intent intent = new Intent("com.motorola.motoproxy.APPS.CHECKIN_V1")
                .setPackage(mApp.getPackageName())
                .putExtra("data_item_changed", req.asPutDataRequest());
        mApp.sendBroadcast(intent);
        // Robolectric holds broadcasts on the paused main looper, so idling delivers this one
        // before receive returns and the caller can query straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eventsAndPropertiesFromThePeerAreStored() {
        // checkinDataType picks the store: an "events" map is expected to become one row with its
        // tag, value and date, and a "properties" map to set each named property.
        DataMap event = new DataMap();
        event.putString("checkinDataType", "events");
        event.putString("tag", "MOT_WATCH");
        event.putString("value", "[ID=FACE;ver=1.0;face=classic;]");
        event.putLong("date", 1234L);
        receive(event);
        DataMap props = new DataMap();
        props.putString("checkinDataType", "properties");
        props.putString("SW_VERSION", "W1.0");
        props.putString("DEVICE_INFO", "{\"softwareVersion\":\"W1.0\"}");
        receive(props);

        // Querying by tag ignores rows from other tags, and moveToFirst fails the test when no
        // MOT_WATCH row was written.
        Cursor c = mCr.query(Checkin.Events.CONTENT_URI, null, "tag=?", new String[] { "MOT_WATCH" }, null);
        assertTrue(c.moveToFirst());
        assertEquals("[ID=FACE;ver=1.0;face=classic;]", c.getString(c.getColumnIndex("value")));
        assertEquals(1234L, c.getLong(c.getColumnIndex("date")));
        c.close();
        // Properties are read back by tag through the Checkin API; SW_VERSION must come back as
        // the W1.0 that was sent.
        assertEquals("W1.0", Checkin.getProperty(mCr, Checkin.Properties.Tag.SW_VERSION));
        assertEquals("{\"softwareVersion\":\"W1.0\"}",
                Checkin.getProperty(mCr, Checkin.Properties.Tag.DEVICE_INFO));
    }

    @Test
    public void versionDetectorSendsTheCheckinPropertiesToThePeer() throws Exception {
        // The peer callback fills this list, and each add holds the list's lock.
        final List<DataMap> received = new ArrayList<DataMap>();
        // A fake phone peer with the handheld_device capability that unpacks each data item it
        // gets into its DataMap.
        WearableNetwork.connectPeer(mApp, "peer-1", "Phone", new WearableNetwork.Peer() {
            public void onMessageReceived(Context context, MessageEvent messageEvent) {
            }

            public void onDataChanged(Context context, DataEventBuffer dataEvents) {
                for (DataEvent e : dataEvents) {
                    synchronized (received) {
                        received.add(DataMapItem.fromDataItem(e.getDataItem()).getDataMap());
                    }
                }
            }
        }, "handheld_device");
        // Both properties are stored before handle runs, so the detector has them to send.
        Checkin.setProperty(mCr, Checkin.Properties.Tag.DEVICE_INFO, "{\"softwareVersion\":\"W2.0\"}");
        Checkin.setProperty(mCr, Checkin.Properties.Tag.DEVICE_PROPERTIES, "model=watch");

        // handle(true) must report success; the send itself can complete later, hence the wait
        // below.
        assertTrue(new CheckinVersionDetector(mApp).handle(true));
        // Polls up to 200 times with 25 ms sleeps, about 5 seconds, idling the main looper each
        // round so posted work runs. If nothing arrives, get(0) throws and the test fails.
        for (int i = 0; i < 200 && received.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        DataMap map = received.get(0);
        assertEquals("properties", map.getString("checkinDataType"));
        // From must be Daily, and SW_VERSION is expected to be W2.0, the softwareVersion stored
        // inside DEVICE_INFO. The sent DEVICE_INFO must also gain a hostserialnumber field.
        assertEquals("Daily", map.getString("From"));
        assertEquals("W2.0", map.getString("SW_VERSION"));
        assertEquals("model=watch", map.getString("DEVICE_PROPERTIES"));
        assertTrue(map.getString("DEVICE_INFO").contains("hostserialnumber"));
    }
}
