/*
 * Centers iconPosition and puts okGooglePosition at the bottom in mBgSettings, then calls the base
 * onCreate.
 */
package com.motorola.loop;

import android.view.Gravity;

public class Dials2Activity extends WatchFaceActivity {
    @Override
    public void onCreate() {
        mBgSettings.iconPosition = Gravity.CENTER;
        mBgSettings.okGooglePosition = Gravity.BOTTOM;
        super.onCreate();
    }
}
