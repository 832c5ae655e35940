/*
 * Lists the background choices for the watch face named by the "watchface" intent extra,
 * highlights the stored choice when shown, and on a tap writes that choice into the face's saved
 * description and closes. onCreate picks a pair of name and icon arrays per face and hands them to
 * CustomizeAdapter. onResume turns the stored color1 and theme into a list position. onClick turns
 * the tapped position back into theme, color1 and, for some faces, color2, then saves the
 * description as XML. For each face, the position-to-value mapping in onResume must stay the
 * inverse of the one in onClick.
 */
package com.motorola.loop.customize;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.widget.TextView;

import com.motorola.loop.WatchFaceDescription;
import com.motorola.targetnotif.R;

public class CustomizeBackgroundActivity extends Activity implements WearableListView.ClickListener, WearableListView.OnScrollListener {
    private static final String TAG = "CustomizeBackgroundActivity";
    private TextView mHeader;
    WearableListView mListView;
    String mWatchFaceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loop_customize);
        this.mHeader = (TextView) findViewById(R.id.header);
        this.mHeader.setText(R.string.customize_background);
        this.mListView = (WearableListView) findViewById(R.id.wearable_list);
        this.mListView.setClickListener(this);
        this.mListView.addOnScrollListener(this);
        // The extra must be present: every branch below calls equals on it.
        this.mWatchFaceName = getIntent().getStringExtra("watchface");
        int nameArrayId ;
        int iconArrayId;
        if (this.mWatchFaceName.equals("dials2")) {
            nameArrayId = R.array.dials2_background_names;
            iconArrayId = R.array.dials2_background_icons;
        } else if (this.mWatchFaceName.equals("roman")) {
            nameArrayId = R.array.roman_background_names;
            // Roman has its own labels but reuses the dials2 icon array.
            iconArrayId = R.array.dials2_background_icons;
        } else if (this.mWatchFaceName.equals("blossoms")) {
            nameArrayId = R.array.blossoms_background_names;
            iconArrayId = R.array.blossoms_background_icons;
        } else if (this.mWatchFaceName.equals("dials3")) {
            nameArrayId = R.array.dials3_background_names;
            iconArrayId = R.array.dials3_background_icons;
        } else if (this.mWatchFaceName.equals("dials4") || this.mWatchFaceName.equals("minimal3")) {
            nameArrayId = R.array.dials4_background_names;
            iconArrayId = R.array.dials4_background_icons;
        } else if (this.mWatchFaceName.equals("minimal2")) {
            nameArrayId = R.array.minimal2_background_names;
            iconArrayId = R.array.minimal2_background_icons;
        } else {
            nameArrayId = R.array.minimal_background_names;
            iconArrayId = R.array.minimal_background_icons;
        }
        String[] nameArray = getResources().getStringArray(nameArrayId);
        TypedArray iconArray = getResources().obtainTypedArray(iconArrayId);
        this.mListView.setAdapter(new CustomizeAdapter(this, nameArray, iconArray, this.mWatchFaceName));
    }

    @Override
    protected void onResume() {
        super.onResume();
        WatchFaceDescription desc = WatchFaceDescription.loadWatchFaceDescription(this, this.mWatchFaceName);
        if (this.mWatchFaceName.equals("dials2") || this.mWatchFaceName.equals("roman") || this.mWatchFaceName.equals("blossoms") || this.mWatchFaceName.equals("dials4") || this.mWatchFaceName.equals("minimal3") || this.mWatchFaceName.equals("minimal2")) {
            // These faces store color1 as position + 1 in onClick, so subtracting 1 gives the row;
            // for example, color1 3 scrolls to row 2.
            this.mListView.scrollToPosition(desc.color1 - 1);
        } else if (this.mWatchFaceName.equals("dials3")) {
            // For dials3, row 1 is the only light row. Otherwise color1 1 maps back to row 0 and
            // other values map to themselves, and anything outside 0 to 3 falls back to row 0; for
            // example, color1 2 scrolls to row 2.
            if (desc.theme.equals("light")) {
                this.mListView.scrollToPosition(1);
                return;
            }
            int scrollIndex = desc.color1 == 1 ? 0 : desc.color1;
            if (scrollIndex < 0 || scrollIndex > 3) {
                scrollIndex = 0;
            }
            this.mListView.scrollToPosition(scrollIndex);
        } else if (desc.theme.equals("light")) {
            this.mListView.scrollToPosition(1);
        }
    }

    @Override
    public void onClick(WearableListView.ViewHolder vh) {
        int colorIndex;
        int position = vh.getPosition();
        WatchFaceDescription desc = WatchFaceDescription.loadWatchFaceDescription(this, this.mWatchFaceName);
        if (this.mWatchFaceName.equals("dials2") || this.mWatchFaceName.equals("roman")) {
            // Rows 0 to 3 are light and row 4 onward is dark. Masking with 16777215 (0xFFFFFF)
            // keeps the low 24 RGB bits and drops the alpha byte of the ARGB color.
            if (position >= 4) {
                desc.theme = "dark";
            } else {
                desc.theme = "light";
            }
            desc.color1 = position + 1;
            if (this.mWatchFaceName.equals("roman")) {
                desc.color2 = getResources().getIntArray(R.array.roman_date_color)[position] & 16777215;
            }
        } else if (this.mWatchFaceName.equals("blossoms")) {
            // Only blossoms rows 6 and 7 are dark.
            if (position == 6 || position == 7) {
                desc.theme = "dark";
            } else {
                desc.theme = "light";
            }
            desc.color1 = position + 1;
            desc.color2 = getResources().getIntArray(R.array.blossoms_second_hand_color)[position] & 16777215;
        } else if (this.mWatchFaceName.equals("dials3")) {
            if (position == 1) {
                desc.theme = "light";
            } else {
                desc.theme = "dark";
            }
            // Rows 0 and 1 both store color1 1 and differ only in theme, which is how onResume
            // tells them apart.
            if (position == 0) {
                colorIndex = 1;
            } else {
                colorIndex = position;
            }
            desc.color1 = colorIndex;
        } else if (this.mWatchFaceName.equals("dials4") || this.mWatchFaceName.equals("minimal3")) {
            // Rows 7 and above are light; rows 0 to 6 are dark.
            if (position > 6) {
                desc.theme = "light";
            } else {
                desc.theme = "dark";
            }
            desc.color1 = position + 1;
        } else if (this.mWatchFaceName.equals("minimal2")) {
            if (position == 1) {
                desc.theme = "light";
            } else {
                desc.theme = "dark";
            }
            desc.color1 = position + 1;
        } else {
            // Fallback faces only switch theme: row 0 is dark, any other row is light. When no
            // accent matches color1, currIndex stays 0.
            int index;
            int[] colors;
            if (desc.theme.equals("light")) {
                colors = getResources().getIntArray(R.array.pascual_accent_light_1);
            } else {
                colors = getResources().getIntArray(R.array.pascual_accent_dark_1);
            }
            // Find the accent currently selected so it is kept across the theme switch
            int currIndex = 0;
            for (index = 0; index < colors.length; index++) {
                if ((colors[index] & 16777215) == desc.color1) {
                    currIndex = index;
                    break;
                }
            }
            if (position == 0) {
                desc.theme = "dark";
            } else {
                desc.theme = "light";
            }
            if (this.mWatchFaceName.equals("pascual")) {
                int[] color1, color2;
                if (desc.theme.equals("light")) {
                    color1 = getResources().getIntArray(R.array.pascual_accent_light_1);
                    color2 = getResources().getIntArray(R.array.pascual_accent_light_2);
                } else {
                    color1 = getResources().getIntArray(R.array.pascual_accent_dark_1);
                    color2 = getResources().getIntArray(R.array.pascual_accent_dark_2);
                }
                // Takes the same index from the new theme's lists. For example, accent index 2
                // under dark becomes pascual_accent_light_1[2] and _2[2] under light, so the
                // accent lists must all be at least as long as the index found.
                desc.color1 = color1[currIndex] & 16777215;
                desc.color2 = color2[currIndex] & 16777215;
            }
        }
        // Saves the description as XML, then finish() closes the screen.
        WatchFaceDescription.saveWatchFaceDescription(this, this.mWatchFaceName, WatchFaceDescription.createWatchfaceDescriptionXML(desc, null));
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
        // Moves the header up with the list: a scroll of 40 gives a translation of -40. A negative
        // scroll is clamped to 0, so the header never moves below its resting place.
        this.mHeader.setTranslationY((float) Math.min(-scroll, 0));
    }

    @Override
    public void onScrollStateChanged(int scrollState) {
    }

    @Override
    public void onCentralPositionChanged(int centralPosition) {
    }
}
