/*
 * Passes body-data updates from a BodyDataUtil to one subscribed IDataProviderClient.
 * startDataProvider creates the util, registers the listener and sets status to RUNNING. Only
 * after that does subscribeClient accept a client, and a new client replaces the previous one.
 * Each update the listener receives goes to the current client, and stopDataProvider detaches the
 * listener and releases the util.
 */
package com.motorola.loop.dataProviders;

import android.content.Context;

import com.motorola.loop.body.BodyDataUpdateListener;
import com.motorola.loop.body.BodyDataUtil;
import com.motorola.loop.data.complications.BodyComplicationData;
import com.motorola.loop.data.complications.ComplicationData;
import com.motorola.loop.utils.Log;

public class BodyDataProvider implements IDataProvider {
    private static final String TAG = BodyDataProvider.class.getSimpleName();

    private IDataProviderClient mClient = null;
    private Status mStatus = Status.PENDING;
    private BodyDataUtil mBodyDataUtil;
    private Context mContext;

    /**
     * Updates that arrive while no client is subscribed are dropped, not queued.
     */
    private BodyDataUpdateListener mBodyDataUpdateListener = new BodyDataUpdateListener() {

        @Override
        public void updateBodyData(BodyComplicationData bodyData) {
            Log.i(TAG, "body data update listener " + bodyData.toString());
            if (mClient != null) {
                mClient.onUpdate(bodyData);
            }
        }
    };

    @Override
    public int startDataProvider(Context context) {
        Log.i(TAG, "body startDataProvider");
        mContext = context;
        mBodyDataUtil = new BodyDataUtil(mContext);
        mBodyDataUtil.registerListener(mBodyDataUpdateListener);
        mStatus = Status.RUNNING;
        // At start the client is normally null, because subscribing requires RUNNING. It is
        // non-null only when a client from an earlier run was never unsubscribed, since
        // stopDataProvider leaves mClient set.
        if (mClient != null) {
            mClient.onStart(ERROR_NONE, ComplicationData.Type.BODYDATA);
        }
        return 0;
    }

    @Override
    public int stopDataProvider() {
        Log.i(TAG, "body stopDataProvider");
        mStatus = Status.STOPPED;
        // Requires startDataProvider to have run first, because mBodyDataUtil is only created
        // there.
        mBodyDataUtil.unregisterListener(mBodyDataUpdateListener);
        mBodyDataUtil.removeUtil();
        if (mClient != null) {
            mClient.onStop(ERROR_NONE, ComplicationData.Type.BODYDATA);
        }
        return 0;
    }

    @Override
    public <T extends Request> int subscribeClient(T request, IDataProviderClient client) {
        if (Status.RUNNING != mStatus) {
            Log.e(TAG,"ERROR: " + BodyDataProvider.class.getSimpleName()
                    + " not running, can't subscribe client. Start provider first.");
            return ERROR_PROVIDER_NOT_STARTED;

        }
        // Only one client is kept. A second subscriber replaces the first, which then receives no
        // more updates.
        mClient = client;
        return ERROR_NONE;
    }

    @Override
    public void unsubscribeClient(IDataProviderClient client) {
        if (client == null) {
            return;
        }
        // A client that is not the current one is ignored, so a replaced subscriber cannot
        // unsubscribe its successor.
        if (client == mClient) {
            mClient = null;
        }
    }

    @Override
    public <T extends Request> int requestSingleUpdate(T request, IDataProviderClient client) {
        // Single updates are not supported, so callers have to subscribe instead.
        throw new UnsupportedOperationException();
    }
}
