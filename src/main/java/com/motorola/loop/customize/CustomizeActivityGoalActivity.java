/*
 * Lists a fixed set of activity-goal choices and stores the tapped one as the leftComplication of
 * the face named in the KEY_WATCHFACE extra. onResume scrolls the list to the row of the current
 * value, mapped through Constants.Complication. onClick maps the row back to a complication, saves
 * on the calling thread and closes. The header follows the list's scroll the same way as in
 * CustomizeActivity.
 */
package com.motorola.loop.customize;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.widget.TextView;

import com.motorola.loop.Constants;
import com.motorola.loop.WatchFaceDescription;
import com.motorola.targetnotif.R;

public class CustomizeActivityGoalActivity extends Activity implements WearableListView.ClickListener, WearableListView.OnScrollListener {

    private static final String TAG = "CustomizeActivityGoalActivity";
    WearableListView mListView;
    String mWatchFaceName;
    private TextView mHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loop_customize);
        mListView = (WearableListView) findViewById(R.id.wearable_list);
        mListView.setClickListener(this);
        mListView.addOnScrollListener(this);
        mWatchFaceName = getIntent().getStringExtra(CustomizeActivity.KEY_WATCHFACE);
        mHeader = (TextView) findViewById(R.id.header);
        mHeader.setText(R.string.customize_activity_goal);

        int namesArrayID = R.array.minimal2_activity_names;
        int iconsArrayID = R.array.minimal2_activity_icons;

        String[] names = getResources().getStringArray(namesArrayID);
        TypedArray icons = getResources().obtainTypedArray(iconsArrayID);
        CustomizeAdapter adapter = new CustomizeAdapter(this, names, icons, mWatchFaceName);
        mListView.setAdapter(adapter);

    }


    @Override
    protected void onResume() {
        super.onResume();
        WatchFaceDescription wfd = WatchFaceDescription.loadWatchFaceDescription(this, mWatchFaceName);
        Constants.Complication currComplication = wfd.leftComplication;
        // A face with no saved choice is treated as NONE, so the position lookup always gets a
        // value.
        if (currComplication == null) {
            currComplication = Constants.Complication.NONE;
        }
        int position = Constants.Complication.getActivityPosition(currComplication);
        mListView.scrollToPosition(position);
    }

    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
        int position = viewHolder.getPosition();
        // Reloads the description on each tap and changes only leftComplication, so other saved
        // fields are written back unchanged.
        WatchFaceDescription wfd = WatchFaceDescription.loadWatchFaceDescription(this, mWatchFaceName);
        Constants.Complication complication = Constants.Complication.getActivityComplication(position);
        wfd.leftComplication = complication;
        String xml = WatchFaceDescription.createWatchfaceDescriptionXML(wfd, null);
        WatchFaceDescription.saveWatchFaceDescription(this, mWatchFaceName, xml);

        finish();
    }

    @Override
    public void onTopEmptyRegionClick() {

    }

    @Override
    public void onScroll(int scroll) {

    }

    @Override
    public void onAbsoluteScrollChange(int scroll) {
        // Same clamp as the main menu: the header moves up by the scroll and never below its
        // place.
        float newTranslation = Math.min(-scroll, 0);
        mHeader.setTranslationY(newTranslation);
    }

    @Override
    public void onScrollStateChanged(int scrollState) {

    }

    @Override
    public void onCentralPositionChanged(int centralPosition) {

    }
}
