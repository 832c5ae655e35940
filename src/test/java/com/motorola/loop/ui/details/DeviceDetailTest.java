/*
 * Renders DeviceDetailActivity for devices stored by hand and checks what the detail cards show
 * and send. A fob with a battery level and last-seen location shows both, plus the ring-phone and
 * help entries and a battery notification switch that updates the stored row. Its battery gauge is
 * drawn filled in proportion to the level. A connected headset's voice-prompt toggle starts a GAIA
 * send to the Bluetooth service.
 */
package com.motorola.loop.ui.details;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.loop.R;
import com.motorola.loop.Screen;
import com.motorola.loop.bluetooth.gaia.KnownCommand;
import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.device.DeviceLocation;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.loop.ui.gallery.Devices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceDetailTest {

    /**
     * Opens the detail screen for the device's internal id and idles the main looper so posted
     * work runs before the test reads the views.
     */
    private static Activity open(Context ctx, Device<?> device) {
        Intent intent = new Intent(ctx, DeviceDetailActivity.class).putExtra("device_id", device._id);
        Activity activity = Robolectric.buildActivity(DeviceDetailActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void fobDetailShowsBatteryLastSeenRingPhoneAndSwitchesBatteryNotificationsOff()
            throws Exception {
        Context ctx = Devices.signedIn();
        Device<?> fob = Devices.stored("Orleans", "00:11:22:33:44:77", "Motorola Keylink",
                BluetoothDevice.DEVICE_TYPE_LE);
        // A level of 0.57 shows as "57%", and the location prints each coordinate to five
        // decimals, so -87.6298 reads -87.62980.
        fob.fastBundle.batteryLevel = 0.57f;
        fob.slowBundle.lastSeenLocation = new DeviceLocation();
        fob.slowBundle.lastSeenLocation.latitude = 41.87811;
        fob.slowBundle.lastSeenLocation.longitude = -87.6298;
        fob.save(ctx);

        Activity activity = open(ctx, fob);

        List<String> texts = Screen.texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("57%"));
        assertTrue(texts.toString(), texts.contains("41.87811, -87.62980"));
        assertTrue(texts.toString(), texts.contains("Find your phone"));
        assertTrue(texts.toString(), texts.contains("Help"));
        // Clicking the switch turns battery notifications off in the stored row, which is read
        // back fresh from the plugin manager.
        activity.findViewById(R.id.battery_notification_switch).performClick();
        assertFalse(PluginManager.get().getDeviceForInternalId(fob._id).fastBundle.isBatteryNotifEnabled);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void batteryGaugeIsDrawnFilledToTheLevel() throws Exception {
        Context ctx = Devices.signedIn();
        Device<?> fob = Devices.stored("Orleans", "00:11:22:33:44:77", "Motorola Keylink",
                BluetoothDevice.DEVICE_TYPE_LE);
        fob.fastBundle.batteryLevel = 0.8f;
        fob.save(ctx);

        View gauge = open(ctx, fob).findViewById(com.motorola.targetnotif.R.id.card_layout)
                .findViewById(R.id.device_battery);
        // The bitmap matches the gauge's size, so a fraction of its width can be compared with the
        // level.
        Bitmap drawn = Bitmap.createBitmap(gauge.getWidth(), gauge.getHeight(), Bitmap.Config.ARGB_8888);
        gauge.draw(new Canvas(drawn));
        int filled = 0;
        // Counts the pixels of the middle row that are in the primary color. With a level of 0.8
        // and a width of 200 pixels, the fill must span 150 to 170 pixels to fall within 0.05.
        for (int x = 0; x < drawn.getWidth(); x++) {
            filled += drawn.getPixel(x, drawn.getHeight() / 2) == ctx.getColor(R.color.primary_color) ? 1 : 0;
        }
        assertEquals(0.8, filled / (double) drawn.getWidth(), 0.05);
    }

    @Test
    public void headsetVoicePromptSwitchSendsTheGaiaCommand() throws Exception {
        Context ctx = Devices.signedIn();
        Device<?> headset = Devices.stored("swift_lite", "00:11:22:33:44:88", "Moto Surround",
                BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // Both the device and its GAIA link are stored as connected before the screen opens.
        headset.connectionState = ConnectionState.CONNECTED;
        headset.enablerConnectionState.gaiaState = ConnectionState.CONNECTED;
        headset.save(ctx);
        Activity activity = open(ctx, headset);
        // Started services are cleared, so the next one taken is the toggle's request.
        shadowOf(activity.getApplication()).clearStartedServices();

        View voicePrompts = card(activity.findViewById(com.motorola.targetnotif.R.id.card_layout),
                "Voice prompts");
        voicePrompts.findViewById(android.R.id.toggle).performClick();

        Intent gaia = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.motorola.loop.bluetoothservice.action.GAIA_SEND", gaia.getAction());
        assertEquals(KnownCommand.SetVoicePromptControl,
                gaia.getSerializableExtra("com.motorola.loop.bluetoothservice.extra.GAIA_COMMAND"));
        // After the toggle click the payload is the single byte 1.
        assertArrayEquals(new byte[] {1},
                gaia.getByteArrayExtra("com.motorola.loop.bluetoothservice.extra.GAIA_PAYLOAD"));
    }

    /**
     * Finds the card among the direct children of the card layout whose title view has exactly the
     * given text. Children without a title are skipped, and no match fails the test.
     */
    private static View card(View cards, String title) {
        ViewGroup list = (ViewGroup) cards;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(android.R.id.title);
            if (t != null && title.contentEquals(t.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no card " + title);
    }
}
