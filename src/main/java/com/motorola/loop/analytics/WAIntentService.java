/*
 * Handles analytics work intents one at a time on the IntentService worker thread, routing by
 * action string to CheckinManager reports or to starting WAService. Every report branch is skipped
 * when CheckinManager has no instance.
 */
package com.motorola.loop.analytics;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.motorola.checkin.collector.CheckinVersionDetector;
import com.motorola.loop.utils.NagUtils;

public class WAIntentService extends IntentService {
    private static final String TAG = WAIntentService.class.getSimpleName();

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (Constants.PROXY_STATS.equals(action)) {
            if (CheckinManager.getInstance() != null) {
                // Missing "send" and "recv" extras read as 0; a missing "app" string reads as null
                // and is passed on unchanged.
                Bundle bundle = intent.getExtras();
                CheckinManager.getInstance().reportMotoProxyStats(bundle.getString("app"),
                        bundle.getLong("send"), bundle.getLong("recv"));
            }
        } else if (Constants.CONN_STATS.equals(action)) {
            if (CheckinManager.getInstance() != null) {
                Bundle bundle = intent.getExtras();
                CheckinManager.getInstance().reportConnectStatus(System.currentTimeMillis(),
                        bundle.getBoolean("conn"));
            }
        } else if (Constants.DAILY_ALARM.equals(action)) {
            if (CheckinManager.getInstance() != null) {
                // The version detector runs before the reports, then the histogram report is sent
                // before the daily one.
                CheckinVersionDetector mCheckDetector = new CheckinVersionDetector(getApplicationContext());
                mCheckDetector.handle(true);

                CheckinManager.getInstance().reportHistogramAlarm();
                CheckinManager.getInstance().reportDailyAlarm();
            }
        } else if (Constants.HISTOGRAM_ALARM.equals(action)) {
            if (CheckinManager.getInstance() != null) {
                CheckinManager.getInstance().reportHistogramAlarm();
            }
        } else if (Constants.START_CHECKIN_SERVICE.equals(action)) {
            // Nag preferences are loaded before WAService is started; this branch does not need
            // CheckinManager.
            NagUtils.readNagPrefs(getApplicationContext());
            Intent serviceIntent = new Intent(this, WAService.class);
            startService(serviceIntent);
        }
    }

    public WAIntentService() {
        // The tag is given to IntentService as the name of its worker thread.
        super(TAG);
    }
}
