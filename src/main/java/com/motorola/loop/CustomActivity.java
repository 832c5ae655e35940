/*
 * Sets okGooglePosition and iconPosition in mBgSettings to top, then calls the base onCreate.
 */
package com.motorola.loop;

import android.view.Gravity;

public class CustomActivity extends WatchFaceActivity {
    @Override
    public void onCreate() {
        mBgSettings.okGooglePosition = Gravity.TOP;
        mBgSettings.iconPosition = Gravity.TOP;
        super.onCreate();
    }
}
