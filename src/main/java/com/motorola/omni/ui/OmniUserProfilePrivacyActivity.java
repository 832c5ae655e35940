/*
 * Shows the privacy text resource as the whole screen, in a padded text view that scrolls when the
 * text is taller than the display.
 */
package com.motorola.omni.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.motorola.loop.plugin.xclockplugin.R;

/**
 * Tells what the wellness profile is used for and what cloud sync stores.
 */
public class OmniUserProfilePrivacyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(R.string.profile_privacy_text);
        // Converts 16 dp to pixels; at a display density of 2.0 this gives 32 pixels on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
