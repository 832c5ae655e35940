/*
 * Handles broadcasts that adjust the watch face at runtime, and manages two notifications. A
 * "don't show again" broadcast from the update notification stores a preference and cancels that
 * notification. Any other intent is processed only when Log.LOGGABLE is true. Its extras toggle
 * static flags (screen-on, frame rate, FPS display), save a generated watch face description, and
 * raise Engine's update request for it. Static helpers post the update notification and a one-time
 * custom watch face notification. SharedPreferences booleans record whether each should be
 * suppressed.
 */
package com.motorola.loop;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Debug;
import android.preference.PreferenceManager;

import com.motorola.loop.events.EventManager;
import com.motorola.loop.utils.Log;

public class UpdateWatchFaceReceiver extends BroadcastReceiver {
    private static final String UPDATE_SCREEN_ON = "update_screen_on";
    private static final String UPDATE_ENGINE_FPS = "update_engine_fps";
    private static final String UPDATE_ENGINE_SHOW_FPS = "update_engine_show_fps";
    /**
     * Static in-memory flag set from the "update_screen_on" extra; it is not persisted, so it
     * returns to false when the process restarts.
     */
    public static boolean KEEP_SCREEN_ON = false;
    /**
     * Extra keys for building a watch face description; FACE and THEME must both be present for
     * anything to be saved.
     */
    private static final String FACE = "watchface";
    private static final String THEME = "theme";
    private static final String LEFT = "left";
    private static final String RIGHT = "right";
    private static final String COLOR1 = "color1";
    private static final String COLOR2 = "color2";
    private static final String NUMERALS = "numerals";

    /**
     * A fixed ID lets the show and cancel helpers address the same notification, so repeated posts
     * replace it instead of stacking copies.
     */
    public static final int WATCH_FACE_UPDATED_NOTIFICATION_ID = 10001;
    /**
     * Serves both as the broadcast action of the update notification's button and as the
     * SharedPreferences key that stores the choice.
     */
    public static final String NOTIFICATION_DONT_SHOW_AGAIN = "com.motorola.loop.NotificationDontShowAgain";

