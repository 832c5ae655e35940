/*
 * Shows the customize menu for one watch face, taking the face name from the launching intent's
 * action and choosing that face's row names and icons. Each tapped row, chosen by its position and
 * the face name, does one of three things: opens a sub-screen, flips a setting in place, or opens
 * the system complication provider chooser. Flipped settings follow the same cycle each time: load
 * the face's WatchFaceDescription, change one field, rebuild the XML and save it. A chooser result
 * is written to the left, center or right slot named by the dial remembered at tap time, and is
 * saved on a background task. onNewIntent rebuilds the menu for a new face, and onDestroy sends a
 * local reload broadcast.
 */
package com.motorola.loop.customize;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationHelperActivity;
import android.support.wearable.complications.ComplicationProviderInfo;
import android.support.wearable.view.WearableListView;
import android.util.Log;
import android.widget.TextView;

import com.motorola.loop.BaseEngine;
import com.motorola.loop.Constants;
import com.motorola.loop.MotoProxyClient;
import com.motorola.loop.WatchFaceDescription;
import com.motorola.loop.utils.Resources;
import com.motorola.targetnotif.R;

public class CustomizeActivity extends Activity implements WearableListView.ClickListener, WearableListView.OnScrollListener {

    private static final String TAG = "CustomizeActivity";
    public static final String KEY_WATCHFACE = "watchface";
    public static final String KEY_DIAL_LOCATION = "dial_location";
    /**
     * Request code for the my-design screen; an OK result from it also closes this menu.
     */
    private static final int MY_DESIGN_RECENTS = 1;

