/*
 * Tests the settings screen reached from the launcher drawer after sign-in. The settings helper
 * opens the screen and clears earlier started activities, so each test sees only the activities
 * its own taps start. Dialog tests find the dialog fragment by its tag, tap a button through
 * press, and check sign-in state, started or stopped services, and started intents. Tests that
 * need the sign-in build are skipped through assumeTrue when it is off.
 */
package com.motorola.loop.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.motorola.ccc.sso.ui.MainSettingsActivity;
import com.motorola.loop.AppConstants;
import com.motorola.loop.BluetoothService;
import com.motorola.loop.ui.LauncherSteps;
import com.motorola.loop.ui.signin.LauncherActivity;
import com.motorola.loop.util.LoopPreference;
import com.motorola.loop.util.WebViewActivity;
import com.motorola.targetnotif.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Clearing started activities here means getNextStartedActivity in a test returns what the
     * test's own clicks started, not the launcher's own starts.
     */
    private static Activity settings() throws Exception {
        Activity activity = LauncherSteps.signedIn();
        LauncherSteps.openDrawer(activity);
        LauncherSteps.pick(activity, "Settings");
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /**
     * Finds the dialog fragment by tag and returns its dialog. The fragment must already be shown,
     * or the lookup yields null and the call fails.
     */
    private static AlertDialog dialog(Activity activity, String tag) {
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag))
                .getDialog();
    }

    /**
     * The click only posts work; idling the main looper lets the button's listener finish before
     * the test checks state.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void consentLineShowsAllItsLines() throws Exception {
        ViewGroup row = (ViewGroup) settings().findViewById(R.id.privacy);
        // The consent text is the second child of the privacy row.
        TextView consent = (TextView) row.getChildAt(1);
        assertTrue(consent.getLineCount() > 1);
        // More than one line, with its bottom no lower than the row's height, means the row grew
        // to fit the wrapped text rather than cutting it off.
        assertTrue(consent.getBottom() + " > " + row.getHeight(), consent.getBottom() <= row.getHeight());
    }

    @Test
    public void showsTheAccountAndVersionAndOpensBluetoothAndPrivacyPages() throws Exception {
        Activity activity = settings();
        assertEquals("pat@example.com", ((TextView) activity.findViewById(R.id.account)).getText().toString());
        // The version text is the version name, a newline, then an "@ " prefix for what follows.
        assertTrue(((TextView) activity.findViewById(R.id.app_version)).getText().toString().startsWith("1.0\n@ "));

        activity.findViewById(R.id.action_bluetooth_settings).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.button_view_privacy).performClick();
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), privacy.getComponent().getClassName());
        assertTrue(privacy.getStringExtra("arg_url").startsWith(
                "https://help.vendor.example/hc/apps/settings/index.php?type=privacy&topic=connect"));
        // Opening the page from the same intent checks that the web view loads exactly the URL
        // passed in the arg_url extra.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, privacy).setup().get();
        assertEquals(privacy.getStringExtra("arg_url"),
                shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void untickingPrivacyConsentAsksThenSignsOutAndRestartsTheLauncher() throws Exception {
        // assumeTrue skips, not fails, this test in builds with sign-in turned off.
        assumeTrue(AppConstants.isLoginEnabled());
        Activity activity = settings();
        CheckBox consent = (CheckBox) activity.findViewById(R.id.check_privacy);
        // Unticking does not act at once; it shows the privacy dialog, which is idled into view
        // before its button is pressed.
        consent.performClick();
        ShadowLooper.idleMainLooper();
        // The negative button cancels, so the box is ticked again and the session is kept.
        press(dialog(activity, SettingsFragment.PrivacyDialogFragment.TAG), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(consent.isChecked());
        assertTrue(LoopPreference.get().isSignedIn(activity));

        consent.performClick();
        ShadowLooper.idleMainLooper();
        // The positive button confirms: the box stays unticked, the sign-in flag and stored
        // account id are cleared, and the Bluetooth service is stopped.
        press(dialog(activity, SettingsFragment.PrivacyDialogFragment.TAG), DialogInterface.BUTTON_POSITIVE);
        assertFalse(consent.isChecked());
        assertFalse(LoopPreference.get().isSignedIn(activity));
        assertNull(LoopPreference.get().getMotoIDAccountId(activity));
        assertEquals(BluetoothService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), restart.getComponent().getClassName());
        // The launcher is restarted with CLEAR_TOP, so activities above it in the task are
        // removed.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void switchAccountOpensTheMotoIdSettingsAfterAsking() throws Exception {
        assumeTrue(AppConstants.isLoginEnabled());
        Activity activity = settings();
        activity.findViewById(R.id.action_change_account).performClick();
        ShadowLooper.idleMainLooper();
        // Only after the positive answer does the account settings activity start.
        press(dialog(activity, SettingsFragment.SwitchAccountDialogFragment.TAG), DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openSourceLicencesShowTheShippedNotice() throws Exception {
        assumeTrue(AppConstants.isLoginEnabled());
        Activity activity = settings();
        activity.findViewById(R.id.oss_button).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = dialog(activity, SettingsFragment.OpenSourceLicencesFragment.TAG);
        WebView notice = (WebView) dialog.findViewById(R.id.license_view);
        // The dialog's web view loads the notice from the APK's assets.
        assertEquals("file:///android_asset/notice.html", shadowOf(notice).getLastLoadedUrl());
        try (InputStream in = activity.getAssets().open("notice.html")) {
            // The "\\A" delimiter makes Scanner return the whole stream as one token. An empty
            // file would make next() throw, so the read also proves the notice is not empty.
            String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(html.contains("Apache License"));
        }
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The positive button closes the licence dialog.
        assertFalse(dialog.isShowing());
    }
}
