/*
 * Lets the user pick the complication for one dial slot of the watch face named by the "watchface"
 * extra. The slot comes from the "dial_location" extra. onCreate fills the list with every
 * installed complication. The first onResume scrolls to the slot's saved choice, and each onResume
 * records that choice in mStartComp. A click writes the new choice into the loaded description and
 * saves it on a background task, then opens a follow-up screen for world time or weather, or
 * closes. If the world-time region screen comes back without RESULT_OK, the slot's earlier
 * complication is written back.
 */
package com.motorola.loop.customize;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.widget.TextView;

import com.motorola.loop.BaseEngine;
import com.motorola.loop.Constants;
import com.motorola.loop.WatchFaceDescription;
import com.motorola.loop.touchTargets.TouchTargetManager;
import com.motorola.loop.touchTargets.TouchTargetPkgInfo;
import com.motorola.loop.utils.Log;
import com.motorola.targetnotif.R;

public class CustomizeComplicationActivity extends Activity
        implements WearableListView.ClickListener, WearableListView.OnScrollListener {
    private static final String TAG = "CustomizeComplicationActivity";

    private WearableListView mListView;
    private TextView mHeader;
    /**
     * Dial slot: 1 is left, 2 is the center field (titled as the bottom dial) and 3 is right. Any
     * other value leaves every switch below without effect.
     */
    private int mDial;

    private String mWatchFaceName;

    /**
     * Complication in this slot as of the latest onResume, with null replaced by NONE.
     * onActivityResult writes it back when no time zone is chosen.
     */
    private Constants.Complication mStartComp;

    /**
     * Stays true only until the first onResume, so the list jumps to the saved choice once and
     * keeps the user's position after returning from a follow-up screen.
     */
    private boolean mFirst;

    /**
     * Request code that onActivityResult matches for the region picker started for world time.
     */
    private final static int TIME_ZONE_REQUEST = 2;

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
        // Header text resource for the slot; an unknown slot is only logged.
        int string = 0;
        switch (mDial) {
            case 1:
                string = R.string.customize_left_dial;
                break;
            case 2:
                string = R.string.customize_bottom_dial;
                break;
            case 3:
                string = R.string.customize_right_dial;
                break;
            default:
                Log.e(TAG, "bad value for mDial: " + mDial);
                break;
        }
        mHeader.setText(string);

        mFirst = true;

        mListView.setAdapter(new ComplicationAdapter(this,
                TouchTargetManager.getInstance(getApplicationContext()).getAllInstalledComplications(),
                mWatchFaceName));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // get the current setting
        WatchFaceDescription desc = WatchFaceDescription.loadWatchFaceDescription(this, mWatchFaceName);
        // Reset on each resume. The switch then fetches the slot's complication type and its
        // string value; for APP_LAUNCH that string is the package name that onClick stores.
        mStartComp = null;
        String compType = "";
        switch (mDial) {
            case 1:
                mStartComp = desc.leftComplication;
                compType = desc.left;
                break;
            case 2:
                mStartComp = desc.centerComplication;
                compType = desc.center;
                break;
            case 3:
                mStartComp = desc.rightComplication;
                compType = desc.right;
                break;
        }
        // A slot with nothing saved counts as NONE, so the index lookup and any later restore
        // always have a value.
        if (mStartComp == null) {
            mStartComp = Constants.Complication.NONE;
        }
        if (mFirst) {
            mFirst = false;
            int scrollIndex;
            // App-launch rows can share one type, so they are located by the stored package
            // string; other complications are located by type alone.
            if (mStartComp == Constants.Complication.APP_LAUNCH) {
                scrollIndex = TouchTargetManager.getInstance(getApplicationContext()).getComplicationIndex(compType);
            } else {
                scrollIndex = TouchTargetManager.getInstance(getApplicationContext()).getComplicationIndex(mStartComp, null);
            }
            mListView.scrollToPosition(scrollIndex);
        }
    }

    @Override
    public void onClick(WearableListView.ViewHolder v) {
        v.getPosition();
        // Each row's tag carries its TouchTargetPkgInfo, which supplies the complication type and
        // package name.
        TouchTargetPkgInfo target = (TouchTargetPkgInfo) v.itemView.getTag();
        if (target == null) {
            Log.e(TAG, " Null tag received on clicked View");
            return;
        }

        // update and save the new face info
        WatchFaceDescription desc = WatchFaceDescription.loadWatchFaceDescription(this, mWatchFaceName);

        Constants.Complication comp = target.compType;
        String pkgName = target.packageName;
        switch (mDial) {
            case 1:
                desc.leftComplication = comp;
                // Only APP_LAUNCH overwrites the slot string; other types keep the old string, for
                // example a world-time city, until a follow-up screen replaces it.
                if (comp == Constants.Complication.APP_LAUNCH) {
                    desc.left = pkgName;
                }
                break;
            case 2:
                desc.centerComplication = comp;
                if (comp == Constants.Complication.APP_LAUNCH) {
                    desc.center = pkgName;
                }
                break;
            case 3:
                desc.rightComplication = comp;
                if (comp == Constants.Complication.APP_LAUNCH) {
                    desc.right = pkgName;
                }
                break;
        }

        String descXML = WatchFaceDescription.createWatchfaceDescriptionXML(desc, null);
        // The save runs off the UI thread and then flags BaseEngine to reload this face.
        new SaveWatchFaceTask().execute(descXML);

        // World time waits for a result so a cancel can be undone. Weather opens its unit screen
        // and leaves this picker open underneath. Every other type closes here.
        if (comp == Constants.Complication.WORLD_TIME) {
            Intent intent;
            intent = new Intent(this, CustomizeRegionActivity.class);
            intent.putExtra("watchface", mWatchFaceName);
            intent.putExtra("dial_location", mDial);
            startActivityForResult(intent, TIME_ZONE_REQUEST);
        } else if (comp == Constants.Complication.WEATHER) {
            Intent intent;
            intent = new Intent(this, CustomizeWeatherActivity.class);
            intent.putExtra("watchface", mWatchFaceName);
            intent.putExtra("dial_location", mDial);
            startActivity(intent);
        } else {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK from the region chain closes this picker too. Any other result keeps it open
        // and restores only the complication type, saving on the UI thread.
        if (requestCode == TIME_ZONE_REQUEST) {
            if (resultCode != RESULT_OK) {
                // time zone not chosen: restore the previous complication
                WatchFaceDescription desc = WatchFaceDescription.loadWatchFaceDescription(this, mWatchFaceName);
                switch (mDial) {
                    case 1:
                        desc.leftComplication = mStartComp;
                        break;
                    case 2:
                        desc.centerComplication = mStartComp;
                        break;
                    case 3:
                        desc.rightComplication = mStartComp;
                        break;
                }
                String descXml = WatchFaceDescription.createWatchfaceDescriptionXML(desc, null);
                WatchFaceDescription.saveWatchFaceDescription(this, mWatchFaceName, descXml);
            } else {
                finish();
            }
        }
    }
    @Override
    public void onTopEmptyRegionClick() {
    }

    @Override
    public void onScroll(int offset) {
    }

    @Override
    public void onAbsoluteScrollChange(int scroll) {
        // The header rides up with the list; min with 0 stops it moving down. Scroll 30 gives -30,
        // and scroll -10 gives 0.
        float newTranslation = Math.min(-scroll, 0);
        mHeader.setTranslationY(newTranslation);
    }

    @Override
    public void onScrollStateChanged(int state) {
    }

    @Override
    public void onCentralPositionChanged(int centralPosition) {
    }

    /**
     * Saves the XML passed as the first argument, then sets the static BaseEngine fields naming
     * this face as needing an update.
     */
    private class SaveWatchFaceTask extends AsyncTask<String, Void, Void> {
        @Override
        public Void doInBackground(String... descXML) {
            WatchFaceDescription.saveWatchFaceDescription(CustomizeComplicationActivity.this, mWatchFaceName, descXML[0]);
            BaseEngine.mNeedUpdateWatchFace = true;
            BaseEngine.mUpdateWatchFaceName = mWatchFaceName;

            return null;
        }

    }
}
