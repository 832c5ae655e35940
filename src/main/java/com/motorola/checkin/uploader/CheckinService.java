/*
 * Android service that hosts the checkin uploader: onCreate builds and initializes the Android
 * platform and then the core on it, and onDestroy shuts the platform down.
 */
package com.motorola.checkin.uploader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CheckinService extends Service {

    private BcsCore            _core;
    private IBcsPlatform       _platform;
    private IBcsPlatform.Logger      _log;

    @Override
    public void onCreate()
    {
        super.onCreate();
        _platform   = new BcsPlatformAndroid(this);
        _platform.init();
        _core       = new BcsCore(_platform);
        _log = _platform.getLogger();
        _log.i("CWCheckin", "service created");
    }

    @Override 
    public void onStart(Intent intent, int startId){ 
        
        _log.i("CWCheckin", "service started");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, flags);
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        _log.d("CWCheckin", "service destroyed");
        _platform.shutdown();
    }


}
