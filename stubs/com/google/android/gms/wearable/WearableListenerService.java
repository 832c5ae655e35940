// Stand-in for Google Play services' WearableListenerService (com.google.android.gms.wearable):
// the stand-in's WearableNetwork starts the subclasses declared in the manifest and calls these.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onPeerConnected(Node peer) {
    }

    public void onPeerDisconnected(Node peer) {
    }

    void attachContext(Context base) {
        attachBaseContext(base);
    }
}
