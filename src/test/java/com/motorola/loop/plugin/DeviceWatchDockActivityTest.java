package com.motorola.loop.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableNetwork;
import com.motorola.loop.R;
import com.motorola.loop.utils.DockModeUtils;
import com.motorola.loop.utils.DockUtils;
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
public class DeviceWatchDockActivityTest {
    private static final String DOCK_PATH = "/com.motorola.loop.ACTION_DOCK_COLOR_UPDATE";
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

    private DeviceWatchDockActivity open() {
        Intent intent = new Intent(mContext, DeviceWatchDockActivity.class)
                .putExtra("android.support.wearable.watchface.extra.PEER_ID", "node-1");
        return Robolectric.buildActivity(DeviceWatchDockActivity.class, intent).setup().get();
    }

    /** The chosen ring colour goes to the watch and is kept. */
    @Test
    public void chosenColourIsSentAndSaved() throws Exception {
        final WatchPeer watch = new WatchPeer("node-1", "AA:BB:CC:DD:EE:FF", "Watch 1A2B",
                "SER123", "moto360").connect(mContext);
        DeviceWatchDockActivity activity = open();
        activity.findViewById(R.id.color3).performClick();
        activity.findViewById(R.id.action_done).performClick();
        TransportHandlerTest.pump(() -> watch.lastMessage(DOCK_PATH) != null);

        MessageEvent sent = watch.lastMessage(DOCK_PATH);
        assertEquals(DockModeUtils.ringColors[2],
                DataMap.fromByteArray(sent.getData()).getInt("DOCK_COLOR"));
        assertEquals(DockModeUtils.ringColors[2], DockUtils.getColorPreference(mContext));
        assertTrue(activity.isFinishing());
    }

    /** Without a watch the dialog says so, and nothing is saved. */
    @Test
    public void notConnectedShowsDialog() throws Exception {
        DeviceWatchDockActivity activity = open();
        activity.findViewById(R.id.color3).performClick();
        activity.findViewById(R.id.action_done).performClick();
        TransportHandlerTest.pump(() -> activity.getFragmentManager()
                .findFragmentByTag("DeviceWatchDockActivity") != null);

        assertTrue(activity.getFragmentManager().findFragmentByTag("DeviceWatchDockActivity")
                instanceof WatchNotConnectedDialog);
        assertEquals(DockModeUtils.ringColors[0], DockUtils.getColorPreference(mContext));
        assertFalse(activity.isFinishing());
    }

    /** The colour the watch reports is kept on the phone. */
    @Test
    public void colourFromWatchIsSaved() throws Exception {
        new WatchPeer("node-1", "AA:BB:CC:DD:EE:FF", "Watch 1A2B", "SER123", "moto360")
                .connect(mContext);
        DataMap map = new DataMap();
        map.putInt("DOCK_COLOR", DockModeUtils.ringColors[4]);
        WearableNetwork.receiveMessage(mContext, "node-1", DOCK_PATH, map.toByteArray());
        TransportHandlerTest.pump(
                () -> DockUtils.getColorPreference(mContext) == DockModeUtils.ringColors[4]);
        assertEquals(DockModeUtils.ringColors[4], DockUtils.getColorPreference(mContext));
    }
}
