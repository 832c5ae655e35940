// Stand-in for the Wear support library's android.support.wearable.provider.WearableCalendarContract
// (not served by any registry): the URIs of the watch's copy of the phone calendar.
// Only the members this program calls.
package android.support.wearable.provider;

import android.net.Uri;

public final class WearableCalendarContract {
    public static final String AUTHORITY = "com.google.android.wearable.provider.calendar";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private WearableCalendarContract() {}

    public static final class Instances {
        /** Append begin and end times (ms) as path segments. */
        public static final Uri CONTENT_URI =
                Uri.withAppendedPath(WearableCalendarContract.CONTENT_URI, "instances/when");

        private Instances() {}
    }
}
