/*
 * Roman watch face that puts the icons at the top and okGooglePosition at the bottom, leaving
 * peekMode unchanged, before super.onCreate().
 */
package com.motorola.loop;

import android.view.Gravity;

public class RomanActivity extends WatchFaceActivity{
    public RomanActivity() {
    }

    @Override
    public void onCreate() {
        mBgSettings.iconPosition = Gravity.TOP;
        mBgSettings.okGooglePosition = Gravity.BOTTOM;
        super.onCreate();
    }
}
