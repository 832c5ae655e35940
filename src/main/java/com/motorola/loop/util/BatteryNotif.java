/*
 * Posts and removes one low-priority status-bar notification about a device's battery.
 * sendBatteryNotif maps the requested kind to a title string, builds the notification with the
 * product's friendly name as its title, and saves the device's id in LoopPreference.
 * cancelBatteryNotif reads that id back and cancels only when its comparison with the given device
 * passes, while cancelAnyNotification cancels without any check. Every path uses the same fixed
 * notification id, so a new post replaces the previous one.
 */
package com.motorola.loop.util;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugininterface.R;

public class BatteryNotif {
    private static final String TAG = Log.TAG + BatteryNotif.class.getSimpleName();

    /**
     * Kinds of request accepted by sendBatteryNotif: the four battery kinds each select a title
     * string, and CANCEL removes the notification instead of posting one.
     */
    public static enum BATTERY_LOW_NOTIF_TYPE {
        BATTERY_LOW,
        BATTERY_FULL,
        BATTERY_LOW_2WEEKS,
        BATTERY_LOW_1MONTH,
        CANCEL
    }

    public static void sendBatteryNotif(Context context, final Device<?> device, final Product product, BATTERY_LOW_NOTIF_TYPE notif_type) {
        int title_id;
        // CANCEL and the default branch return before anything is built, so title_id is assigned
        // on every path that reaches the builder.
        switch (notif_type) {
            case BATTERY_LOW:
                title_id = R.string.notif_battery_low_device_title;
                break;
            case BATTERY_FULL:
                title_id = R.string.notif_battery_full_device_title;
                break;
            case BATTERY_LOW_2WEEKS:
                title_id = R.string.notif_battery_low_2weeks_device_title;
                break;
            case BATTERY_LOW_1MONTH:
                title_id = R.string.notif_battery_low_1month_device_title;
                break;
            case CANCEL:
                cancelBatteryNotif(context, device);
                return;
            default:
                Log.d(TAG, "not valid type");
                return;
        }

        // The product's name becomes the title and the chosen status string the body; for example,
        // BATTERY_FULL shows the full-battery string under that name.
        final String device_name = product.getFriendlyName(context);
        final String text = context.getResources().getString(title_id);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification_connect)
                .setContentTitle(device_name)
                .setContentText(text)
                .setColor(context.getResources().getColor(R.color.primary_color))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(true);

        // Creates an Intent for the Settings for the device.
        ComponentName cn = new ComponentName("com.motorola.targetnotif", "com.motorola.loop.ui.signin.LauncherActivity");
        // Tapping the notification opens a fixed activity with the device-setup action, and this
        // device's id is carried as an extra.
        Intent i = new Intent("com.motorola.loop.action.SETUP_DEVICE");
        i.setComponent(cn);
        i.putExtra("com.motorola.loop.extra.DEVICE_ID", device._id);

        // Create an explicit content Intent that starts the result activity and send it back to the system
        PendingIntent contentIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        i,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        // With request code 0 and FLAG_UPDATE_CURRENT, a later post reuses the same PendingIntent
        // and overwrites its extras, so the tap carries the most recent device's id.
        mBuilder.setContentIntent(contentIntent);

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Posting under the shared fixed id replaces any earlier battery notification, whichever
        // device posted it.
        notificationManager.notify(-1105468994, mBuilder.build());

        // Saved after posting so that cancelBatteryNotif can compare against the device that
        // posted last.
        LoopPreference.get().setBatteryNotifDevId(context, device._id);
        Log.d(TAG, "Sent notification to curtain");
    }

    private static void cancelBatteryNotif(Context context, final Device<?> device) {
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Compared with the id saved by the most recent send; getBatteryNotifDevId gives -1 when
        // none was ever saved, and when the comparison fails nothing is cancelled.
        if (device._id == (LoopPreference.get().getBatteryNotifDevId(context))) {
            notificationManager.cancel(-1105468994);
        }
    }

    /**
     * Removes the battery notification whichever device posted it; the saved device id is left
     * unchanged.
     */
    public static void cancelAnyNotification(Context context) {
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(-1105468994);
    }


}
