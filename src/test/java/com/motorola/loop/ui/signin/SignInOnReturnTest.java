/*
 * Tests how a change of account made while the app is in the background is handled. A device
 * detail screen is opened for a stored device, then paused and stopped, and the main looper clock
 * is advanced 11 seconds. The receiver then gets LOGIN_ACCOUNTS_CHANGED for a second account.
 * Nothing may start while the app is away, the launcher must start when the detail screen resumes,
 * and a later return must not start it again.
 */
package com.motorola.loop.ui.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.motorola.loop.plugin.Device;
import com.motorola.loop.ui.LauncherSteps;
import com.motorola.loop.ui.details.DeviceDetailActivity;
import com.motorola.loop.ui.gallery.Devices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Its own class: the application keeps which activities are shown in static state. */
@RunWith(RobolectricTestRunner.class)
public class SignInOnReturnTest {

    @Test
    public void anotherMotoIdWhileAwayShowsTheLauncherOnReturn() throws Exception {
        Context ctx = Devices.signedIn();
        Device<?> fob = Devices.stored("Orleans", "00:11:22:33:44:77", "Motorola Keylink",
                BluetoothDevice.DEVICE_TYPE_LE);
        Intent open = new Intent(ctx, DeviceDetailActivity.class).putExtra("device_id", fob._id);
        ActivityController<DeviceDetailActivity> detail =
                Robolectric.buildActivity(DeviceDetailActivity.class, open).setup();
        // The detail screen leaves the foreground, and 11 s of main-looper time pass, running any
        // work posted for that span.
        detail.pause().stop();
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);

        LauncherSteps.add(ctx, "sam@example.com");
        new MotoIDAccountReceiver().onReceive(ctx, new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
        // With no screen in front, the account change starts nothing at once.
        assertNull(shadowOf(detail.get()).getNextStartedActivity());

        // Only on returning to the detail screen is the launcher started.
        detail.restart().resume();
        Intent launcher = shadowOf(detail.get()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launcher.getComponent().getClassName());
        // Shown once: the next return stays where it was.
        detail.pause().stop().restart().resume();
        assertNull(shadowOf(detail.get()).getNextStartedActivity());
    }
}