    public static final int CUSTOM_WATCH_FACE_NOTIFICATION_ID = 10002;
    /**
     * Used only as a SharedPreferences key, marking the custom notification as already shown or
     * disabled.
     */
    public static final String NOTIFICATION_DONT_SHOW_CUSTOM_AGAIN = "com.motorola.loop.NotificationDontShowCustomAgain";
    private static final String TAG = "UpdateWatchFaceReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "UpdateWatchFaceReceiver.onReceive() intent=" + intent);
        // The action check comes first, so the notification button works whether or not logging is
        // enabled; every debug extra below is ignored unless Log.LOGGABLE is true.
        if (NOTIFICATION_DONT_SHOW_AGAIN.equals(intent.getAction())) {
            saveWatchFaceNotificationDontShowAgain(context, true);
            cancelWatchFaceNotificationDontShowAgain(context);
        } else if (Log.LOGGABLE) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey(UPDATE_SCREEN_ON)) {
                    // Only the exact string "true" enables it, so "TRUE" or "1" sets the flag to
                    // false.
                    KEEP_SCREEN_ON = extras.getString(UPDATE_SCREEN_ON).contentEquals("true");
                }
                if (extras.containsKey(UPDATE_ENGINE_FPS)) {
                    // Read with getInt, so the extra must be sent as an int; a value of another
                    // type reads as 0.
                    EventManager.mFramesPerSecond = extras.getInt(UPDATE_ENGINE_FPS);
                }
                if (extras.containsKey(UPDATE_ENGINE_SHOW_FPS)) {
                    Engine.SHOW_FPS = extras.getString(UPDATE_ENGINE_SHOW_FPS).contentEquals("true");
                }

                String watchFace = null;
                String theme = null;
                String left = null;
                String right = null;
                // When absent, colors stay 0 and the string fields stay null, and these values
                // pass straight into the description.
                int color1 = 0;
                int color2 = 0;
                String numerals = null;

                if (extras.containsKey(FACE)) {
                    watchFace = extras.getString(FACE);
                }
                if (extras.containsKey(THEME)) {
                    theme = extras.getString(THEME);
                }
                if (extras.containsKey(LEFT)) {
                    left = extras.getString(LEFT);
                }
                if (extras.containsKey(RIGHT)) {
                    right = extras.getString(RIGHT);
                }
                if (extras.containsKey(COLOR1)) {
                    color1 = extras.getInt(COLOR1);
                }
                if (extras.containsKey(COLOR2)) {
                    color2 = extras.getInt(COLOR2);
                }
                if (extras.containsKey(NUMERALS)) {
                    numerals = extras.getString(NUMERALS);
                }
                // A description is written only when both watchface and theme are given; the other
                // fields may be null or 0.
                if (watchFace != null && theme != null) {
                    // The version is fixed at "1.0", the date at Constants.Date.UNDEFINED, and the
                    // second argument of createWatchfaceDescriptionXML is null.
                    String description = WatchFaceDescription.createWatchfaceDescriptionXML(new WatchFaceDescription(watchFace,
                            "1.0", theme, left, right, right, color1,
                            color2, numerals, Constants.Date.UNDEFINED), null);
                    // The XML is stored under the watch face name through the application context,
                    // so it does not depend on the receiver's short-lived context.
                    WatchFaceDescription.saveWatchFaceDescription(context.getApplicationContext(), watchFace, description);
                    Log.d(TAG, "UpdateWatchFaceReceiver.onReceive() watchface=" + watchFace + " theme=" + theme + " left=" + left + " right=" + right +
                            " color1=" + color1 + " color2=" + color2 + " numerals=" + numerals);
                    // These are set after saving, so the description is already stored when the
                    // update request for that name is raised.
                    Engine.mNeedUpdateWatchFace = true;
                    Engine.mUpdateWatchFaceName = watchFace;
                }

                // The key's presence alone triggers the dump and its value is ignored. Used is
                // total heap minus free, for example 32 MB total with 8 MB free logs 24 MB
                // allocated, and size_limit is the most the heap may grow to.
                if (extras.containsKey("dumpMemory")) {//memory is in bytes
                    Runtime rt = Runtime.getRuntime();
                    long total = rt.totalMemory();
                    long used = total - rt.freeMemory();
                    long size_limit = rt.maxMemory();
                    long alloc_native = Debug.getNativeHeapAllocatedSize();
                    Log.d(TAG, " total=" + total + " allocated=" + used + " size_limit=" + size_limit +
                            " allocated_native=" + alloc_native);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so in onReceive the flag is stored before the notification is
     * cancelled.
     */
    public static void saveWatchFaceNotificationDontShowAgain(Context context, boolean dontShowAgain) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(NOTIFICATION_DONT_SHOW_AGAIN, dontShowAgain);
        editor.commit();
    }

    /**
     * Returns false until true has been saved; showWatchFaceUpdateNotification does not read it,
     * so callers must check it before showing.
     */
    public static boolean loadWatchFaceNotificationDontShowAgain(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(NOTIFICATION_DONT_SHOW_AGAIN, false);
    }

    public static void showWatchFaceUpdateNotification(Context c, String wfName) {
        // An explicit intent back to this receiver with the action that onReceive matches first.
        Intent intentDontShowAgain = new Intent(c, UpdateWatchFaceReceiver.class).setAction(NOTIFICATION_DONT_SHOW_AGAIN);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0 for this
        // intent, so only the newest one can fire.
        PendingIntent pendingIntentDontShowAgain = PendingIntent.getBroadcast(c, 0, intentDontShowAgain, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        Resources resources = c.getResources();
        // wfName fills the title's format placeholder; the message resource receives wfName as
        // both of its format arguments.
        String notificationTitle = String.format(resources.getString(com.motorola.loop.utils.Resources.watch_face_updated_title), wfName);
        String notificationMessage = String.format(resources.getString(com.motorola.loop.utils.Resources.watch_face_updated_message, wfName, wfName));

        // Of the two notifications, only this one gets an action button, and the button sends the
        // don't-show-again broadcast.
        Notification n = new Notification.Builder(c)
                .setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .setSmallIcon(com.motorola.loop.utils.Resources.watch_face_small_icon)
                .setLargeIcon(BitmapFactory.decodeResource(c.getResources(), com.motorola.loop.utils.Resources.bg_texture_connect))
                .setPriority(Notification.PRIORITY_MAX)
                .addAction(com.motorola.loop.utils.Resources.ic_full_cancel, c.getResources().getString(com.motorola.loop.utils.Resources.dont_show_notif), pendingIntentDontShowAgain).build();

        // Cancelling before notify removes any existing copy, so the notification is posted anew
        // rather than updated in place.
        notificationManager.cancel(WATCH_FACE_UPDATED_NOTIFICATION_ID);
        notificationManager.notify(WATCH_FACE_UPDATED_NOTIFICATION_ID, n);
    }

    /**
     * Removes only the update notification; the custom notification uses its own ID and is left
     * alone.
     */
    public static void cancelWatchFaceNotificationDontShowAgain(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(WATCH_FACE_UPDATED_NOTIFICATION_ID);
    }

    // Shows the custom watch face notification only once, without a "don't show again" action
    public static void showCustomWatchFaceNotification(Context c) {
        // Both this method and disableCustomWatchFaceNotification set this flag to true, and once
        // it is true nothing more is posted.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        boolean value = sp.getBoolean(NOTIFICATION_DONT_SHOW_CUSTOM_AGAIN, false);
        if (!value) {
            Intent intentDontShowAgain = new Intent(c, UpdateWatchFaceReceiver.class);
            NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            Resources resources = c.getResources();
            String notificationTitle = resources.getString(com.motorola.loop.utils.Resources.custom_watch_face_title);
            String notificationMessage = resources.getString(com.motorola.loop.utils.Resources.custom_watch_face_message);

            Notification n = new Notification.Builder(c)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationMessage)
                    .setSmallIcon(com.motorola.loop.utils.Resources.watch_face_small_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(c.getResources(), com.motorola.loop.utils.Resources.bg_texture_connect))
                    .setPriority(Notification.PRIORITY_MAX)
                    .build();

            // The same cancel-then-notify order as the update notification, under the separate
            // custom ID.
            notificationManager.cancel(CUSTOM_WATCH_FACE_NOTIFICATION_ID);
            notificationManager.notify(CUSTOM_WATCH_FACE_NOTIFICATION_ID, n);

            // The flag is written after notify, so if building or posting throws, it stays false
            // and a later call tries again.
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(NOTIFICATION_DONT_SHOW_CUSTOM_AGAIN, true);
            editor.commit();
        }
    }

    /**
     * Cancels any posted custom notification and sets the same flag, so
     * showCustomWatchFaceNotification posts nothing afterwards.
     */
    public static void disableCustomWatchFaceNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(CUSTOM_WATCH_FACE_NOTIFICATION_ID);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(NOTIFICATION_DONT_SHOW_CUSTOM_AGAIN, true);
        editor.commit();
    }
}
