/*
 * Revolve watch face that centers the icons, puts okGooglePosition at the bottom and sets peekMode
 * to 0, all before super.onCreate() runs.
 */
package com.motorola.loop;

import android.view.Gravity;

public class RevolveActivity extends WatchFaceActivity{
    public RevolveActivity() {
    }

    @Override
    public void onCreate() {
        mBgSettings.iconPosition = Gravity.CENTER;
        mBgSettings.okGooglePosition = Gravity.BOTTOM;
        mBgSettings.peekMode = 0;
        super.onCreate();
    }
}
