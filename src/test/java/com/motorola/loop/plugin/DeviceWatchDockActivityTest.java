/*
 * Tests the phone's dock colour screen over a WatchLink rule that supplies the context and the
 * watch node. With a peer connected, choosing the third colour and Done should send DOCK_COLOR
 * ringColors[2] on the dock path, save it, and finish the activity. With no peer connected, Done
 * should show the not-connected dialog, leave the saved colour at ringColors[0], and keep the
 * activity open. A message from the watch carrying ringColors[4] should become the phone's saved
 * colour.
 */
package com.motorola.loop.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableNetwork;
import com.motorola.loop.R;
import com.motorola.loop.utils.DockModeUtils;
import com.motorola.loop.utils.DockUtils;
import com.motorola.transport.TransportHandlerTest;
import com.motorola.transport.WatchLink;
import com.motorola.watchstub.WatchPeer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceWatchDockActivityTest {
    /**
     * One path for both colour messages sent to the watch and those received from it.
     */
    private static final String DOCK_PATH = "/com.motorola.loop.ACTION_DOCK_COLOR_UPDATE";
    /**
     * JUnit requires a rule field to be public; a new link is made for each test.
     */
    @Rule
    public final WatchLink link = new WatchLink();

    private DeviceWatchDockActivity open() {
        // The peer id extra names the node the activity talks to; the intent is built on the
        // rule's context.
        Intent intent = new Intent(link.context, DeviceWatchDockActivity.class)
                .putExtra("android.support.wearable.watchface.extra.PEER_ID", WatchLink.NODE);
        return Robolectric.buildActivity(DeviceWatchDockActivity.class, intent).setup().get();
    }

    /** The chosen ring colour goes to the watch and is kept. */
    @Test
    public void chosenColourIsSentAndSaved() throws Exception {
        final WatchPeer watch = link.connect();
        DeviceWatchDockActivity activity = open();
        // The color3 button corresponds to ringColors[2], as the assertions below check.
        activity.findViewById(R.id.color3).performClick();
        activity.findViewById(R.id.action_done).performClick();
        // Sending is asynchronous, so the test waits for the peer to record a message on the dock
        // path.
        TransportHandlerTest.pump(() -> watch.lastMessage(DOCK_PATH) != null);

        MessageEvent sent = watch.lastMessage(DOCK_PATH);
        // The payload is a serialized DataMap whose DOCK_COLOR int is read back.
        assertEquals(DockModeUtils.ringColors[2],
                DataMap.fromByteArray(sent.getData()).getInt("DOCK_COLOR"));
        assertEquals(DockModeUtils.ringColors[2], DockUtils.getColorPreference(link.context));
        assertTrue(activity.isFinishing());
    }

    /** Without a watch the dialog says so, and nothing is saved. */
    @Test
    public void notConnectedShowsDialog() throws Exception {
        DeviceWatchDockActivity activity = open();
        activity.findViewById(R.id.color3).performClick();
        activity.findViewById(R.id.action_done).performClick();
        // This test never calls connect, so it waits for a fragment under this tag instead of a
        // message.
        TransportHandlerTest.pump(() -> activity.getFragmentManager()
                .findFragmentByTag("DeviceWatchDockActivity") != null);

        assertTrue(activity.getFragmentManager().findFragmentByTag("DeviceWatchDockActivity")
                instanceof WatchNotConnectedDialog);
        assertEquals(DockModeUtils.ringColors[0], DockUtils.getColorPreference(link.context));
        assertFalse(activity.isFinishing());
    }

    /** The colour the watch reports is kept on the phone. */
    @Test
    public void colourFromWatchIsSaved() throws Exception {
        link.connect();
        DataMap map = new DataMap();
        map.putInt("DOCK_COLOR", DockModeUtils.ringColors[4]);
        // Delivers the message as if it came from the watch node; the wait below then lets the
        // phone side store the colour.
        WearableNetwork.receiveMessage(link.context, WatchLink.NODE, DOCK_PATH, map.toByteArray());
        TransportHandlerTest.pump(
                () -> DockUtils.getColorPreference(link.context) == DockModeUtils.ringColors[4]);
        assertEquals(DockModeUtils.ringColors[4], DockUtils.getColorPreference(link.context));
    }
}
