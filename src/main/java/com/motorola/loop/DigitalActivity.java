/*
 * Sets iconPosition and okGooglePosition in mBgSettings to top, then delegates to the base
 * onCreate.
 */
package com.motorola.loop;

import android.view.Gravity;

public class DigitalActivity extends WatchFaceActivity {
    @Override
    public void onCreate() {
        mBgSettings.iconPosition = Gravity.TOP;
        mBgSettings.okGooglePosition = Gravity.TOP;
        super.onCreate();
    }

}
