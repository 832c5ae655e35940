/*
 * Lets the user choose between two numeral styles for the face named by the "watchface" extra.
 * Rows come from the classic number-style name and icon arrays. Each resume scrolls to row 1 when
 * the saved style is unset or "roman". A click saves "arabic" for row 0 and "roman" for any other
 * row, then closes.
 */
package com.motorola.loop.customize;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.widget.TextView;

import com.motorola.loop.WatchFaceDescription;
import com.motorola.targetnotif.R;

public class CustomizeNumberStyleActivity extends Activity
        implements WearableListView.ClickListener, WearableListView.OnScrollListener {
    private static final String TAG = "CustomizeNumberStyleActivity";

    WearableListView mListView;
    private TextView mHeader;

    String mWatchFaceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loop_customize);

        mListView = (WearableListView) findViewById(R.id.wearable_list);
        mListView.setClickListener(this);
        mListView.addOnScrollListener(this);

        mWatchFaceName = getIntent().getStringExtra("watchface");

        mHeader = (TextView) findViewById(R.id.header);
        mHeader.setText(R.string.customize_number_style);
        int namesId = R.array.classic_number_style_names;
        int iconsId = R.array.classic_number_style_icons;

        String[] names = getResources().getStringArray(namesId);
        TypedArray icons = getResources().obtainTypedArray(iconsId);
        mListView.setAdapter(new CustomizeAdapter(this, names, icons, mWatchFaceName));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // get the current setting
        WatchFaceDescription desc = WatchFaceDescription.loadWatchFaceDescription(this, mWatchFaceName);
        String currentStyle = desc.numerals;
        // This check runs on every resume. Any value other than null or "roman" leaves the list
        // where it is.
        if (currentStyle == null || currentStyle.equals("roman")) {
            // if unset or roman, highlight the roman entry
            mListView.scrollToPosition(1);
        }
    }

    @Override
    public void onClick(WearableListView.ViewHolder v) {
        v.getPosition();

        // update and save the new face info
        WatchFaceDescription desc = WatchFaceDescription.loadWatchFaceDescription(this, mWatchFaceName);
        // Only row 0 gives "arabic", so the name and icon arrays must list that style first. The
        // save happens on the UI thread before finish.
        if (v.getPosition() == 0) {
            desc.numerals = "arabic";
        } else {
            desc.numerals = "roman";
        }
        String descXml = WatchFaceDescription.createWatchfaceDescriptionXML(desc, null);
        WatchFaceDescription.saveWatchFaceDescription(this, mWatchFaceName, descXml);

        finish();
    }

    @Override
    public void onTopEmptyRegionClick() {
    }

    @Override
    public void onScroll(int offset) {
    }

    @Override
    public void onAbsoluteScrollChange(int scroll) {
        // The header follows the list up; min with 0 stops a negative scroll from pushing it down.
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
