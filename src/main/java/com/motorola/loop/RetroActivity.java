/*
 * Retro watch face that sets peekMode to 0 and puts okGooglePosition and iconPosition at
 * Gravity.TOP before super.onCreate() runs.
 */
package com.motorola.loop;

import android.view.Gravity;

public class RetroActivity extends WatchFaceActivity{
    public RetroActivity() {
    }

    @Override
    public void onCreate() {
        mBgSettings.peekMode = 0;
        mBgSettings.okGooglePosition = Gravity.TOP;
        mBgSettings.iconPosition = Gravity.TOP;
        super.onCreate();
    }
}
