package com.motorola.loop.analytics;

import android.os.AsyncTask;

/**
 * DailyCheckinTask runs the daily check-ins in the background.
 */
public class DailyCheckinTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
        // Both run on a background thread and need CheckinManager already initialized.
        CheckinService.dailyCheckin();
        CheckinServiceGA.dailyCheckinGA();
        return null;
    }
}
