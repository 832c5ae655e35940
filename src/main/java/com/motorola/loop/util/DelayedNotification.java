/*
 * Posts a Notification that arrives already built inside a broadcast intent with the NOTIFY
 * action. On the first such broadcast, the receiver creates one shared instance that holds the
 * system NotificationManager. It then posts the parcelled notification under the id carried in the
 * intent.
 */
package com.motorola.loop.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DelayedNotification {

    private static final String TAG = Log.TAG + DelayedNotification.class.getSimpleName();

    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent gives a null action, which fails the equals check below, so nothing is
            // posted.
            final String action = intent == null ? null : intent.getAction();
            Log.d(TAG, "Action: " + action);
            if ("com.motorola.loop.delayednotification.action.NOTIFY".equals(action)) {
                if (sInstance == null) {
                    final DelayedNotification instance = new DelayedNotification();
                    // The manager is taken from the application context, so the static instance
                    // holds no reference to the context passed to this receiver.
                    instance.mNotificationManager = (NotificationManager) context
                            .getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    sInstance = instance;
                }
                if (sInstance == null) {
                    Log.e(TAG, "Instance is null");
                } else if (!intent.hasExtra("id")) {
                    Log.e(TAG, "No notif id");
                } else if (!intent.hasExtra("notif")) {
                    Log.e(TAG, "No notif content");
                } else {
                    final NotificationManager mgr = sInstance.mNotificationManager;
                    final int id = intent.getIntExtra("id", -1);
                    // The "notif" extra must be a Notification, because any other Parcelable fails
                    // this cast.
                    final Notification n = (Notification) intent.getParcelableExtra("notif");
                    mgr.notify(id, n);

                    Log.d(TAG, "Notification posted");
                }
            }
        }
    }

    private NotificationManager mNotificationManager;
    /**
     * Shared by all broadcasts; created on the first NOTIFY and kept afterwards.
     */
    private static DelayedNotification sInstance;
}
