package com.motorola.loop.plugin;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.WearableNetwork;
import com.motorola.transport.TransportHandlerTest;
import com.motorola.watchstub.WatchPeer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WatchFaceInnerReceiverTest {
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

    /** The face the watch switches to by itself is kept on the phone. */
    @Test
    public void faceChangedOnWatchIsSaved() throws Exception {
        new WatchPeer("node-1", "AA:BB:CC:DD:EE:FF", "Moto 360 1A2B", "SER123", "moto360")
                .connect(mContext);
        DataMap map = new DataMap();
        map.putString("watchface", "sport");
        WearableNetwork.receiveMessage(mContext, "node-1", "/com.motorola.loop.watchface.inner",
                map.toByteArray());
        TransportHandlerTest.pump(() -> PreferenceManager.getDefaultSharedPreferences(mContext)
                .contains("Last_WatchFace_From_Watch_"));
        assertEquals("sport", PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString("Last_WatchFace_From_Watch_", null));
    }
}