    /**
     * Set once the open-on-phone confirmation is launched, so the next onResume closes this menu
     * instead of showing it again.
     */
    private boolean mExitAnimation = false;
    /**
     * Reset to 0 on every click and set only for region or complication rows. It must still hold
     * its value when the chooser result arrives, because onActivityResult reads it to pick the
     * slot to fill.
     */
    private int mDialPosition;
    private TextView mHeader;
    private String mWatchFaceName;
    private CustomizeAdapter mAdapter;
    private static final int PROVIDER_CHOOSER_REQUEST_CODE = 222;
    /**
     * The DIAL_ values serve both as the KEY_DIAL_LOCATION extra and as the complication id passed
     * to the provider chooser; 0 means the row has no dial.
     */
    public static final int DIAL_LEFT = 1;
    public static final int DIAL_BOTTOM = 2;
    public static final int DIAL_RIGHT = 3;
    /**
     * Used as the component of the ComplicationProviderInfo request, so the chooser is asked on
     * behalf of the current face's class.
     */
    private Class mWatchFaceClass;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loop_customize);

        mHeader = (TextView) findViewById(R.id.header);
        mHeader.setText(R.string.customize);
        WearableListView listView = (WearableListView) findViewById(R.id.wearable_list);
        listView.setClickListener(this);
        listView.addOnScrollListener(this);
        // The face comes from the intent action rather than an extra, so one activity serves every
        // face through different actions.
        mWatchFaceName = Resources.getWatchFaceStringFromCustomizeAction(getIntent().getAction());
        mWatchFaceClass = Resources.getWatchFaceClassFromName(mWatchFaceName);
        initListView();
    }

    /**
     * Unknown face names fall back to the minimal arrays, and dials3 and dials4 share one set. Row
     * order in each names array must match the position branches in onClick, or taps run the wrong
     * action.
     */
    private void initListView() {
        WearableListView listView = (WearableListView) findViewById(R.id.wearable_list);

        int namesArrayID;
        int iconsArrayID;

        // determine menu items to display based on current watch face
        if(mWatchFaceName.equals("chrono")) {
            namesArrayID = R.array.chrono_customize_names;
            iconsArrayID = R.array.chrono_customize_icons;
        } else if(mWatchFaceName.equals("dials2")) {
            namesArrayID = R.array.dials2_customize_names;
            iconsArrayID = R.array.dials2_customize_icons;
        } else if (mWatchFaceName.equals("roman")) {
            namesArrayID = R.array.roman_customize_names;
            iconsArrayID = R.array.roman_customize_icons;
        } else if (mWatchFaceName.equals("classic")) {
            namesArrayID = R.array.classic_customize_names;
            iconsArrayID = R.array.classic_customize_icons;
        } else if (mWatchFaceName.equals("blossoms")) {
            namesArrayID = R.array.blossoms_customize_names;
            iconsArrayID = R.array.blossoms_customize_icons;
        } else if (mWatchFaceName.equals("custom")) {
            namesArrayID = R.array.custom_customize_names;
            iconsArrayID = R.array.custom_customize_icons;
        } else if (mWatchFaceName.equals("dials3") ||
            mWatchFaceName.equals("dials4")) {
            namesArrayID = R.array.dials3_customize_names;
            iconsArrayID = R.array.dials3_customize_icons;
        } else if (mWatchFaceName.equals("digital")) {
            namesArrayID = R.array.digital_customize_names;
            iconsArrayID = R.array.digital_customize_icons;
        } else if (mWatchFaceName.equals("minimal3")) {
            namesArrayID = R.array.minimal3_customize_names;
            iconsArrayID = R.array.minimal3_customize_icons;
        } else if (mWatchFaceName.equals("minimal2")) {
            namesArrayID = R.array.minimal2_customize_names;
            iconsArrayID = R.array.minimal2_customize_icons;
        } else if (mWatchFaceName.equals("sport")) {
            namesArrayID = R.array.sport_customize_names;
            iconsArrayID = R.array.sport_customize_icons;
        } else{
            namesArrayID = R.array.minimal_customize_names;
            iconsArrayID = R.array.minimal_customize_icons;
        }

        String[] names = getResources().getStringArray(namesArrayID);
        TypedArray icons = getResources().obtainTypedArray(iconsArrayID);
        mAdapter = new CustomizeAdapter(this, names, icons, mWatchFaceName);
        listView.setAdapter(mAdapter);
    }

    /**
     * The activity can be reused for another face; the layout manager is reset before initListView
     * swaps in the new adapter, so the new menu does not keep the previous face's list layout.
     */
    @Override
    protected void onNewIntent(Intent intent){
        mWatchFaceName = Resources.getWatchFaceStringFromCustomizeAction(intent.getAction());
        mWatchFaceClass = Resources.getWatchFaceClassFromName(mWatchFaceName);
        WearableListView listView = (WearableListView) findViewById(R.id.wearable_list);
        listView.resetLayoutManager();
        initListView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mExitAnimation) {
            finish();
        } else{
            // Only these faces rebind their rows on return, so rows that show a setting pick up
            // values a sub-screen may have just saved.
            if (mWatchFaceName.equals("chrono") ||
                    mWatchFaceName.equals("dials2") ||
                    mWatchFaceName.equals("classic") ||
                    mWatchFaceName.equals("dials3") ||
                    mWatchFaceName.equals("dials4") ||
                    mWatchFaceName.equals("minimal3") ||
                    mWatchFaceName.equals("minimal2") ||
                    mWatchFaceName.equals("sport")) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sent even when nothing changed; any local receiver of this action is told to reload.
        Intent newIntent = new Intent();
        newIntent.setAction("com.motorola.loop.reload");
        LocalBroadcastManager.getInstance(this).sendBroadcast(newIntent);
    }

    /**
     * Flips the row's shown state first, then toggles the saved date. SHOW becomes HIDE, and any
     * other value, HIDE included, becomes SHOW. The save runs on the calling thread.
     */
    private void handleDateOptionChange(WearableListView.ViewHolder vh) {
        flipMenuItem(vh);
        WatchFaceDescription wfDesc = WatchFaceDescription.loadWatchFaceDescription(this, mWatchFaceName);
        wfDesc.date = wfDesc.date == Constants.Date.SHOW ? Constants.Date.HIDE : Constants.Date.SHOW;
        String xml = WatchFaceDescription.createWatchfaceDescriptionXML(wfDesc, null);
        WatchFaceDescription.saveWatchFaceDescription(this, mWatchFaceName, xml);
    }

    /**
     * Turning sweep seconds off is an in-place toggle. Turning it on opens CustomizeSecondActivity
     * instead, so in that case the row is not flipped here and nothing is saved.
     */
    private void handleSecondHandOptionChange(WearableListView.ViewHolder vh) {
        WatchFaceDescription wfDesc = WatchFaceDescription.loadWatchFaceDescription(this, mWatchFaceName);
        if (wfDesc.sweepSecond) {
            flipMenuItem(vh);
            wfDesc.sweepSecond = false;
            String xml = WatchFaceDescription.createWatchfaceDescriptionXML(wfDesc, null);
            WatchFaceDescription.saveWatchFaceDescription(this, mWatchFaceName, xml);
        } else {
            Intent intent = new Intent(this, CustomizeSecondActivity.class);
            intent.putExtra(KEY_WATCHFACE, mWatchFaceName);
            startActivity(intent);
        }
    }

    /**
     * Same load, toggle and save cycle as the date option, applied to the notification count flag.
     */
    private void handleNotificationCountChange(WearableListView.ViewHolder vh) {
        flipMenuItem(vh);
        WatchFaceDescription wfDesc = WatchFaceDescription.loadWatchFaceDescription(this, mWatchFaceName);
        wfDesc.notificationCount = !wfDesc.notificationCount;
        String xml = WatchFaceDescription.createWatchfaceDescriptionXML(wfDesc, null);
        WatchFaceDescription.saveWatchFaceDescription(this, mWatchFaceName, xml);
    }

    private void handleStyleOptionChange(WearableListView.ViewHolder vh){
        flipMenuItem(vh);
        WatchFaceDescription wfDesc = WatchFaceDescription.loadWatchFaceDescription(this, mWatchFaceName);
        wfDesc.analog = !wfDesc.analog;
        String xml = WatchFaceDescription.createWatchfaceDescriptionXML(wfDesc, null);
        WatchFaceDescription.saveWatchFaceDescription(this, mWatchFaceName, xml);

    }
    /**
     * Assumes every toggle row uses TwoLinesItemViewHolder; any other holder type here throws
     * ClassCastException.
     */
    private void flipMenuItem(WearableListView.ViewHolder vh){
            CustomizeAdapter.TwoLinesItemViewHolder itemVH = (CustomizeAdapter.TwoLinesItemViewHolder) vh;
            if (!itemVH.getState())
                itemVH.setState(true, this);
            else
                itemVH.setState(false, this);
    }

    /**
     * Dispatches by row position and face name. For example, dials3 at position 3 sets
     * mDialPosition to DIAL_BOTTOM (2) and opens the chooser. dials2 at position 1 opens
     * CustomizeRegionActivity with a dial location of 1. A position with no branch for the current
     * face does nothing.
     */
    @Override
    public void onClick(WearableListView.ViewHolder vh) {
        Class activityToStart = null;
        int position = vh.getPosition();
        // Cleared here so a dial left from an earlier tap is never attached to a later launch.
        mDialPosition = 0;
        boolean startComplicationSelection = false;
        if (position == 0) {
            if (mWatchFaceName.equals("custom")) {
                activityToStart = CustomizeMyDesignActivity.class;
                Intent intent = new Intent(this, activityToStart);
                intent.putExtra(KEY_WATCHFACE, mWatchFaceName);
                // Started for a result and followed by a return, so the generic launch at the end
                // of this method does not also open the screen.
                startActivityForResult(intent, MY_DESIGN_RECENTS);
                return;
            } else {
                activityToStart = CustomizeBackgroundActivity.class;
            }
        } else if (position == 1) {
            if(mWatchFaceName.equals("roman") || mWatchFaceName.equals("blossoms")) {
                handleDateOptionChange(vh);
            } else if (mWatchFaceName.equals("dials2")) {
                activityToStart = CustomizeRegionActivity.class;
                mDialPosition = DIAL_LEFT;
            } else if (mWatchFaceName.equals("custom")) {
                // open my design on phone
                MotoProxyClient.getInstance(this).sendOpenMyDesign(this);
                Intent intent = new Intent(this, ConfirmationActivity.class);
                intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE,
                        ConfirmationActivity.OPEN_ON_PHONE_ANIMATION);
                startActivity(intent);
                mExitAnimation = true;
            } else if (mWatchFaceName.equals("sport")) {
                handleStyleOptionChange(vh);
            } else {
                activityToStart = CustomizeAccentActivity.class;
            }
        } else if (position == 2) {
            if (mWatchFaceName.equals("dials2")) {
                activityToStart = CustomizeRegionActivity.class;
                mDialPosition = DIAL_RIGHT;
            } else if (mWatchFaceName.equals("chrono")) {
                activityToStart = CustomizeRegionActivity.class;
                mDialPosition = DIAL_LEFT;
            } else if (mWatchFaceName.equals("classic")) {
                activityToStart = CustomizeNumberStyleActivity.class;
            } else if (mWatchFaceName.equals("dials3") ||
                mWatchFaceName.equals("dials4")) {
                // Only flagged here; the chooser is opened after the branch chain, once
                // mDialPosition is known.
                startComplicationSelection = true;
                mDialPosition = DIAL_LEFT;
            } else if (mWatchFaceName.equals("minimal2")){
                activityToStart = CustomizeActivityGoalActivity.class;
            } else {
                handleDateOptionChange(vh);
            }
        } else if (position == 3) {
            if (mWatchFaceName.equals("dials2")|| mWatchFaceName.equals("classic")|| mWatchFaceName.equals("minimal2")) {
                handleDateOptionChange(vh);
            } else if (mWatchFaceName.equals("chrono")) {
                activityToStart = CustomizeRegionActivity.class;
                mDialPosition = DIAL_RIGHT;
            } else if (mWatchFaceName.equals("dials3") ||
                mWatchFaceName.equals("dials4")) {
                startComplicationSelection = true;
                mDialPosition = DIAL_BOTTOM;
            } else if (mWatchFaceName.equals("digital")) {
                handleNotificationCountChange(vh);
            } else if (mWatchFaceName.equals("minimal3") || mWatchFaceName.equals("sport")) {
                handleSecondHandOptionChange(vh);
            }
        }  else if (position == 4) {
            if (mWatchFaceName.equals("chrono")) {
                handleDateOptionChange(vh);
            } else if (mWatchFaceName.equals("dials3") ||
                    mWatchFaceName.equals("dials4")) {
                startComplicationSelection = true;
                mDialPosition = DIAL_RIGHT;
            } else if (mWatchFaceName.equals("minimal2")){
                handleSecondHandOptionChange(vh);
            }
        } else if (position == 5) {
            if (mWatchFaceName.equals("dials3") ||
                    mWatchFaceName.equals("dials4")) {
                handleSecondHandOptionChange(vh);
            }
        }
        if (startComplicationSelection) {
            ComponentName provider = new ComponentName(
                    getApplicationContext(), mWatchFaceClass);

            // The dial number doubles as the complication id. The chooser offers providers of
            // ranged value, short text or icon data.
            startActivityForResult(
                    ComplicationHelperActivity.createProviderChooserHelperIntent(
                            getApplicationContext(),
                            provider,
                            mDialPosition,
                            ComplicationData.TYPE_RANGED_VALUE,
                            ComplicationData.TYPE_SHORT_TEXT,
                            ComplicationData.TYPE_ICON),
                    PROVIDER_CHOOSER_REQUEST_CODE);
        }

        if (activityToStart != null) {
            Intent intent = new Intent(this, activityToStart);
            intent.putExtra(KEY_WATCHFACE, mWatchFaceName);
            // Only region rows set a dial, so other sub-screens get no location extra.
            if (mDialPosition != 0) {
                intent.putExtra(KEY_DIAL_LOCATION, mDialPosition);
            }
            startActivity(intent);
        }
    }

    @Override
    public void onTopEmptyRegionClick() {
    }

    @Override
    public void onScroll(int scroll) {

    }

    @Override
    public void onAbsoluteScrollChange(int scroll) {
        // The header rises with the list: a scroll of 40 gives a translation of -40. A negative
        // scroll clamps to 0, so the header never moves below its place.
        float newTranslation = Math.min(-scroll, 0);
        mHeader.setTranslationY(newTranslation);
    }

    @Override
    public void onScrollStateChanged(int scrollState) {
    }

    @Override
    public void onCentralPositionChanged(int centralPosition) {
    }

    /**
     * Saves off the UI thread, then raises BaseEngine's static update flag and face name. The
     * flags are set only after the save returns.
     */
    private class SaveWatchFaceTask extends AsyncTask<String, Void, Void> {
        @Override
        public Void doInBackground(String... xml) {
            WatchFaceDescription.saveWatchFaceDescription(CustomizeActivity.this, mWatchFaceName, xml[0]);
            // update watch face
            BaseEngine.mNeedUpdateWatchFace = true;
            BaseEngine.mUpdateWatchFaceName = mWatchFaceName;
            return null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_DESIGN_RECENTS && resultCode == RESULT_OK) {
            finish();
        }

        // A null provider info, which the chooser returns when the slot is cleared, is stored as
        // an empty string.
        if (requestCode == PROVIDER_CHOOSER_REQUEST_CODE
            && resultCode == RESULT_OK) {
            // Get selected provider.
            ComplicationProviderInfo complicationProviderInfo =
                    data.getParcelableExtra(
                            ComplicationHelperActivity.EXTRA_PROVIDER_INFO);
            Log.d(TAG, "Selected Provider: " + complicationProviderInfo);
            WatchFaceDescription wfDesc = WatchFaceDescription.loadWatchFaceDescription(CustomizeActivity.this, mWatchFaceName);
            String newComplicationValue;
            if (complicationProviderInfo == null) {
                newComplicationValue = "";
            } else {
                newComplicationValue = complicationProviderInfo.providerName;
            }
            // If the description fails to load, nothing is saved, but the menu still closes below.
            if (wfDesc != null) {
                // A dial of 0 matches no case, so the unchanged description is saved again.
                switch (mDialPosition){
                    case DIAL_LEFT:
                        wfDesc.left = newComplicationValue;
                        break;
                    case DIAL_BOTTOM:
                        wfDesc.center = newComplicationValue;
                        break;
                    case DIAL_RIGHT:
                        wfDesc.right = newComplicationValue;
                        break;
                    default:
                        break;
                }
                String wfXML = WatchFaceDescription.createWatchfaceDescriptionXML(wfDesc, null);
                new SaveWatchFaceTask().execute(wfXML);
            }
            // Closes right after queuing the save, so the write may finish after this activity is
            // gone.
            finish();
        }
    }
}
