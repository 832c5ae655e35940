/*
 * Shows a list of dock colour choices under a header that scrolls away with the list. onCreate
 * loads the colour names and icons from resource arrays and passes them to
 * DockColorCustomizeAdapter. A tap saves the tapped row's position as the dock ring colour index
 * and closes the activity. The scroll callbacks are registered only to move the header; the other
 * listener methods do nothing.
 */
package com.motorola.loop.dockMode;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.widget.TextView;

import com.motorola.loop.utils.DockModeUtils;
import com.motorola.targetnotif.R;

public class DockCustomizeColorActivity extends Activity implements WearableListView.ClickListener,
        WearableListView.OnScrollListener{
    WearableListView mListView;
    private TextView mHeader;
    private static final String TAG = "DockCustomizeColorActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loop_customize);

        mHeader = (TextView) findViewById(R.id.header);
        mHeader.setText(R.string.dock_mode_color);

        // Get the list component from the layout of the activity
        mListView = (WearableListView) findViewById(R.id.wearable_list);
        // The activity registers itself for both clicks and scrolls; the scroll events move
        // mHeader in onAbsoluteScrollChange.
        mListView.setClickListener(this);
        mListView.addOnScrollListener(this);

        // Assign an adapter to the list
        int nameArrayId = R.array.dock_mode_color_names;
        int iconArrayId = R.array.dock_mode_color_icons;
        String[] nameArray = getResources().getStringArray(nameArrayId);
        TypedArray iconArray = getResources().obtainTypedArray(iconArrayId);
        mListView.setAdapter(new DockColorCustomizeAdapter(this, nameArray, iconArray));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {

        // The saved index is the adapter position of the tapped row, and finish() returns to the
        // caller right after saving.
        DockModeUtils.saveDocRingColorIndex(viewHolder.getPosition(), this);
        finish();
    }

    @Override
    public void onTopEmptyRegionClick() {

    }


    @Override
    public void onScroll(int i) {

    }

    @Override
    public void onAbsoluteScrollChange(int scroll) {
        // Scroll so the header moves at normal scroll speed until it is out of view. Then don't
        // move it anymore; leave it at the top.
        float newTranslation = Math.min(-scroll, 0);
        // Math.min(-scroll, 0) keeps the header at or above its layout place: a scroll of 40 gives
        // -40, and a negative scroll such as -10 gives 0, not +10.
        mHeader.setTranslationY(newTranslation);
    }

    @Override
    public void onScrollStateChanged(int i) {

    }

    @Override
    public void onCentralPositionChanged(int i) {

    }
}
