/*
 * Tests the device gallery shown by the launcher once the user is signed in. Each test stores one
 * device under a friendly name through the product's normal registration and launches the app. It
 * then reads every text in the window's view tree. The first test also checks that the launcher
 * starts a discovery scan of type 0. The second test adds a raw row for a product this build does
 * not enable and checks that the row is not listed.
 */
package com.motorola.loop.ui.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.motorola.loop.Screen;
import com.motorola.loop.Start;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.provider.DeviceContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceGalleryTest {

    /** Signed in, with a stored Keylink named "Ann's keys". */
    private static Context signedInWithAnnsKeys() throws Exception {
        // Returns the same context that Devices.signedIn set up, with one registered device
        // renamed.
        Context ctx = Devices.signedIn();
        Device<?> device = Devices.stored("Orleans", "00:11:22:33:44:55", "Motorola Keylink",
                BluetoothDevice.DEVICE_TYPE_LE);
        device.friendlyName = "Ann's keys";
        // Saves only the friendly_name column, so the rest of the registered row is left as
        // registration wrote it.
        device.save(ctx, "friendly_name");
        return ctx;
    }

    @Test
    public void galleryListsStoredDevicesAndStartsTheBondedScan() throws Exception {
        Context ctx = signedInWithAnnsKeys();

        Activity launcher = Start.launch();

        // Screen.texts collects the strings shown anywhere under the decor view, so the match does
        // not depend on which view holds the name.
        List<String> texts = Screen.texts(launcher.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Ann's keys"));
        // The first service the launcher started must be the discovery scan.
        Intent scan = shadowOf(launcher).getNextStartedService();
        assertEquals("com.motorola.loop.bluetoothservice.action.START_DISCOVERY", scan.getAction());
        // The -1 default tells a missing extra apart from the expected type 0.
        assertEquals(0, scan.getIntExtra("com.motorola.loop.bluetoothservice.extra.DISCOVERY_TYPE", -1));
    }

    /** A stored row of a product this build doesn't enable is left out; the Keylink still shows. */
    @Test
    public void galleryShowsStoredDevicesBesideARowOfAProductNotEnabled() throws Exception {
        Context ctx = signedInWithAnnsKeys();
        // a row an older version stored for a product this build lacks; start-up clean-up is past
        ContentValues old = new ContentValues();
        old.put("product_name", "Drake");
        old.put("product_specific_id", "00:11:22:33:44:77");
        old.put("friendly_name", "Old tag");
        ctx.getContentResolver().insert(DeviceContentProvider.DEVICES_URI, old);

        Activity launcher = Start.launch();

        List<String> texts = Screen.texts(launcher.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Ann's keys"));
        // Checking both names shows the unknown product's row is skipped rather than the whole
        // list failing to load.
        assertFalse(texts.toString(), texts.contains("Old tag"));
    }
}
