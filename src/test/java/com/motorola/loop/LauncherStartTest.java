/*
 * Checks the app's first launch: the welcome screen must show "Welcome" and "Get started".
 * Launching must also keep the stored accessory of each Bluetooth product when the phone has
 * Bluetooth. Start.launch() opens the app, and Screen.texts collects the texts under a view.
 */
package com.motorola.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.database.Cursor;

import com.motorola.loop.provider.DeviceContentProvider;
import com.motorola.loop.ui.gallery.Devices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    @Test
    public void firstStartShowsTheWelcomeScreen() throws Exception {
        Activity activity = Start.launch();
        List<String> texts = Screen.texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Welcome"));
        assertTrue(texts.toString(), texts.contains("Get started"));
    }

    /** The phone has Bluetooth from the start: the stored accessories of each product stay. */
    @Test
    public void startKeepsTheBluetoothProductsDevices() throws Exception {
        // One LE accessory per product, with the loop index making each address and name distinct.
        List<String> products = Arrays.asList("Orleans", "Quartz", "o2", "swift_lite");
        for (int i = 0; i < products.size(); i++) {
            Devices.stored(products.get(i), "00:11:22:33:44:5" + i, "Accessory " + i,
                    BluetoothDevice.DEVICE_TYPE_LE);
        }
        Start.launch();

        // Comparing TreeSets ignores order and duplicates, so the test passes when each product
        // keeps at least one device row.
        Set<String> kept = new TreeSet<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                DeviceContentProvider.DEVICES_URI, new String[] {"product_name"}, null, null, null)) {
            while (c.moveToNext()) {
                kept.add(c.getString(0));
            }
        }
        assertEquals(new TreeSet<>(products), kept);
    }
}
