package com.motorola.loop;

import android.view.Gravity;

/**
 * Class to handle the watch face functions
 */
public class ClassicActivity extends WatchFaceActivity {

    @Override
    public void onCreate() {
        // Set before super.onCreate(). Unlike the other faces, this one puts the icon at the top
        // and turns touch events on.
        mBgSettings.iconPosition = Gravity.TOP;
        mBgSettings.okGooglePosition = Gravity.BOTTOM;
        mBgSettings.touchEvents = true;
        super.onCreate();
    }
}
