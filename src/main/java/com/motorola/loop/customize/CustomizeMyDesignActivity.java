/*
 * Lists the stored custom face ids with the private "faces" directory as the preview location. A
 * click moves the chosen id to the front of the stored order and returns RESULT_OK. The header
 * slides up as the list scrolls.
 */
package com.motorola.loop.customize;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.widget.TextView;

import com.motorola.loop.utils.CustomFaceHelper;
import com.motorola.targetnotif.R;

import java.io.File;

public class CustomizeMyDesignActivity extends Activity
        implements WearableListView.ClickListener, WearableListView.OnScrollListener {
    private static final String TAG = "CustomizeMyDesignActivity";

    WearableListView mListView;
    private TextView mHeader;

    /**
     * Ids in their stored order; list row positions index straight into this array.
     */
    String[] mCustomIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loop_mydesign_customize);

        mHeader = (TextView) findViewById(R.id.header);
        mHeader.setText(R.string.customize_recents);
        mListView = (WearableListView) findViewById(R.id.wearable_list);
        mListView.setClickListener(this);
        mListView.addOnScrollListener(this);

        mCustomIds = CustomFaceHelper.getCustomFaceIds(this);
        File customFiles = getDir("faces", Context.MODE_PRIVATE);
        // The adapter gets the directory path with a trailing separator.
        String customFacePath = customFiles.getPath() + File.separator;
        mListView.setAdapter(new MyDesignCustomizeAdapter(this, mCustomIds, customFacePath));
    }

    @Override
    public void onClick(WearableListView.ViewHolder v) {
        int position = v.getPosition();

        // move the chosen design to the front of the list
        if (mCustomIds.length > 0) {
            // A swap rather than a shift: with ids [a, b, c], clicking position 2 stores [c, b,
            // a]. The length check keeps index 0 off an empty array.
            String tmp = mCustomIds[0];
            mCustomIds[0] = mCustomIds[position];
            mCustomIds[position] = tmp;
            CustomFaceHelper.setCustomFaceIds(this, mCustomIds);
        }

        // RESULT_OK is returned even when there were no ids to reorder.
        setResult(RESULT_OK);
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
