/*
 * Robolectric test of the launch-time permission flow. The first launch shows a not-supported
 * notice. A second launch shows the permissions rationale instead, and its positive button
 * requests PermissionsUtils.MUST_PERMISSIONS. A denial leads to a dialog whose button opens the
 * app's details page in system settings. Each dialog step is followed by idling the main looper,
 * so the next dialog or request is recorded before it is read.
 */
package com.motorola.loop.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.motorola.loop.Screen;
import com.motorola.loop.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionsUtilsTest {

    /**
     * Fails unless the newest dialog is showing, then returns the texts found in its view tree.
     * Every dialog assertion below goes through here.
     */
    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return Screen.texts(dialog.getWindow().getDecorView());
    }

    @Test
    public void theNotSupportedNoticeShowsOncePerSdkThenThePermissionsAreAsked() throws Exception {
        // The first launch's dialog is the not-supported notice. It is dismissed so the next
        // launch's dialog becomes the latest one.
        Start.launch();
        assertTrue(dialogTexts().contains("Not supported"));
        ShadowDialog.getLatestDialog().dismiss();

        Activity activity = Start.launch();
        List<String> texts = dialogTexts();
        assertTrue(texts.toString(), texts.contains("Permissions needed"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric records the last permission request, with its request code and names. The
        // names must match the required array in order.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PermissionsUtils.MUST_PERMISSIONS, request.requestedPermissions);

        // The user denies them: the app points at its App info page.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The denial is fed back through the activity's callback using the recorded request code.
        // The looper is idled so the App info dialog it posts is showing.
        ShadowLooper.idleMainLooper();
        texts = dialogTexts();
        assertTrue(texts.toString(), texts.contains("App info"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        ShadowLooper.idleMainLooper();
        // The App info button starts the settings details action, with a package: URI naming the
        // app's own package.
        Intent appInfo = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.getAction());
        assertEquals("package:com.motorola.targetnotif", appInfo.getDataString());
    }
}
