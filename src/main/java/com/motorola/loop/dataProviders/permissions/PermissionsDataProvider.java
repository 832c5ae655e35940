/*
 * Bridges in-process permission-change broadcasts to one subscribed client as permission
 * complication updates. The constructor builds a receiver that holds the provider only weakly.
 * startDataProvider registers that receiver with LocalBroadcastManager and marks the provider
 * RUNNING, and stopDataProvider unregisters it and marks it STOPPED. A client can subscribe only
 * while the provider is running, and each matching broadcast becomes a PermissionComplicationData
 * passed to that client.
 */
package com.motorola.loop.dataProviders.permissions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.motorola.loop.data.complications.ComplicationData;
import com.motorola.loop.data.complications.PermissionComplicationData;
import com.motorola.loop.dataProviders.IDataProvider;
import com.motorola.loop.dataProviders.IDataProviderClient;
import com.motorola.loop.dataProviders.Request;
import com.motorola.loop.utils.Log;

import java.lang.ref.WeakReference;

public class PermissionsDataProvider implements IDataProvider {
    static final String TAG = PermissionsDataProvider.class.getSimpleName();
    static final String PERMISSION_CHANGE = "com.motorola.loop.permission_change";

    public static final String KEY_PERMISSION = "com.motorola.loop.permission";

    /**
     * Starts as PENDING; only RUNNING lets clients subscribe and lets updates through onResult.
     */
    private IDataProvider.Status mStatus;
    /**
     * Holds a single client, so a second subscribe replaces the first.
     */
    private IDataProviderClient mClient;
    private PermissionsUpdateReceiver mPermissionsBroadcastReceiver;
    private final Context mContext;

    public PermissionsDataProvider(Context context) {
        mStatus = Status.PENDING;
        mContext = context;
        // The weak reference stops the registered receiver from keeping the provider alive on its
        // own.
        WeakReference<PermissionsDataProvider> providerWeakRef = new WeakReference<>(this);
        mPermissionsBroadcastReceiver= new PermissionsUpdateReceiver(providerWeakRef);
    }

    static class PermissionsUpdateReceiver extends BroadcastReceiver {
        private WeakReference<PermissionsDataProvider> mProviderWeakRef;

        public PermissionsUpdateReceiver(WeakReference<PermissionsDataProvider> providerWeakRef) {
            mProviderWeakRef = providerWeakRef;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && intent.getAction() != null) {
                Log.d(TAG, "PermissionsUpdateReceiver onReceive" + intent.getAction());
                String action = intent.getAction();
                String permissionName= intent.getStringExtra(KEY_PERMISSION);

                if (action.equals(PERMISSION_CHANGE)) {

                    // If the provider has already been collected, the broadcast is dropped.
                    if(mProviderWeakRef.get() == null) {
                        return;
                    }

                    // The name is null when the broadcast has no KEY_PERMISSION extra, and it is
                    // passed on unchanged.
                    PermissionComplicationData complicationData = new PermissionComplicationData(permissionName);
                    mProviderWeakRef.get().onResult(complicationData);
                }
            }
        }
    }

    /**
     * The update is dropped when the provider is not RUNNING or has no client, so broadcasts after
     * a stop reach no one.
     */
    final void onResult(PermissionComplicationData compData) {
        if(Status.RUNNING == mStatus) {
            if (mClient != null) {
                mClient.onUpdate(compData);
            }
        }
    }

    @Override
    public int startDataProvider(Context context) {
        Log.i(TAG, "startDataProvider Permissions");
        IntentFilter permissionFilter = new IntentFilter(PERMISSION_CHANGE);
        // Registers with the context given to the constructor; this method's own context argument
        // is not used.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mPermissionsBroadcastReceiver, permissionFilter);

        mStatus = IDataProvider.Status.RUNNING;
        // On a first start this is normally null, because subscribing requires RUNNING; after a
        // stop and restart the earlier client is still set and is notified.
        if (mClient != null) {
            mClient.onStart(0, ComplicationData.Type.PERMISSION);
        }

        return 0;
    }

    @Override
    public int stopDataProvider() {
        Log.i(TAG, "stopDataProvider Calendar");
        mStatus = IDataProvider.Status.STOPPED;

        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mPermissionsBroadcastReceiver);

        // Stopping does not clear the client; only unsubscribeClient does.
        if (mClient != null) {
            mClient.onStop(0, ComplicationData.Type.PERMISSION);
        }
        return 0;
    }

    @Override
    public <T extends Request> int subscribeClient(T request, IDataProviderClient client) {
        int error = 0;

        // Returns 3 and keeps the current client when the provider is not running, and returns 0
        // on success; the request is not used.
        if(Status.RUNNING != mStatus) {
            Log.e(TAG, "ERROR: "+PermissionsDataProvider.class.getSimpleName() +" not running, can't subscribe client. Start provider first.");
            error = 3;

        } else {
            mClient = client;
        }

        return error;
    }

    @Override
    public <T extends Request> int requestSingleUpdate(T request, IDataProviderClient client) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unsubscribeClient(IDataProviderClient client) {
        // Only the client that is currently subscribed can remove itself; a null or different
        // client changes nothing.
        if((null != client) && (client == mClient)) {
            mClient = null;
        }
    }

}
