package com.motorola.loop.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.motorola.loop.R;
import com.motorola.transport.TransportHandlerTest;
import com.motorola.watchstub.WatchPeer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceWatchSettingActivityTest {
    private static final String FACE_PATH = "/com.motorola.loop.watchface.inner";
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        TransportHandlerTest.resetTransport();
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        TransportHandlerTest.resetTransport();
    }

    /** The face customised in the editor is saved and sent to the watch. */
    @Test
    public void customisedFaceIsSentToWatch() throws Exception {
        final WatchPeer watch = new WatchPeer("node-1", "AA:BB:CC:DD:EE:FF", "Moto 360 1A2B",
                "SER123", "moto360").connect(mContext);
        Intent intent = new Intent(mContext, DeviceWatchSettingActivity.class)
                .putExtra("product_name", "moto360")
                .putExtra("android.support.wearable.watchface.extra.PEER_ID", "node-1");
        DeviceWatchSettingActivity activity =
                Robolectric.buildActivity(DeviceWatchSettingActivity.class, intent).setup().get();
        TransportHandlerTest.pump(() -> activity.findViewById(R.id.main_customize_button) != null);
        activity.findViewById(R.id.main_customize_button).performClick();
        TransportHandlerTest.pump(() -> activity.findViewById(R.id.dark_theme) != null);
        activity.findViewById(R.id.dark_theme).performClick();
        activity.findViewById(R.id.action_done).performClick();
        // The screen pings the watch when it opens; the face follows.
        TransportHandlerTest.pump(() -> watch.messages.stream()
                .filter(m -> m.getPath().equals(FACE_PATH)).count() >= 2);

        MessageEvent sent = watch.lastMessage(FACE_PATH);
        assertNotNull(sent);
        DataMap map = DataMap.fromByteArray(sent.getData());
        assertEquals(DeviceWatchSettingPreference.loadSelectedWatchFace(mContext),
                map.getString("watchface"));
        assertTrue(map.getString("xml").contains("dark"));
    }
}
