/*
 * Checks, under Robolectric, that the app follows the watch's Play Store availability setting.
 * WearSettings answers every query on the wearable settings authority with one key/value row built
 * from its static sAvailability. The test sets that field and starts PlayStoreAvailabilityService,
 * then waits until PlayStoreAvailabilityManager reports the value. It then checks that the nag
 * alarm posts no notification. Last, it restores the field and announces the change, and the
 * manager must report the Play Store as available again.
 */
package com.motorola.loop;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.motorola.transport.TransportHandlerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Where the watch has no Play Store, the app hears it from the watch's settings and stops
 * nagging the user to install things from it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayStoreAvailabilityServiceTest {
    /**
     * Lies under the authority that setUp binds WearSettings to, so a change announced here
     * concerns the row WearSettings serves.
     */
    static final Uri AVAILABILITY =
            Uri.parse("content://com.google.android.wearable.settings/play_store_availability");
    private Application mApp;

    /** The watch's settings: the Play Store availability row. */
    public static class WearSettings extends ReadOnlyProvider {
        /**
         * Written by the test thread and read by query; volatile makes a write visible to a query
         * that runs on any other thread.
         */
        static volatile int sAvailability = PlayStoreAvailabilityManager.PLAY_STORE_AVAILABLE;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            // Uri, projection, selection and sort order are ignored: every query gets this same
            // single row, rebuilt from the current sAvailability.
            MatrixCursor c = new MatrixCursor(new String[] {"key", "value"});
            c.addRow(new Object[] {"play_store_availability", sAvailability});
            return c;
        }
    }

    @Before
    public void setUp() throws Exception {
        mApp = TransportHandlerTest.watch();
        // Binds WearSettings to the wearable settings authority, so content queries the service
        // makes there are answered from sAvailability.
        Robolectric.setupContentProvider(WearSettings.class, "com.google.android.wearable.settings");
    }

    @Test
    public void noPlayStoreNoNag() throws Exception {
        WearSettings.sAvailability = PlayStoreAvailabilityManager.PLAY_STORE_UNAVAILABLE;
        ServiceController<PlayStoreAvailabilityService> service =
                Robolectric.buildService(PlayStoreAvailabilityService.class).create();
        // The condition the test waits for is handed to pump; the assertion after it confirms the
        // manager's flag really turned false.
        TransportHandlerTest.pump(() -> !PlayStoreAvailabilityManager.isPlayStoreAvailable());
        assertFalse(PlayStoreAvailabilityManager.isPlayStoreAvailable());

        // The alarm intent is aimed at MotoBodyNagAlarmReceiver explicitly, and idling the main
        // looper delivers it before the notification check.
        mApp.sendBroadcast(new Intent("com.motorola.loop.MBNagAlarm")
                .setClass(mApp, MotoBodyNagAlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm =
                (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the Play Store is unavailable, no notification with id 1001 may exist after the
        // nag alarm has run.
        assertNull(shadowOf(nm).getNotification(1001));

        // the Play Store comes back
        WearSettings.sAvailability = PlayStoreAvailabilityManager.PLAY_STORE_AVAILABLE;
        // Announces the change on AVAILABILITY; only after this does the following pump wait for
        // the manager to see the restored value.
        mApp.getContentResolver().notifyChange(AVAILABILITY, null);
        TransportHandlerTest.pump(PlayStoreAvailabilityManager::isPlayStoreAvailable);
        assertTrue(PlayStoreAvailabilityManager.isPlayStoreAvailable());
        // Tears down the service this test created, so it does not outlive the test.
        service.destroy();
    }
}
