/*
 * Shows one screen built from the open_source_activity layout, with no state or behavior beyond
 * inflating that layout.
 */
package com.motorola.loop.opensource;

import android.app.Activity;
import android.os.Bundle;

import com.motorola.targetnotif.R;

public class OpenSourceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.open_source_activity);
    }
}
