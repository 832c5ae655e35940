/*
 * Sets okGooglePosition and iconPosition to top and turns on touchEvents in mBgSettings before
 * calling the base onCreate.
 */
package com.motorola.loop;

import android.view.Gravity;

public class Dials3Activity extends WatchFaceActivity {
    @Override
    public void onCreate() {
        mBgSettings.okGooglePosition = Gravity.TOP;
        mBgSettings.iconPosition = Gravity.TOP;
        mBgSettings.touchEvents = true;
        super.onCreate();
    }
}
