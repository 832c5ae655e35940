/*
 * Tracks whether the Play Store is available by watching one row of a wearable settings content
 * provider. startObserving registers a ContentObserver on its own HandlerThread and dispatches one
 * change at once. Every change re-queries the provider and stores the result in a static flag that
 * isPlayStoreAvailable returns. When the store is not available, it also cancels notification 1.
 * stopObserving unregisters the observer and quits the thread, and a registration flag turns
 * repeated start or stop calls into no-ops.
 */
package com.motorola.loop;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.motorola.loop.utils.Log;

/**
 * Class that observes the Play Store availability state.
 */
public class PlayStoreAvailabilityManager {
    /**
     * These are the values read from the provider's second column; UNKNOWN is also returned when
     * no row matches or the query gives no cursor.
     */
    public static final int PLAY_STORE_AVAILABILITY_UNKNOWN = 0;
    public static final int PLAY_STORE_AVAILABLE = 1;
    public static final int PLAY_STORE_UNAVAILABLE = 2;

    static final String TAG = "PlayStoreAvailability";

    private static final String PLAY_STORE_AVAILABILITY_PATH = "play_store_availability";
    private static final Uri PLAY_STORE_AVAILABILITY_URI;
    private static final String KEY_PLAY_STORE_AVAILABILITY = "play_store_availability";

    static {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(ContentResolver.SCHEME_CONTENT)
                .authority("com.google.android.wearable.settings")
                .path(PLAY_STORE_AVAILABILITY_PATH);
        PLAY_STORE_AVAILABILITY_URI = uriBuilder.build();
    }

    private static PlayStoreAvailabilityManager mInstance = null;
    /**
     * Starts true, so isPlayStoreAvailable reports available until the first query runs; any state
     * other than PLAY_STORE_AVAILABLE turns it false.
     */
    private static boolean playStoreAvailable = true;

    private final Context context;

    private ContentObserver playStoreAvailabilityObserver;
    private HandlerThread handlerThread;
    private boolean observerRegistered;

    private PlayStoreAvailabilityManager(final Context context) {
        this.context = context;
    }

    /**
     * Not synchronized: the first caller's context is kept, and contexts passed later are ignored.
     */
    public static PlayStoreAvailabilityManager getInstance(final Context context) {
        if (mInstance == null) {
            mInstance = new PlayStoreAvailabilityManager(context);
        }
        return mInstance;
    }

    public static boolean isPlayStoreAvailable() {
        return playStoreAvailable;
    }

    /**
     * Scans rows for one whose first column equals the key and returns that row's second column as
     * an int. The first matching row wins, and the finally block closes the cursor even on that
     * early return.
     */
    private static int getPlayStoreAvailability(final Context context) {
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(PLAY_STORE_AVAILABILITY_URI, null, null, null, null);

        Log.d(TAG, "Cursor: " + cur);

        if (cur != null) {
            try {
                Log.d(TAG, "Cursor len: " + cur.getCount());

                while (cur.moveToNext()) {
                    if (KEY_PLAY_STORE_AVAILABILITY.equals(cur.getString(0))) {
                        Log.d(TAG, "Availability: " + cur.getInt(1));
                        return cur.getInt(1);
                    }
                }
            } finally {
                cur.close();
            }
        }

        return PLAY_STORE_AVAILABILITY_UNKNOWN;
    }

    /**
     * Synchronized with stopObserving so the flag and the registration always change together.
     */
    public synchronized void startObserving() {
        // Prevent multiple registrations
        if (!observerRegistered) {
            registerContentObserver();
            observerRegistered = true;
        }
    }

    public synchronized void stopObserving() {
        if (observerRegistered) {
            unregisterContentObserver();
            observerRegistered = false;
        }
    }

    private void onStateChanged(final int state) {
        // Example: state 2 or state 0 both set the flag false and cancel notification 1; only
        // state 1 makes it true.
        playStoreAvailable = (PLAY_STORE_AVAILABLE == state);

        // On unavailability, cancel the notification
        if (PLAY_STORE_AVAILABLE != state) {
            NotificationManager notificationManager =
                    (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1);
        }
    }

    private void registerContentObserver() {
        // A fresh thread is made per registration, since stopObserving quits the previous one.
        handlerThread = new HandlerThread("PlayStoreAvailabilityHandlerThread");
        handlerThread.start();

        // The observer delivers onChange on this handler, so the provider query runs on the
        // background thread rather than the caller's.
        Handler handler = new Handler(handlerThread.getLooper());
        ContentResolver contentResolver = this.context.getContentResolver();

        watchPlayStoreAvailability(handler, contentResolver);
    }

    private void unregisterContentObserver() {
        ContentResolver contentResolver = this.context.getContentResolver();
        contentResolver.unregisterContentObserver(playStoreAvailabilityObserver);
        // quitSafely still delivers messages already due before the looper stops.
        handlerThread.quitSafely();
    }

    private void watchPlayStoreAvailability(
            final Handler handler, final ContentResolver contentResolver) {
        playStoreAvailabilityObserver = new ContentObserver(handler) {
            @Override
            public void onChange(final boolean selfChange) {
                // The one-argument callback forwards with the watched URI, so both callback forms
                // run the same check.
                this.onChange(selfChange, PLAY_STORE_AVAILABILITY_URI);
            }

            @Override
            public void onChange(final boolean selfChange, final Uri uri) {
                // Descendant URIs also notify this observer because of the true flag below, but
                // only the exact URI triggers a query.
                if (PLAY_STORE_AVAILABILITY_URI.equals(uri)) {
                    final int availability = getPlayStoreAvailability(context);
                    onStateChanged(availability);
                }
            }
        };

        contentResolver.registerContentObserver(
                PLAY_STORE_AVAILABILITY_URI, true, playStoreAvailabilityObserver);
        // Make sure that we get notified about changes that happened before the observer registration
        playStoreAvailabilityObserver.dispatchChange(true, PLAY_STORE_AVAILABILITY_URI);
    }
}
