package com.motorola.loop.analytics;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/*
 * CheckinService runs the daily check-in and starts the service that
 * collects complication stats.
 */
public class CheckinService extends IntentService {
    private static final String TAG = CheckinService.class.getSimpleName();

    /**
     * Create a new checkin service.
     */
    public CheckinService() {
        // TAG also names the IntentService worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.motorola.loop.checkin.DailyAlarm")) {
                    // The daily alarm runs both check-ins off this thread through
                    // DailyCheckinTask.
                    new DailyCheckinTask().execute();
                } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                    // Nothing to do on boot
                } else if (action.equals("com.motorola.loop.intent.action.START_DEVICE_CHECKIN_SERVICE")) {
                    // Start the service that will get stats from wear
                    Intent i = new Intent(getApplicationContext(), CheckinServiceGA.class);
                    // CheckinServiceGA registers the stats receiver and stays running as a sticky
                    // service.
                    startService(i);
                } else {
                    // Unknown actions are only logged.
                    Log.e(TAG, "oops,not possible");
                }
            } else {
                Log.w(TAG, "Null Intent received!");
            }
        } else {
            Log.w(TAG, "Null Intent received!");
        }
    }

    /**
     * Requires CheckinManager.init to have run, which CheckinServiceGA.onCreate does.
     */
    public static synchronized void dailyCheckin() {
        CheckinManager.getInstance().dailyCheckin();
    }
}
