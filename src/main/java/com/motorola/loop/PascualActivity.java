/*
 * Puts iconPosition at the bottom and okGooglePosition at the top, and enables touchEvents in
 * mBgSettings, then calls the base onCreate.
 */
package com.motorola.loop;

import android.view.Gravity;

public class PascualActivity extends WatchFaceActivity {
    @Override
    public void onCreate() {
        mBgSettings.iconPosition = Gravity.BOTTOM;
        mBgSettings.okGooglePosition = Gravity.TOP;
        mBgSettings.touchEvents = true;
        super.onCreate();
    }
}
