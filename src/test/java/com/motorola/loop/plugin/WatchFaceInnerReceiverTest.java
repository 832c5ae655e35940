/*
 * Checks that a watch-face name sent by the watch on the inner watch-face path, as a serialized
 * DataMap, is saved on the phone under the last-watch-face key of the default shared preferences.
 */
package com.motorola.loop.plugin;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.WearableNetwork;
import com.motorola.transport.TransportHandlerTest;
import com.motorola.transport.WatchLink;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchFaceInnerReceiverTest {
    @Rule
    public final WatchLink link = new WatchLink();

    /** The face the watch switches to by itself is kept on the phone. */
    @Test
    public void faceChangedOnWatchIsSaved() throws Exception {
        link.connect();
        DataMap map = new DataMap();
        map.putString("watchface", "sport");
        // The message comes from the link's fixed node and carries the DataMap as bytes, the form
        // the receiver decodes.
        WearableNetwork.receiveMessage(link.context, WatchLink.NODE, "/com.motorola.loop.watchface.inner",
                map.toByteArray());
        // Handling is not synchronous with the send, so the test pumps until the key exists and
        // only then reads the stored value.
        TransportHandlerTest.pump(() -> PreferenceManager.getDefaultSharedPreferences(link.context)
                .contains("Last_WatchFace_From_Watch_"));
        assertEquals("sport", PreferenceManager.getDefaultSharedPreferences(link.context)
                .getString("Last_WatchFace_From_Watch_", null));
    }
}
