/*
 * Fills in the wellness profile screen and follows the result. It connects a WatchPeer, saves a
 * moto360 device record under ADDRESS, and opens OmniUserProfileActivity with that record as its
 * XCLOCK_DEVICE_ID extra. It then takes each picker's default, picks a gender, turns on sync and
 * presses done. Finally it waits for the DataMap message on PATH at the peer and checks its
 * fields. It also checks that the screen finishes, that the Utils helpers report the profile and
 * sync flags as set, and that the saved device's bundle is marked as updated.
 */
package com.motorola.omni.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.PopupMenu;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.motorola.ccc.sso.Flow;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.FastBundle;
import com.motorola.loop.plugin.SlowBundle;
import com.motorola.loop.plugin.xclockplugin.R;
import com.motorola.loop.plugin.xclockplugin.products.XClockProduct;
import com.motorola.omni.ui.OmniUserProfileActivity;
import com.motorola.omni.util.Utils;
import com.motorola.watchstub.WatchPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Job 7: the wellness profile screen, opened for the watch as its device card opens it: the
 * entered profile goes to the watch, is kept in the preferences and marks the watch's bundle.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Also used by PushRegistrationTest, so both tests connect a watch with the same address.
     */
    static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    static final String PATH = "/com.motorola.omni.ACTION_HANDLE_DATA";

    @Test
    public void enteredProfileGoesToTheWatchAndIsKept() throws Exception {
        Application app = Flow.start();
        WatchPeer watch = new WatchPeer("node-1", ADDRESS, "Moto 360 1A2B", "SER1", "moto360").connect(app);
        Device<XClockProduct.XClockDeviceBundle> device = new Device<>();
        device.productName = "moto360";
        device.productSpecificId = ADDRESS;
        device.productBundle = new XClockProduct.XClockDeviceBundle();
        device.fastBundle = new FastBundle();
        device.slowBundle = new SlowBundle();
        // Saved before the screen opens; the last assertion reads the record back through
        // getXClockDevice with the same ADDRESS.
        device.save(app);

        Intent open = new Intent(app, OmniUserProfileActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("XCLOCK_DEVICE_ID", device);
        Activity screen = Robolectric.buildActivity(OmniUserProfileActivity.class, open).setup().get();
        // US locale, English units: each picker's default is taken (170 lb, 5 ft 8 in, June 1985).
        for (int field : new int[] {R.id.weight, R.id.height, R.id.age_button}) {
            screen.findViewById(field).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs what the positive button posted to the main looper before the next field's
            // dialog is opened.
            ShadowLooper.idleMainLooper();
        }
        screen.findViewById(R.id.gender_button).performClick();
        PopupMenu gender = ShadowPopupMenu.getLatestPopupMenu();
        // Item 1 must be the one the screen sends as "Female", as the assertion below expects.
        shadowOf(gender).getOnMenuItemClickListener().onMenuItemClick(gender.getMenu().getItem(1));
        gender.dismiss();
        ((CheckBox) screen.findViewById(R.id.sync_check)).setChecked(true);
        screen.findViewById(R.id.button_done).performClick();

        // The message reaches the peer asynchronously, so the test polls for it instead of reading
        // it at once.
        Flow.waitFor("the profile on the watch", () -> watch.lastMessage(PATH) != null);
        DataMap sent = DataMap.fromByteArray(watch.lastMessage(PATH).getData());
        assertEquals("UserProfile", sent.getString("tableName"));
        // From the default height: 5 ft 8 in is 68 in, and 68 times 2.54 gives 172.72 cm, so 173
        // means the value is rounded rather than truncated.
        assertEquals(173, sent.getInt("height"));
        // 170 lb times 0.4536 gives about 77.1 kg.
        assertEquals(77, sent.getInt("weight"));
        assertEquals("Female", sent.getString("gender"));
        // The expected age comes from the same helper, so the check holds whatever today's date
        // is.
        assertEquals(Utils.getAgeFromMonthYear(5, 1985), sent.getInt("age"));
        assertTrue(sent.getBoolean("syncEnabled"));
        assertTrue(screen.isFinishing());
        assertTrue(Utils.isProfileDataAvailable(app) && Utils.isSyncRequired(app));
        assertTrue(XClockProduct.getXClockDevice(app, ADDRESS).productBundle.isProfileUpdate);
    }
}
