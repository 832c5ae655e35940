/*
 * Checks the add-device flow for the watch. The product list in AddDeviceActivity must offer the
 * moto360 product, and picking it shows a pairing description that names Android Wear. Its
 * go-to-Wear button then starts the store page of the Wear app and finishes the activity.
 */
package com.motorola.loop.plugin.xclockplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.loop.R;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.ui.adddevice.AddDeviceActivity;
import com.motorola.transport.WatchLink;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class XClockAddDeviceFragmentTest {
    @Rule
    public final WatchLink link = new WatchLink();

    /** Adding a watch sends the user to the Wear app, or to its store page when it is missing. */
    @Test
    public void addWatchOpensWearAppStorePage() {
        AddDeviceActivity activity = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // -1 marks no match; the loop keeps the last row whose item is a Product with id moto360
        // and skips items of other types.
        int watchRow = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Product && "moto360".equals(((Product) item).getId())) {
                watchRow = i;
            }
        }
        assertTrue("the watch is offered", watchRow >= 0);
        // The row index doubles as the item id, and the main looper is idled so the screen the
        // click brings up is shown.
        list.performItemClick(null, watchRow, watchRow);
        ShadowLooper.idleMainLooper();

        TextView desc = (TextView) activity.findViewById(R.id.pair_watch_desc);
        assertTrue(desc.getText().toString().contains("Android Wear"));
        Button go = (Button) activity.findViewById(R.id.button_gotowear);
        go.performClick();

        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started intent's data must be the market details URI for the Wear app's package.
        assertEquals("market://details?id=com.google.android.wearable.app",
                store.getData().toString());
        // The activity finishes once it has handed off to the store.
        assertTrue(activity.isFinishing());
    }
}
