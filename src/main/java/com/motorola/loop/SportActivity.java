/*
 * Sport watch face that puts the icons and okGooglePosition at the top and turns on touchEvents,
 * all before super.onCreate() runs.
 */
package com.motorola.loop;

import android.view.Gravity;

public class SportActivity extends WatchFaceActivity{

    public SportActivity() {
    }
    @Override
    public void onCreate() {
        mBgSettings.iconPosition = Gravity.TOP;
        mBgSettings.okGooglePosition = Gravity.TOP;
        mBgSettings.touchEvents = true;
        super.onCreate();
    }
}
