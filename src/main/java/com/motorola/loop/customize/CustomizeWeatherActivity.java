/*
 * Switches the weather temperature unit for one dial slot of the face named by "watchface". The
 * list is built from the weather name and icon arrays, and the adapter also receives the slot.
 * Each click flips the clicked row's two-line state and saves "Celsius" or "Fahrenheit" into the
 * slot's string. The screen stays open, so repeated taps keep toggling.
 */
package com.motorola.loop.customize;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.widget.TextView;

import com.motorola.loop.WatchFaceDescription;
import com.motorola.targetnotif.R;

public class CustomizeWeatherActivity extends Activity
        implements WearableListView.ClickListener, WearableListView.OnScrollListener {
    private static final String TAG = "CustomizeWeatherActivity";

    WearableListView mListView;
    private TextView mHeader;
    /**
     * Slot 1 to 3. Any other value makes a click save the description unchanged.
     */
    int mDial;

    String mWatchFaceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loop_customize);

        mListView = (WearableListView) findViewById(R.id.wearable_list);
        mListView.setClickListener(this);
        mListView.addOnScrollListener(this);

        mWatchFaceName = getIntent().getStringExtra("watchface");
        mDial = getIntent().getIntExtra("dial_location", 0);

        mHeader = (TextView) findViewById(R.id.header);
        mHeader.setText(R.string.customize_dial_weather);

        int namesId = R.array.dials3_weather_names;
        int iconsId = R.array.dials3_weather_icons;

        String[] names = getResources().getStringArray(namesId);
        TypedArray icons = getResources().obtainTypedArray(iconsId);
        // Unlike the number-style list, this adapter also receives the dial slot.
        mListView.setAdapter(new CustomizeAdapter(this, names, icons, mWatchFaceName, mDial));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // get the current setting
        WatchFaceDescription desc = WatchFaceDescription.loadWatchFaceDescription(this, mWatchFaceName);
        String currentWeather = null;
        switch (mDial) {
            case 1:
                currentWeather = desc.left;
                break;
            case 2:
                currentWeather = desc.center;
                break;
            case 3:
                currentWeather = desc.right;
                break;
        }
    }

    @Override
    public void onClick(WearableListView.ViewHolder v) {
        // Every row holder must be a TwoLinesItemViewHolder, or the cast throws.
        CustomizeAdapter.TwoLinesItemViewHolder tlivh = (CustomizeAdapter.TwoLinesItemViewHolder) v;
        // The stored unit follows the old state: true flips to false and saves "Celsius", while
        // false flips to true and saves "Fahrenheit".
        boolean currentFahrenheit = tlivh.getState();
        tlivh.setState(!currentFahrenheit, this);

        // update watch face desc
        WatchFaceDescription desc = WatchFaceDescription.loadWatchFaceDescription(this, mWatchFaceName);
        String toSet = currentFahrenheit ? "Celsius" : "Fahrenheit";
        switch (mDial) {
            case 1:
                desc.left = toSet;
                break;
            case 2:
                desc.center = toSet;
                break;
            case 3:
                desc.right = toSet;
                break;
        }
        // Each tap saves on the UI thread, with no BaseEngine update flag set here.
        String descXml = WatchFaceDescription.createWatchfaceDescriptionXML(desc, null);
        WatchFaceDescription.saveWatchFaceDescription(this, mWatchFaceName, descXml);
    }

    @Override
    public void onTopEmptyRegionClick() {
    }

    @Override
    public void onScroll(int offset) {
    }

    @Override
    public void onAbsoluteScrollChange(int scroll) {
        // The header moves up with the list and never below its resting place.
        float newTranslation = Math.min(-scroll, 0);
        mHeader.setTranslationY(newTranslation);
    }

    @Override
    public void onScrollStateChanged(int state) {
    }

    @Override
    public void onCentralPositionChanged(int centralPosition) {
    }
}
