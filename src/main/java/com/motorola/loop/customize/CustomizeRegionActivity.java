/*
 * Two-level world-clock city picker. Without a "region" extra it lists all regions, and a click
 * starts another instance for that region and waits for a result. With the extra, the region name
 * selects the region's name and abbreviation arrays. A click there saves the abbreviation into the
 * slot from "dial_location" and returns RESULT_OK. A RESULT_OK from the city level closes the
 * region level as well and passes RESULT_OK up to its caller.
 */
package com.motorola.loop.customize;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.widget.TextView;

import com.motorola.loop.WatchFaceDescription;
import com.motorola.loop.utils.Log;
import com.motorola.targetnotif.R;

public class CustomizeRegionActivity extends Activity
        implements WearableListView.ClickListener, WearableListView.OnScrollListener {
    private static final String TAG = "CustomizeRegionActivity";

    WearableListView mListView;
    private TextView mHeader;
    /**
     * Dial slot 1 to 3, or 0 when the extra is absent; in that case a city click saves nothing.
     */
    int mWorldClock;

    String mWatchFaceName;
    String mRegion;
    /**
     * Array of the names shown as rows.
     */
    int mNameArrayId;
    /**
     * Array parallel to the names; the entry at the clicked index is what gets saved. It is 0 when
     * no per-region array applies.
     */
    int mAbbreArrayId;

    /**
     * Extra holding a region's display name; its presence selects the city level.
     */
    public static final String KEY_REGION = "region";

    public static final int CITY_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loop_customize);

        mListView = (WearableListView) findViewById(R.id.wearable_list);
        mListView.setClickListener(this);
        mListView.addOnScrollListener(this);

        mWatchFaceName = getIntent().getStringExtra("watchface");
        mWorldClock = getIntent().getIntExtra("dial_location", 0);

        mHeader = (TextView) findViewById(R.id.header);

        if (getIntent().hasExtra(KEY_REGION)) { // one region
            mRegion = getIntent().getStringExtra(KEY_REGION);
            mHeader.setText(mRegion);
            // Regions are matched against the localized region strings, so names in the top-level
            // list must equal these strings exactly.
            if (mRegion.equals(getString(R.string.customize_africa))) {
                mNameArrayId = R.array.chrono_customize_regions_africa;
                mAbbreArrayId = R.array.chrono_customize_regions_africa_names;
            } else if (mRegion.equals(getString(R.string.customize_america))) {
                mNameArrayId = R.array.chrono_customize_regions_america;
                mAbbreArrayId = R.array.chrono_customize_regions_america_names;
            } else if (mRegion.equals(getString(R.string.customize_asia))) {
                mNameArrayId = R.array.chrono_customize_regions_asia;
                mAbbreArrayId = R.array.chrono_customize_regions_asia_names;
            } else if (mRegion.equals(getString(R.string.customize_atlantic))) {
                mNameArrayId = R.array.chrono_customize_regions_atlantic;
                mAbbreArrayId = R.array.chrono_customize_regions_atlantic_names;
            } else if (mRegion.equals(getString(R.string.customize_australia))) {
                mNameArrayId = R.array.chrono_customize_regions_australia;
                mAbbreArrayId = R.array.chrono_customize_regions_australia_names;
            } else if (mRegion.equals(getString(R.string.customize_europe))) {
                mNameArrayId = R.array.chrono_customize_regions_europe;
                mAbbreArrayId = R.array.chrono_customize_regions_europe_names;
            } else if (mRegion.equals(getString(R.string.customize_pacific))) {
                mNameArrayId = R.array.chrono_customize_regions_pacific;
                mAbbreArrayId = R.array.chrono_customize_regions_pacific_names;
            } else {
                // An unrecognized name shows the full region list again, with no abbreviation
                // array.
                mNameArrayId = R.array.chrono_customize_regions;
                mAbbreArrayId = 0;
            }
        } else {
            // list of all regions
            mRegion = null;
            mHeader.setText(R.string.customize_region);
            mNameArrayId = R.array.chrono_customize_regions;
            mAbbreArrayId = 0;
        }

        // Every row in both levels uses the same world-clock icon.
        int id = R.drawable.ic_menu_world_clock;

        String[] names = getResources().getStringArray(mNameArrayId);
        mListView.setAdapter(new CustomizeAdapter(this, names, id, mWatchFaceName));

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel from the city level keeps this region list open so another region can be
        // picked.
        if (requestCode == CITY_REQUEST && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(WearableListView.ViewHolder v) {
        int position = v.getPosition();

        if (mRegion == null) {
            String[] names = getResources().getStringArray(mNameArrayId);
            // Launch new activity
            Class<CustomizeRegionActivity> destClass = CustomizeRegionActivity.class;
            Intent intent = new Intent(this, destClass);
            intent.putExtra("watchface", mWatchFaceName);
            // The displayed name is passed on, and the child's onCreate matches it against the
            // region strings.
            intent.putExtra(KEY_REGION, names[position]);
            // The slot is forwarded only when set; otherwise the child reads the default 0.
            if (mWorldClock != 0) {
                intent.putExtra("dial_location", mWorldClock);
            }
            startActivityForResult(intent, CITY_REQUEST);
        } else {
            // Without a slot, the city level closes with no result, so the region level it returns
            // to stays open.
            if (mWorldClock != 0) {
                String[] abbs = getResources().getStringArray(mAbbreArrayId);
                // update watch face desc
                WatchFaceDescription desc = WatchFaceDescription.loadWatchFaceDescription(this, mWatchFaceName);
                switch (mWorldClock) {
                    case 1:
                        // The abbreviation comes from the same index as the clicked name row.
                        desc.left = abbs[position];
                        break;
                    case 2:
                        desc.center = abbs[position];
                        break;
                    case 3:
                        desc.right = abbs[position];
                        break;
                    default:
                        Log.e(TAG, "bad value for mWorldClock: " + mWorldClock);
                        break;
                }
                String descXml = WatchFaceDescription.createWatchfaceDescriptionXML(desc, null);
                WatchFaceDescription.saveWatchFaceDescription(this, mWatchFaceName, descXml);
                // This RESULT_OK is what makes the region level close in onActivityResult.
                setResult(RESULT_OK);
            }
            finish();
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
