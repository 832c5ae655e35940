/*
 * Drives MotoBodyNagAlarmReceiver with explicit broadcasts on the watch application. Notification
 * 1001 must appear on the nag alarm, vanish on the don't-show-again action, and stay away when the
 * alarm fires again. send() idles the main looper so the receiver has run before the notification
 * manager is checked.
 */
package com.motorola.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.motorola.transport.TransportHandlerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The nag to install the wellness app: its alarm posts the notification while the app is
 * missing, and "don't show again" removes it for good.
 */
@RunWith(RobolectricTestRunner.class)
public class MotoBodyNagAlarmReceiverTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = TransportHandlerTest.watch();
    }

    private void send(String action) {
        // setClass delivers to this one receiver, whatever its manifest filters.
        mApp.sendBroadcast(new Intent(action).setClass(mApp, MotoBodyNagAlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nagsUntilToldNotTo() {
        NotificationManager nm =
                (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        send("com.motorola.loop.MBNagAlarm");
        assertNotNull(shadowOf(nm).getNotification(1001));

        send("com.motorola.loop.MBNagNotiDontShowAgain");
        assertNull(shadowOf(nm).getNotification(1001));

        // A second alarm after the opt-out must post nothing, so the choice has to outlast the
        // removed notification.
        send("com.motorola.loop.MBNagAlarm");
        assertNull(shadowOf(nm).getNotification(1001));
    }
}
