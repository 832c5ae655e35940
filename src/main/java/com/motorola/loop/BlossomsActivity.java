package com.motorola.loop;

import android.view.Gravity;

/**
 * Class to handle the watch face functions
 */
public class BlossomsActivity extends WatchFaceActivity {

    @Override
    public void onCreate() {
        // Both positions are set before super.onCreate() so they are already in place when the
        // base onCreate() runs.
        mBgSettings.iconPosition = Gravity.CENTER;
        mBgSettings.okGooglePosition = Gravity.BOTTOM;
        super.onCreate();
    }
}
