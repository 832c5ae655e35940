/*
 * Keeps a long-running service that receives complication statistics from the watch. On creation
 * it initializes the CheckinManager singleton and registers a receiver for the stats broadcast.
 * Each broadcast carrying a PutDataRequest has its bytes parsed into a DataMap, added to the
 * manager's totals, and then a DailyCheckinTask is started, which runs both daily check-ins in the
 * background. The receiver is unregistered in onDestroy.
 */
package com.motorola.loop.analytics;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataRequest;

/**
 * Service to receive the stats for the complication from wear
 */
public class CheckinServiceGA extends Service {

    private static final String TAG = CheckinServiceGA.class.getSimpleName();
    private CheckinManager mCheckinManager = null;
    private Context mContext = null;


    @Override
    public void onCreate() {
        Log.i(TAG, "Service onCreate");
        super.onCreate();
        mContext = getApplicationContext();
        // Must run before any broadcast arrives, because the receiver and dailyCheckinGA reach the
        // manager through getInstance.
        mCheckinManager = CheckinManager.init(this);
        registerBroadcastReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is ignored because the work happens in the receiver; START_STICKY asks the
        // system to recreate the service after it is killed, which registers the receiver again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service onDestroy");
        super.onDestroy();
        unregisterBroadcastReceiver();
    }

    /**
     * Binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.i(TAG, "action " + action);
            if (action.equals("com.motorola.loop.analytics.ACTION_COMPLICATION_STATS")) {
                DataMap mapData;
                Parcelable p = intent.getParcelableExtra("data_item_changed");
                // An extra that is missing or of another type is skipped without any logging.
                if (p instanceof PutDataRequest) {
                    PutDataRequest pdr = (PutDataRequest) p;
                    mapData = DataMap.fromByteArray(pdr.getData());
                    mCheckinManager.getInstance().setComplicationStats(mapData);
                    // Each stats broadcast triggers both check-ins, so complication totals are
                    // logged and cleared right after they are added.
                    new DailyCheckinTask().execute();
                }
            }
        }

    };

    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.loop.analytics.ACTION_COMPLICATION_STATS");
        registerReceiver(mReceiver, filter);
    }

    private void unregisterBroadcastReceiver() {
        unregisterReceiver(mReceiver);
    }

    /**
     * Static so DailyCheckinTask can call it without a service reference; it needs
     * CheckinManager.init to have run, or getInstance returns null.
     */
    public static synchronized void dailyCheckinGA() {
        CheckinManager.getInstance().dailyCheckinGA();
    }

}
