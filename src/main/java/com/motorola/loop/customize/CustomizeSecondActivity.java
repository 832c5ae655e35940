/*
 * Confirmation screen for the sweeping second hand of the face named by "watchface". confirm loads
 * the description, sets sweepSecond to true, saves it and closes. cancel closes without saving.
 * Both take a View, in the form of click handlers.
 */
package com.motorola.loop.customize;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.motorola.loop.WatchFaceDescription;
import com.motorola.targetnotif.R;

/**
 * Confirmation before saving second hand
 */
public class CustomizeSecondActivity extends Activity {
    private static final String TAG = "CustomizeSecondActivity";

    private String mWatchFaceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.second_confirmation);

        mWatchFaceName = getIntent().getStringExtra("watchface");
    }

    public void confirm(View view) {
        // update the watch face settings
        WatchFaceDescription desc = WatchFaceDescription.loadWatchFaceDescription(this, mWatchFaceName);

        // This screen only ever turns the sweep on.
        desc.sweepSecond = true;

        String descXml = WatchFaceDescription.createWatchfaceDescriptionXML(desc, null);
        WatchFaceDescription.saveWatchFaceDescription(this, mWatchFaceName, descXml);

        finish();
    }

    public void cancel(View view) {
        finish();
    }
}
