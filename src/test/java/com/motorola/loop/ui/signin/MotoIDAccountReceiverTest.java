/*
 * Tests the receiver that reacts to changes in the device's accounts. Removing the signed-in
 * account must clear the stored sign-in state and stop the Bluetooth service. Adding a different
 * account must also sign out and bring back the launcher. The second test checks that the receiver
 * is registered for LOGIN_ACCOUNTS_CHANGED and then calls onReceive directly.
 */
package com.motorola.loop.ui.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.motorola.loop.BluetoothService;
import com.motorola.loop.ui.LauncherSteps;
import com.motorola.loop.util.LoopPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MotoIDAccountReceiverTest {

    @Test
    public void removingTheMotoIdSignsOutAndStopsBluetooth() throws Exception {
        Activity activity = LauncherSteps.signedIn();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Services started during sign-in are cleared before the account is removed.
        app.clearStartedServices();
        // Removing the account is followed by a main-looper idle so the resulting sign-out work
        // runs before the checks.
        LauncherSteps.remove(activity);
        ShadowLooper.idleMainLooper();
        assertFalse(LoopPreference.get().isSignedIn(activity));
        assertNull(LoopPreference.get().getMotoIDAccountId(activity));
        assertEquals(BluetoothService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void anotherMotoIdSignsOutAndShowsTheLauncherAgain() throws Exception {
        Activity activity = LauncherSteps.signedIn();
        // Cleared so the next started activity can only be the one the receiver starts.
        shadowOf(activity).clearNextStartedActivities();
        Application context = RuntimeEnvironment.getApplication();
        LauncherSteps.add(context, "sam@example.com");

        Intent changed = new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED");
        // Queries the package manager to show that the receiver is declared for this broadcast,
        // not just callable.
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(changed, 0);
        assertTrue(receivers.stream().anyMatch(
                r -> MotoIDAccountReceiver.class.getName().equals(r.activityInfo.name)));
        // Delivered before the account manager's own listeners have run.
        new MotoIDAccountReceiver().onReceive(context, changed);
        assertFalse(LoopPreference.get().isSignedIn(context));
        Intent launcher = shadowOf(context).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launcher.getComponent().getClassName());
        // The launcher is started from the application context rather than an activity, which
        // Android allows only with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
