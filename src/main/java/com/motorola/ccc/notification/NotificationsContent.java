/*
 * Holds the content URI through which notification rows are queried from their content provider.
 */
package com.motorola.ccc.notification;

import android.net.Uri;

public class NotificationsContent {
    public static final Uri CONTENT_URI = Uri
            .parse("content://com.motorola.ccc.notification.NotificationContentProvider/notifications");
}
