/*
 * Tests the launcher's entry paths. It covers the block for secondary users, the welcome step,
 * sign-in leading to the gallery and a bonded-device scan, and the watch-face companion entry. It
 * also covers drawer navigation. Most tests build on LauncherSteps.signedIn and then check the
 * root fragment held under the "RootFragment" tag, started services or activities, and the URLs
 * the web pages load.
 */
package com.motorola.loop.ui.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import com.motorola.loop.AppConstants;
import com.motorola.loop.Screen;
import com.motorola.loop.Start;
import com.motorola.loop.plugin.DeviceWatchSettingActivity;
import com.motorola.loop.ui.LauncherSteps;
import com.motorola.loop.ui.gallery.DeviceGalleryNewUIFragment;
import com.motorola.loop.ui.settings.SettingsFragment;
import com.motorola.loop.util.LoopPreference;
import com.motorola.targetnotif.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void secondaryUserIsBlockedWithUserSettingsOrExit() throws Exception {
        // An Android uid is user id times 100000 plus app id, so 10 * 100000 + 10001 = 1010001 is
        // app 10001 running as user 10, a secondary user.
        ShadowProcess.setUid(10 * 100000 + 10001);
        Activity activity = Start.launch();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag(LauncherActivity.ForbidSecondaryDialogFragment.TAG)).getDialog();
        // The positive button sends the user to system user settings and closes the launcher.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_USER_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());

        // A second launch shows the dialog again. Its negative button just exits, so no activity
        // is started.
        activity = Start.launch();
        dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag(LauncherActivity.ForbidSecondaryDialogFragment.TAG)).getDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void getStartedRecordsTheWelcomeAndMovesOnToSignIn() throws Exception {
        Activity activity = Start.launch();
        // Get started saves the WelcomeCfg flag and swaps the root fragment for the sign-in step.
        activity.findViewById(R.id.button_get_started).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(LoopPreference.get().isCfgSetup(activity, "WelcomeCfg"));
        assertTrue(activity.getFragmentManager().findFragmentByTag("RootFragment")
                instanceof SignInFragment);
    }

    @Test
    public void signInWithTheMotoIdOpensTheGalleryAndLooksForBondedDevices() throws Exception {
        Activity activity = LauncherSteps.signedIn();
        assertTrue(LoopPreference.get().isSignedIn(activity));
        assertEquals("pat@example.com", LoopPreference.get().getMotoIDAccountId(activity));
        assertTrue(activity.getFragmentManager().findFragmentByTag("RootFragment")
                instanceof DeviceGalleryNewUIFragment);
        Intent service;
        // Services started before discovery are skipped. The loop needs a START_DISCOVERY start to
        // be queued, since it stops only when it finds one.
        do {
            service = shadowOf(activity).getNextStartedService();
        } while (!"com.motorola.loop.bluetoothservice.action.START_DISCOVERY".equals(service.getAction()));
        // The -1 default tells a missing extra apart from discovery type 0.
        assertEquals(0, service.getIntExtra("com.motorola.loop.bluetoothservice.extra.DISCOVERY_TYPE", -1));
    }

    /** A watch face's companion settings open the watch's home once; back from it, the launcher stays. */
    @Test
    public void companionConfigurationOpensTheWatchHomeOnce() throws Exception {
        LauncherSteps.signedIn();
        // This category marks the intent a watch face uses to open its companion settings.
        Intent companion = new Intent(Intent.ACTION_MAIN)
                .addCategory("com.google.android.wearable.watchface.category.COMPANION_CONFIGURATION");
        ActivityController<LauncherActivity> launcher =
                Robolectric.buildActivity(LauncherActivity.class, companion).setup();
        ShadowActivity shadow = shadowOf(launcher.get());
        // The launcher opens the watch settings for a result instead of showing its own screen.
        Intent home = shadow.getNextStartedActivityForResult().intent;
        assertEquals(DeviceWatchSettingActivity.class.getName(), home.getComponent().getClassName());

        // The result is delivered and the launcher is cycled back to the foreground. No second
        // watch-settings start may follow, and the launcher must stay open.
        shadow.receiveResult(home, Activity.RESULT_OK, null);
        launcher.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertNull(shadow.getNextStartedActivityForResult());
        assertFalse(launcher.get().isFinishing());
    }

    /**
     * Reads the URL last loaded into a page fragment's web view, so the fragment's view must
     * already exist.
     */
    private static String loadedUrl(Fragment page) {
        return shadowOf((WebView) page.getView().findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void theDrawerLeadsToShoppingHelpSettingsAndBackToMyDevices() throws Exception {
        Activity activity = LauncherSteps.signedIn();
        // The drawer must be open before its entries are read or picked.
        LauncherSteps.openDrawer(activity);
        List<String> drawer = Screen.texts(activity.findViewById(R.id.left_drawer));
        assertTrue(drawer.toString(), drawer.containsAll(
                Arrays.asList("My devices", "Shopping", "Settings", "Help")));
        // The header names the account in the build with sign-in on.
        assertEquals(drawer.toString(), AppConstants.isLoginEnabled(), drawer.contains("pat@example.com"));

        // pick returns the fragment the entry shows, so each web page's URL and each screen's type
        // are checked directly.
        assertTrue(loadedUrl(LauncherSteps.pick(activity, "Shopping")).startsWith("https://www.vendor.example/?utm_source="));
        String help = loadedUrl(LauncherSteps.pick(activity, "Help"));
        assertTrue(help, help.startsWith("https://help.vendor.example/hc/apps/connect/help.php?device=connect&v=1.0&hl="));
        assertTrue(LauncherSteps.pick(activity, "Settings") instanceof SettingsFragment);
        assertTrue(LauncherSteps.pick(activity, "My devices") instanceof DeviceGalleryNewUIFragment);
    }
}
