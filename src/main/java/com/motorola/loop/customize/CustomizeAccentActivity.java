/*
 * Lets the user pick an accent color for the watch face named by the "watchface" intent extra.
 * onCreate fills the list from name and icon arrays chosen by face. onResume reloads the saved
 * face description and scrolls to the row whose colors match it. onClick writes the chosen row's
 * colors into the description, saves it as XML and closes the screen. Three schemes apply:
 * digital, revolve and pascual store a pair of colors from parallel arrays; dials4 and minimal3
 * store the 1-based row number in color2; every other face takes a single color from the minimal
 * array.
 */
package com.motorola.loop.customize;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.widget.TextView;

import com.motorola.loop.WatchFaceDescription;
import com.motorola.targetnotif.R;

public class CustomizeAccentActivity extends Activity implements
        WearableListView.ClickListener, WearableListView.OnScrollListener{
    private static final String TAG = "CustomizeAccentActivity";
    WearableListView mListView;
    private TextView mHeader;
    String mWatchFaceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loop_customize);

        mHeader = (TextView) findViewById(R.id.header);
        mHeader.setText(R.string.customize_accent);
        mListView = (WearableListView) findViewById(R.id.wearable_list);
        mListView.setClickListener(this);
        mListView.addOnScrollListener(this);
        // The extra must be present, because a null name throws at the first equals call below.
        mWatchFaceName  = getIntent().getStringExtra("watchface");

        int nameResId;
        int iconResId;

        if (mWatchFaceName.equals("digital")) {
            nameResId = R.array.digital_accent_names;
            iconResId = R.array.digital_accent_icons;
        } else if (mWatchFaceName.equals("dials4") || mWatchFaceName.equals("minimal3")) {
            nameResId = R.array.dials4_accent_names;
            iconResId = R.array.dials4_accent_icons;
        } else {
            nameResId = R.array.minimal_accent_names;
            iconResId = R.array.minimal_accent_icons;
        }

        // Row positions follow these arrays, and onResume and onClick use the same positions as
        // indexes into the color arrays.
        String[] mNames = getResources().getStringArray(nameResId);
        TypedArray mIcons = getResources().obtainTypedArray(iconResId);

        mListView.setAdapter(new CustomizeAdapter(this, mNames, mIcons, mWatchFaceName));
    }

    @Override
    protected void onResume() {
        super.onResume();

        WatchFaceDescription watchface = WatchFaceDescription.loadWatchFaceDescription(this,
                mWatchFaceName);

        if (mWatchFaceName.equals("digital") || mWatchFaceName.equals("revolve") ||
                mWatchFaceName.equals("pascual")) {
            int[][] accentColors = pairedAccentColors(watchface);
            int[] accentColors1 = accentColors[0];
            int[] accentColors2 = accentColors[1];
            // The two arrays are paired by index and must be the same length; a row
            // matches only when both colors match.
            for (int i = 0; i < accentColors1.length; i++) {
                // Masking with 0xFFFFFF keeps only the low 24 RGB bits and drops alpha. For
                // example, 0xFF336699 becomes 0x336699, the same masked form onClick stores.
                int accentColor1 = accentColors1[i] & 0xFFFFFF;
                int accentColor2 = accentColors2[i] & 0xFFFFFF;
                if (watchface.color1 == accentColor1 && watchface.color2 == accentColor2) {
                    mListView.scrollToPosition(i);
                    // Stops at the first matching row. If no row matches, the list keeps its
                    // current position.
                    return;
                }
            }
        } else if (mWatchFaceName.equals("dials4") || mWatchFaceName.equals("minimal3")) {
            // color2 holds the row number plus one, as written by onClick, so a stored 3 scrolls
            // to row 2.
            mListView.scrollToPosition(watchface.color2 - 1);
        } else {
            int[] accentColors = getResources().getIntArray(R.array.minimal_accent_colors);
            int watchfaceColor;

            // dials3 and minimal2 keep their accent in color2 and all other faces keep it in
            // color1, mirroring how onClick writes them.
            if (watchface.watchface.equals("dials3") || watchface.watchface.equals("minimal2")) {
                watchfaceColor = watchface.color2;
            } else {
                watchfaceColor = watchface.color1;
            }

            for (int i = 0; i < accentColors.length; i++) {
                int accentColor = accentColors[i] & 0xFFFFFF;

                if (watchfaceColor == accentColor) {
                    mListView.scrollToPosition(i);
                    return;
                }
            }
        }
    }

    /**
     * The paired accent arrays of the digital, revolve and pascual faces (pascual's by theme):
     * element 0 holds the color1 entries and element 1 the color2 entries of each row.
     */
    private int[][] pairedAccentColors(WatchFaceDescription watchface) {
        int[] ids;
        if (mWatchFaceName.equals("digital")) {
            ids = new int[] {R.array.digital_accent_colors_1, R.array.digital_accent_colors_2};
        } else if (mWatchFaceName.equals("pascual") && watchface.theme.equals("light")) {
            ids = new int[] {R.array.pascual_accent_light_1, R.array.pascual_accent_light_2};
        } else if (mWatchFaceName.equals("pascual") && watchface.theme.equals("dark")) {
            ids = new int[] {R.array.pascual_accent_dark_1, R.array.pascual_accent_dark_2};
        } else {
            ids = new int[] {R.array.revolve_accent_colors_1, R.array.revolve_accent_colors_2};
        }
        return new int[][] {getResources().getIntArray(ids[0]), getResources().getIntArray(ids[1])};
    }

    @Override
    public void onClick(WearableListView.ViewHolder vh) {
        // The row position is the index into whichever color arrays the face uses, so it must lie
        // within those arrays.
        int index = vh.getPosition();

        WatchFaceDescription watchface = WatchFaceDescription.loadWatchFaceDescription(this,
                mWatchFaceName);

        if (mWatchFaceName.equals("digital") || mWatchFaceName.equals("revolve") ||
                mWatchFaceName.equals("pascual")) {
            int[][] accentColors = pairedAccentColors(watchface);
            int[] accentColorsArray1 = accentColors[0];
            int[] accentColorsArray2 = accentColors[1];

            int color1 = accentColorsArray1[index] & 0xFFFFFF;
            int color2 = accentColorsArray2[index] & 0xFFFFFF;
            watchface.color1 = color1;
            watchface.color2 = color2;
        } else if (mWatchFaceName.equals("dials4") || mWatchFaceName.equals("minimal3")) {
            // Stored 1-based, so row 0 saves color2 as 1; onResume subtracts 1 to find the row
            // again.
            watchface.color2 = index + 1;
        } else {
            int[] accentColors = getResources().getIntArray(R.array.minimal_accent_colors);
            int color = accentColors[index] & 0xFFFFFF;
            // color2 is always set here, while color1 is also set for every face except dials3 and
            // minimal2.
            watchface.color2 = color;

            if ("dials3".equals(mWatchFaceName) || "minimal2".equals(mWatchFaceName)) {
                // these watchface use the 2nd color
                // for accent stuff
            } else {
                // but all others use the first
                watchface.color1 = color;
            }
        }

        // The updated description is serialized to XML and saved under the face name, which is
        // what onResume loads next time.
        String description = WatchFaceDescription.createWatchfaceDescriptionXML(watchface, null);

        WatchFaceDescription.saveWatchFaceDescription(this, mWatchFaceName, description);
        CustomizeAccentActivity.this.finish();
    }

    @Override
    public void onTopEmptyRegionClick() {
    }

    @Override
    public void onScroll(int i) {

    }

    @Override
    public void onAbsoluteScrollChange(int i) {
        // The header moves up with the list. A scroll of 40 gives −40, lifting the header 40
        // pixels. A negative scroll such as −10 gives min(10, 0) = 0, so the header never moves
        // below its resting place.
        float newTransY = Math.min(-i, 0);
        mHeader.setTranslationY(newTransY);
    }

    @Override
    public void onScrollStateChanged(int i) {

    }

    @Override
    public void onCentralPositionChanged(int i) {

    }
}
