/*
 * Edits the look of the selected watch face and pushes every change to a live preview.
 * onCreateView merges the face's saved description into the stored design set, keeps a copy as
 * mLastDesignSet, and then builds the theme swatches, accent slots, number style, world-time, date
 * or smooth-second switch and complication spinners, each only for the faces that use it. Each
 * handler runs the same cycle: load the selected face, theme and design set from
 * DeviceWatchSettingPreference, change fields, save, rebuild a WatchFaceDescription and pass it to
 * the host's updateWatchFace. Cancel writes the kept copy back. Done checks the watch connection
 * on a worker thread, then on the UI thread either sends the description XML or shows a
 * not-connected dialog.
 */
package com.motorola.loop.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import com.motorola.loop.Constants.Complication;
import com.motorola.loop.Constants.Date;
import com.motorola.loop.R;
import com.motorola.loop.WatchFaceDescription;
import com.motorola.loop.plugin.DeviceWatchSettingPreference.DialLocation;
import com.motorola.loop.touchTargets.ComplicationAdapter;
import com.motorola.loop.touchTargets.TouchTargetManager;
import com.motorola.loop.touchTargets.TouchTargetPkgInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the per-slot complication setups and updateDials for ComplicationEditorFragment, and
 * implements SmoothSecondDialogInterface so the smooth-second confirmation dialog can report back
 * through doPositive, doNegative and doCancel. The host activity must implement
 * IWatchFaceSettingListener; onAttach enforces this by throwing ClassCastException.
 */
public class BasicEditorFragment extends ComplicationEditorFragment implements
        SmoothSecondDialogInterface {
    private static final String TAG = "XClockProduct:" + BasicEditorFragment.class.getSimpleName();

    /**
     * Root of the inflated editor layout. updateThemeButtons, updateColorButtons and
     * updateDesignSlots look up swatch and slot views through it, so they must only run after
     * onCreateView has set it.
     */
    private View mCreatedView;

    /**
     * The host activity, set in onAttach and cleared in onDetach. sendUpdateUIThread re-checks it
     * because the connection check can finish after the fragment has detached.
     */
    private IWatchFaceSettingListener mWatchSettingCallback;

    /**
     * Designs shown in the accent slots; entry i is drawn in the view mDesignResId[i].
     * getDesignSet rebuilds it whenever a theme or design is clicked, so the slot contents follow
     * the current theme.
     */
    private ArrayList<DesignSet> mCurrentDesignSet;

    /**
     * The one switch this face uses, either show-date or smooth-second. It stays null for faces
     * not named in onCreateView, and doNegative and doCancel call it without a check.
     */
    private Switch mSwitch;

    private SmoothSecondAlertDialog mDialog;

    /**
     * Design set as saved right after the merge in onCreateView. cancelEditor writes it back, and
     * updateActionBarButtons compares the current state against it.
     */
    private DesignSet mLastDesignSet;

    private LinearLayout mUpdateActionBarButton;

    private Button mNumberStyleArabicButton;

    private Button mNumberStyleRomanButton;

    private Button mWorldTimeDialsLeftButton;

    private Button mWorldTimeDialsRightButton;

    /**
     * The value the switch is set to show, and the last value written to showDate or mSweepSecond
     * by the switch handlers or doPositive.
     */
    private boolean mShowSwitchInfo;

    /**
     * True only for the "classic" face. Only then are the number style buttons looked up and given
     * a listener, so updateNumberStyleButtons is reached only in that case.
     */
    private boolean mIsClassic;

    /**
     * Numeral style; DesignOnClickListener writes "roman" or an empty string from it into each
     * design set it saves, so a theme or color change keeps the chosen style.
     */
    private boolean mIsRoman;

    /**
     * True for the "chrono" and "dials2" faces. It shows the two world-time buttons and makes
     * updateActionBarButtons compare city ids.
     */
    private boolean mShowCityPicker;

    /**
     * True for faces that have no accent layout; it hides the background and accent headers.
     */
    private boolean mNoAccentLayout;

    private AlertDialog mCityDialog;

    private AlertDialog mTemperatureUnitsDialog;

    private View mComplicationsEditor;

    private DesignOnClickListener mOnThemeClickListener;

    private DesignOnClickListener mOnColorClickListener;

    /**
     * Left and right city ids read when the editor opens on a city-picker face; cancelEditor saves
     * them back. Both stay null for other faces.
     */
    private String[] mLastCityNameIds = new String[] {
            null, null
    };

    final private boolean DEBUG = false;

    /**
     * Parallel to mShortIDs: getCityName returns the entry at the index where mShortIDs matches.
     */
    private String[] mShortCityName;

    private String[] mShortIDs;

    /**
     * One-element arrays so setupComplications can set the flag through a parameter for a given
     * slot; skipFirstUpdate reads and clears it, making the flag one-shot.
     */
    private boolean[] mSkipFirstUpdateLeft = {
        false
    };

    private boolean[] mSkipFirstUpdateRight = {
        false
    };

    private boolean[] mSkipFirstUpdateCenter = {
        false
    };

    /**
     * Routes both custom action bar views, cancel and done, to onActionBarItemSelected by view id.
     */
    private final View.OnClickListener mActionBarListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onActionBarItemSelected(v.getId());
        }
    };

    /**
     * Saves the switch state. On dials3 the switch means smooth second: checking it only opens the
     * confirmation dialog, and the saving is done later in doPositive. Unchecking saves false at
     * once. On every other face the switch means show-date and is saved directly. After saving,
     * the description is rebuilt from the stored data and sent to the preview.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Context c = getActivity().getApplicationContext();
            String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
            String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, wf);
            DesignSet set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, wf, theme);
            // The dials3 branch changes mSweepSecond, while the else branch changes showDate.
            if (wf.contentEquals("dials3")) {
                if (isChecked) {
                    // doNegative and doCancel uncheck the switch, which comes back into this
                    // listener with isChecked false and so saves false through the branch below.
                    mDialog = new SmoothSecondAlertDialog(BasicEditorFragment.this,
                            BasicEditorFragment.this.getActivity());
                    if (mDialog != null) {
                        mDialog.showDialog();
                    }
                }
                else {
                    mShowSwitchInfo = isChecked;
                    set.mSweepSecond = mShowSwitchInfo;
                    DeviceWatchSettingPreference.saveSelectedDesignSet(c, wf, theme, set);
                    updateActionBarButtons();
                    
                    WatchFaceDescription wfd = DeviceWatchSettingPreference.
                    					loadWatchFaceDescriptionFromSavedDataSet(c);
                    mWatchSettingCallback.updateWatchFace(wfd);
                }
            }
            else {
                mShowSwitchInfo = isChecked;
                set.showDate = mShowSwitchInfo;
                DeviceWatchSettingPreference.saveSelectedDesignSet(c, wf, theme, set);
                updateActionBarButtons();
                
                WatchFaceDescription wfd = DeviceWatchSettingPreference.
                							loadWatchFaceDescriptionFromSavedDataSet(c);
                mWatchSettingCallback.updateWatchFace(wfd);	
            }
        }
    };

    private OnClickListener mOnWorldTimeDialsListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            showWorldTimeDialog(v);
        }
    };

    /**
     * Handles a spinner pick. A world-time pick does not save anything here: it opens the city
     * dialog, and the slot only changes once a city is chosen (or reverts on cancel). Every other
     * pick goes to updateComplicationButton.
     */
    private OnItemSelectedListener mOnComplicationClickListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            ComplicationAdapter adapter = (ComplicationAdapter) parent.getAdapter();
            // Clears the placeholder app name that setupComplications shows for an app-launch slot
            // whose package is not installed.
            adapter.showDefaultText(false, null);

            if (getComplicationForPosition(position) == Complication.WORLD_TIME) {
                // The dialog is anchored to the config button belonging to this spinner;
                // showWorldTimeDialog returns early if there is none.
                showWorldTimeDialog(getConfigViewForSpinnerViewId(parent.getId()));
                return;
            }

            updateComplicationButton(parent, position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Theme swatch view ids; mThemeColor holds the swatch fill color at the same index. Index 1,
     * light_theme, also gets the black check mark in onCreateView.
     */
    private int[] mThemeResId;

    private int[] mThemeColor;

    /**
     * Fifteen accent slot ids; this caps how many designs of mCurrentDesignSet can be shown.
     */
    private int[] mDesignResId;

    /**
     * Handles the small config button beside a complication spinner. The button tag, set in
     * setupComplications, holds the Complication ordinal. Weather opens a temperature-unit picker;
     * any other tag opens the city picker.
     */
    private View.OnClickListener mOnDialConfigChangeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context c = getActivity().getApplicationContext();
            String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
            String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, wf);
            DesignSet set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, wf, theme);

            // A tag exists only when setupComplications saw WEATHER or WORLD_TIME, and the button
            // is hidden otherwise, so a visible button always carries a tag.
            if ((Integer) v.getTag() == Complication.WEATHER.ordinal()) {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                builderSingle.setTitle(getResources().getString(
                        R.string.header_temperature_units_dialog));

                int tempIndex;

                ArrayAdapter<String> adapter = new ArrayAdapter<>(
                        getActivity(),
                        android.R.layout.select_dialog_singlechoice,
                        getResources().getStringArray(
                                R.array.temperature_units));

                String temp = null;
                // The config view id picks the slot; any id other than the left or right config is
                // treated as the center slot.
                if (v.getId() == R.id.dials_left_config) {
                    temp = set.mLeftComplication;
                }
                else if (v.getId() == R.id.dials_right_config) {
                    temp = set.mRightComplication;
                }
                else {
                    temp = set.mCenterComplication;
                }

                tempIndex = (temp != null && temp.equals("Celsius")) ? 1 : 0;

                builderSingle.setSingleChoiceItems(adapter, tempIndex,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                String s = (which > 0) ? "Celsius" : "Fahrenheit";
                                updateSelectedWeather(v, s);
                                updateActionBarButtons();
                            }
                        });
                builderSingle.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                // Kept in a field so onDetach can cancel it if it is still showing.
                mTemperatureUnitsDialog = builderSingle.create();
                mTemperatureUnitsDialog.show();
            }
            else {
                showWorldTimeDialog(v);
            }
        }
    };

    /**
     * Number style buttons for the classic face. Arabic stores an empty numerals string and Roman
     * stores "roman", which onCreateView tests when it sets mIsRoman.
     */
    private View.OnClickListener mOnNumberStyleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.number_style_arabic) {
                mIsRoman = false;
                updateNumeral("");
            }
            else if (v.getId() == R.id.number_style_roman) {
                mIsRoman = true;
                updateNumeral("roman");
            }
            updateNumberStyleButtons();
            updateActionBarButtons();
        }
    };

    /**
     * The three arrays are indexed together with the layout. mThemeResId order matters: dials3
     * uses color1 values 2 and 3 to mean blue_silver and black_gold, their indices here.
     */
    public BasicEditorFragment() {
        mThemeResId = new int[] {
                R.id.dark_theme, R.id.light_theme,
                R.id.blue_silver, R.id.black_gold
        };

        mThemeColor = new int[] {
                0xff000000, 0xffffffff, 0xff133854, 0xff000000
        };

        mDesignResId = new int[] {
                R.id.accent1, R.id.accent2, R.id.accent3, R.id.accent4, R.id.accent5, R.id.accent6,
                R.id.accent7, R.id.accent8, R.id.accent9, R.id.accent10, R.id.accent11,
                R.id.accent12,
                R.id.accent13, R.id.accent14, R.id.accent15
        };
    }

    /**
     * Builds the editor for the currently selected face. The face id decides which sections
     * appear: accent headers, extra swatches, number style, world-time buttons, which switch, and
     * the complication editor.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Log.d(TAG, "onCreateView");

        final Resources res = getResources();

        float density = res.getDisplayMetrics().density;

        // Inflated with attachToRoot false; the fragment framework attaches the returned view.
        View createdView = inflater.inflate(R.layout.fragment_editor, container, false);
        mCreatedView = createdView;

        Bitmap check = BitmapFactory.decodeResource(res, R.drawable.ic_done);
        Bitmap blackCheck = BitmapFactory.decodeResource(res, R.drawable.ic_done_black);

        String wf = null;
        String theme = null;
        DesignSet set = null;
        DesignSet mergeSet = null;

        Context context = getActivity().getApplicationContext();

        wf = DeviceWatchSettingPreference.loadSelectedWatchFace(context);
        WatchFaceDescription wfd = WatchFaceDescription.loadWatchFaceDescription(context, wf);
        Log.d(TAG, "WatchFaceDescription" + wfd);

        theme = DeviceWatchSettingPreference.loadSelectedTheme(context, wf);
        set = DeviceWatchSettingPreference.loadSelectedDesignSet(context, wf, theme);

        DeviceWatchSettingPreference.loadSelectedCityNameID(context);

        // Merge the loaded watch face description into the saved design set
        mergeSet = new DesignSet(set);
        // The description's values replace the set's theme, colors, date, sweep second, numerals
        // and all three complication slots. Any field not listed here keeps the stored value.
        mergeSet.color1 = wfd.color1;
        mergeSet.color2 = wfd.color2;
        mergeSet.theme = wfd.theme;
        // Date.SHOW maps to true and any other Date value to false.
        mergeSet.showDate = (wfd.date == Date.SHOW) ? true : false;
        mergeSet.mSweepSecond = wfd.sweepSecond;
        mergeSet.numerals = wfd.numerals;
        mergeSet.mLeftComplication = wfd.left;
        mergeSet.mRightComplication = wfd.right;
        mergeSet.mCenterComplication = wfd.center;

        mergeSet.mLeftComplicationType = wfd.leftComplication;
        mergeSet.mRightComplicationType = wfd.rightComplication;
        mergeSet.mCenterComplicationType = wfd.centerComplication;

        // Saved under wfd.theme, so the selected theme also moves to the description's theme. The
        // reload just below then reads the merged set back as the starting state.
        DeviceWatchSettingPreference.saveSelectedTheme(context, wf, wfd.theme);
        DeviceWatchSettingPreference.saveSelectedDesignSet(context, wf, wfd.theme, mergeSet);

        DeviceWatchSettingPreference.loadSelectedCityNameID(context);

        theme = DeviceWatchSettingPreference.loadSelectedTheme(context, wf);
        set = DeviceWatchSettingPreference.loadSelectedDesignSet(context, wf, theme);
        // Taken after the merge, so Cancel restores the merged state and not the set as it was
        // stored before this editor opened.
        mLastDesignSet = new DesignSet(set);

        mIsRoman = (set.numerals.contentEquals("roman")) ? true : false;

        // Must list the same faces as the noAccentLayout test in getDesignSet; there those faces
        // list their designs regardless of theme.
        mNoAccentLayout = (wf.contentEquals("blossoms") || wf.contentEquals("dials2") || wf
                .contentEquals("roman")) ? true : false;

        View background = createdView.findViewById(R.id.background_layout);
        View accent1 = createdView.findViewById(R.id.accent_text_top);
        View accent2 = createdView.findViewById(R.id.accent_text);
        View accent3 = createdView.findViewById(R.id.accent_text_bottom);

        int vis = mNoAccentLayout ?
                View.GONE : View.VISIBLE;
        background.setVisibility(vis);
        accent1.setVisibility(vis);
        accent2.setVisibility(vis);
        accent3.setVisibility(vis);

        mCurrentDesignSet = getDesignSet(wf, theme, set.color1);
        mOnThemeClickListener = new DesignOnClickListener();
        // Any theme other than "light" starts on the dark swatch. dials3 then refines the choice
        // through color1 in the loop below.
        int selectedThemeResId = (theme.contentEquals("light")) ? R.id.light_theme : R.id.dark_theme;

        mOnColorClickListener = new DesignOnClickListener();

        for (int i = 0; i < mThemeResId.length; i++) {
            // Index 1 is light_theme and gets the black check; the other swatches get the regular
            // one.
            Bitmap c = (i == 1) ? blackCheck : check;

            ImageView iv = ((ImageView) createdView.findViewById(mThemeResId[i]));
            Bitmap a = null;

            // Only dials3 swatches get an accent overlay: gold for black_gold and silver for the
            // rest. On other faces the overlay stays null.
            if (wf.contentEquals("dials3")) {
                if (mThemeResId[i] == R.id.black_gold)
                    a = BitmapFactory.decodeResource(res, R.drawable.ic_bg_accent_gold);
                else
                    a = BitmapFactory.decodeResource(res, R.drawable.ic_bg_accent_silver);
            }

            Drawable d = new ColorWithAccentDesignDrawable(mThemeColor[i], mThemeColor[i],
                    mThemeColor[i], false, density, c, null, a);
            iv.setBackground(d);

            // dials3 selects its dark variants by color1
            if (wf.contentEquals("dials3") && selectedThemeResId != R.id.light_theme) {
                // color1 above 1 selects the swatch whose index equals color1, for example color1
                // 3 selects black_gold at index 3. Otherwise only index 0, the dark swatch, is
                // selected. The light case falls to the general rule below.
                if (set.color1 > 1)
                    iv.setSelected(i == set.color1);
                else if (i == 0 && selectedThemeResId == R.id.dark_theme)
                    iv.setSelected(true);
            }
            else {
                iv.setSelected(selectedThemeResId == mThemeResId[i]);
            }

            iv.setOnClickListener(mOnThemeClickListener);

            // On other faces the two extra swatches are INVISIBLE rather than GONE, so they still
            // take their space in the row.
            if (mThemeResId[i] == R.id.blue_silver || mThemeResId[i] == R.id.black_gold) {
                if (wf.contentEquals("dials3"))
                    iv.setVisibility(View.VISIBLE);
                else
                    iv.setVisibility(View.INVISIBLE);
            }
        }

        // Draws the slot backgrounds and listeners first; the loop then marks every slot whose
        // color1 and color2 both match the saved set.
        updateDesignSlots();
        for (int i = 0; i < mCurrentDesignSet.size(); i++) {

            DesignSet ds = mCurrentDesignSet.get(i);
            ImageView iv = ((ImageView) createdView.findViewById(mDesignResId[i]));

            if (set.color1 == ds.color1 && set.color2 == ds.color2) {
                iv.setSelected(true);
            }
        }

        mIsClassic = wf.contentEquals("classic");
        LinearLayout numberStyleButtons = (LinearLayout) createdView
                .findViewById(R.id.number_style);
        numberStyleButtons.setVisibility(mIsClassic ? View.VISIBLE
                : View.GONE);
        if (mIsClassic) {
            ColorDesignDrawable d1 = new ColorDesignDrawable(mThemeColor[1], mThemeColor[1],
                    mThemeColor[1], false, density, blackCheck, null);
            d1.setOffsetWeight(0.1f);
            mNumberStyleArabicButton = (Button) createdView
                    .findViewById(R.id.number_style_arabic);
            mNumberStyleArabicButton.setBackground(d1);
            mNumberStyleArabicButton.setOnClickListener(mOnNumberStyleClickListener);
            ColorDesignDrawable d2 = new ColorDesignDrawable(mThemeColor[1], mThemeColor[1],
                    mThemeColor[1], false, density, blackCheck, null);
            d2.setOffsetWeight(0.1f); 
            mNumberStyleRomanButton = (Button) createdView.findViewById(R.id.number_style_roman);
            mNumberStyleRomanButton.setBackground(d2);
            mNumberStyleRomanButton.setOnClickListener(mOnNumberStyleClickListener);
            updateNumberStyleButtons();
        }

        // The world-time buttons show when this is true. The city ids captured here are the values
        // cancelEditor restores.
        mShowCityPicker = wf.contentEquals("chrono") || wf.contentEquals("dials2");
        LinearLayout worldTimeDials = (LinearLayout) createdView.findViewById(R.id.world_time_dials);
        worldTimeDials.setVisibility(mShowCityPicker ? View.VISIBLE : View.GONE);
        mWorldTimeDialsLeftButton = (Button) createdView.findViewById(R.id.world_time_dials_left);
        mWorldTimeDialsRightButton = (Button) createdView.findViewById(R.id.world_time_dials_right);
        if (mShowCityPicker) {
            wf = DeviceWatchSettingPreference.loadSelectedWatchFace(context);
            theme = DeviceWatchSettingPreference.loadSelectedTheme(context, wf);
            set = DeviceWatchSettingPreference.loadSelectedDesignSet(context, wf, theme);
            ColorDesignDrawable d1 = new ColorDesignDrawable(mThemeColor[1], mThemeColor[1],
                    mThemeColor[1], false, density, null, null);
            mWorldTimeDialsLeftButton.setBackground(d1);
            mWorldTimeDialsLeftButton.setOnClickListener(mOnWorldTimeDialsListener);
            mWorldTimeDialsRightButton.setBackground(d1);
            mWorldTimeDialsRightButton.setOnClickListener(mOnWorldTimeDialsListener);
            mLastCityNameIds[0] = set.mLeftComplication;
            mLastCityNameIds[1] = set.mRightComplication;
            mShortIDs = res.getStringArray(R.array.city_names);
            mShortCityName = res.getStringArray(R.array.city_names_short);
            // getCityName returns an empty string when the id is not in R.array.city_names.
            mWorldTimeDialsLeftButton.setText(getCityName(mLastCityNameIds[0]));
            mWorldTimeDialsRightButton.setText(getCityName(mLastCityNameIds[1]));
        }

        LinearLayout switchContainer = null;
        // Faces in this first group label the date switch with the day-and-date string, those in
        // the next group with the date-only string, and dials3 uses a separate smooth-second
        // switch. Any other face leaves mSwitch null and shows no switch.
        if (wf.contentEquals("minimal") ||
                wf.contentEquals("dials2") ||
                wf.contentEquals("roman") ||
                wf.contentEquals("revolve") ||
                wf.contentEquals("digital") ||
                wf.contentEquals("retro") ||
                wf.contentEquals("pascual")) {
                switchContainer = (LinearLayout) createdView
                        .findViewById(R.id.show_date_layout);
                mSwitch = (Switch) createdView.findViewById(R.id.show_date_switch);
                mShowSwitchInfo = set.showDate;
                mSwitch.setText(R.string.editor_day_date);
                switchContainer.setVisibility(View.VISIBLE);
            }
            else if (wf.contentEquals("blossoms") || wf.contentEquals("classic") ||
                    wf.contentEquals("chrono")) {
                switchContainer = (LinearLayout) createdView
                        .findViewById(R.id.show_date_layout);
                mSwitch = (Switch) createdView.findViewById(R.id.show_date_switch);
                mShowSwitchInfo = set.showDate;
                mSwitch.setText(R.string.editor_date);
                switchContainer.setVisibility(View.VISIBLE);
            }
            else if (wf.contentEquals("dials3")) {
                switchContainer = (LinearLayout) createdView
                        .findViewById(R.id.show_smooth_second_layout);
                mSwitch = (Switch) createdView.findViewById(R.id.show_smooth_second_hand_switch);
                mShowSwitchInfo = set.mSweepSecond;
                mSwitch.setText(R.string.smooth_second_hand);
                switchContainer.setVisibility(View.VISIBLE);
            }

        if (mSwitch != null && mSwitch.getVisibility() == View.VISIBLE) {
            // Both runnables go to the same view queue and run in order, so the initial setChecked
            // happens before the listener is attached. Restoring the saved state therefore neither
            // saves again nor opens the smooth-second dialog.
            mSwitch.post(new Runnable() {
                @Override
                public void run() {
                    mSwitch.setChecked(mShowSwitchInfo);
                }
            });
            mSwitch.post(new Runnable() {
                @Override
                public void run() {
                    mSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
                }
            });
        }

        View shareLayout = createdView.findViewById(R.id.share_layout);
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mWatchSettingCallback) {
                    mWatchSettingCallback.onShareButtonClickListener();
                }
            }
        });

        // A throwaway LinearLayout is given as parent only so layout params resolve; attachToRoot
        // is false and the view goes into the action bar below.
        View customActionBar = inflater.inflate(R.layout.fragment_editor_custom_actionbar,
                new LinearLayout(getActivity()),
                false);

        View cancel = customActionBar.findViewById(R.id.action_cancel);
        cancel.setOnClickListener(mActionBarListener);

        mUpdateActionBarButton = (LinearLayout) customActionBar.findViewById(R.id.action_done);
        mUpdateActionBarButton.setOnClickListener(mActionBarListener);

        // Show the custom action bar but hide the home icon and title
        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayOptions(
                ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE
                        | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setCustomView(customActionBar,
                new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.MATCH_PARENT));

        // Setup complications
        if (wf.contentEquals("dials3")) {
            // Reloads the face, theme and set that were saved above; d1 is the plain drawable
            // shared by the three config buttons.
            wf = DeviceWatchSettingPreference.loadSelectedWatchFace(context);
            theme = DeviceWatchSettingPreference.loadSelectedTheme(context, wf);
            set = DeviceWatchSettingPreference.loadSelectedDesignSet(context, wf, theme);
            ColorDesignDrawable d1 = new ColorDesignDrawable(mThemeColor[1], mThemeColor[1],
                    mThemeColor[1], false, density, null, null);

            mComplicationsEditor = createdView.findViewById(R.id.complications_dial);
            DeviceWatchSettingActivity activity = (DeviceWatchSettingActivity) getActivity();
            Log.d(TAG, "design set = " + set);
            // The spinner editor is shown only when the watch runs a Wear SDK below 24 and the
            // saved set is not an Android Wear complication. Otherwise the spinners are never set
            // up and their fields stay null, which onStop checks.
            if (activity.getWearSdkVersion() < 24 &&
                    !(set != null && set.isAndroidWearComplication())) {
                mComplicationsEditor.setVisibility(View.VISIBLE);
                setupComplications(createdView, set, context, d1);
            }
            else {
                mComplicationsEditor.setVisibility(View.GONE);
            }
        }

        return createdView;
    }

    /**
     * Posted so the selection is applied once the spinner is attached. The position is also
     * recorded as the last selected one, which the city dialog's cancel handler restores.
     */
    private void setSelection(final CustomSpinner spinner, final int index) {
        spinner.post(new Runnable() {
            @Override
            public void run() {
                spinner.setSelection(index, true);
                setLastSelectedPositionForViewId(spinner.getId(), index);
            }
        });
    }

    /**
     * Sets up one complication slot. The spinner lists every installed complication, and index is
     * a position in that list. An app-launch slot whose package is missing gets no selection; the
     * adapter shows the stored app name instead, and the slot's skip flag makes the next
     * updateDials call for that slot a no-op. The item listener is attached in a later post, after
     * the posted selection.
     */
    private void setupComplications(Context context, Complication comp, int index,
            final CustomSpinner spinner, ImageView button, String complicationStr,
            boolean[] skipFirstUpdate, Drawable d1) {

        TouchTargetManager touchTargetManager = TouchTargetManager.getInstance(context);

        List<TouchTargetPkgInfo> compList = touchTargetManager.getAllInstalledComplications();
        spinner.setBackground(new CustomSpinnerDrawable(context));

        ComplicationAdapter adapter = new ComplicationAdapter(context, compList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        if (comp != Complication.APP_LAUNCH) {
            setSelection(spinner, index);
        }
        else {
            if (touchTargetManager.isPacakgeInstalled(complicationStr)) {
                setSelection(spinner, index);
            }
            else {
                String appName = touchTargetManager.getAppName(complicationStr);
                adapter.showDefaultText(true, appName);
                skipFirstUpdate[0] = true;
            }
        }

        spinner.post(new Runnable() {
            @Override
            public void run() {
                spinner.setOnItemSelectedListener(mOnComplicationClickListener);
            }
        });

        // The config button shows only for weather and world time, and its tag carries the ordinal
        // that mOnDialConfigChangeListener reads.
        if (button != null) {
            button.setBackground(d1);
            button.setOnClickListener(mOnDialConfigChangeListener);

            if (comp == Complication.WEATHER || comp == Complication.WORLD_TIME) {
                button.setTag(comp.ordinal());
                button.setVisibility(View.VISIBLE);

            }
            else {
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null stored type counts as Complication.NONE. The resulting index, the slot string and the
     * slot's skip flag go into setupComplications; the right and center versions below do the same
     * for their slots.
     */
    @Override
    protected void setupLeftComplication(View createdView, DesignSet set, Context context,
            Drawable d1) {
        Complication comp = Complication.NONE;
        if (set.mLeftComplicationType != null) {
            comp = set.mLeftComplicationType;
        }
        int index = TouchTargetManager.getComplicationIndexS(comp, set.mLeftComplication);

        mComplicationsLeftButton = (CustomSpinner) createdView
                .findViewById(R.id.dials_left);
        mComplicationsLeftButtonConfig = (ImageView) createdView.findViewById(R.id.dials_left_config);
        setupComplications(context, comp, index, mComplicationsLeftButton,
        		mComplicationsLeftButtonConfig, set.mLeftComplication, mSkipFirstUpdateLeft,
                d1);
    }

    @Override
    protected void setupRightComplication(View createdView, DesignSet set, Context context,
            Drawable d1) {
        Complication comp = Complication.NONE;
        if (set.mRightComplicationType != null) {
            comp = set.mRightComplicationType;
        }
        int index = TouchTargetManager.getComplicationIndexS(comp, set.mRightComplication);

        mComplicationsRightButton = (CustomSpinner) createdView.findViewById(R.id.dials_right);
        mComplicationsRightButtonConfig = (ImageView) createdView.findViewById(R.id.dials_right_config);
        setupComplications(context, comp, index, mComplicationsRightButton,
        		mComplicationsRightButtonConfig, set.mRightComplication, mSkipFirstUpdateRight, d1);
    }

    @Override
    protected void setupCenterComplication(View createdView, DesignSet set, Context context,
            Drawable d1) {
        Complication comp = Complication.NONE;
        if (set.mCenterComplicationType != null) {
            comp = set.mCenterComplicationType;
        }
        int index = TouchTargetManager.getComplicationIndexS(comp, set.mCenterComplication);

        mComplicationsCenterButton = (CustomSpinner) createdView.findViewById(R.id.dials_bottom);
        mComplicationsCenterButtonConfig = (ImageView) createdView.findViewById(R.id.dials_bottom_config);
        setupComplications(context, comp, index, mComplicationsCenterButton,
        		mComplicationsCenterButtonConfig, set.mCenterComplication, mSkipFirstUpdateCenter, d1);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            mWatchSettingCallback = (IWatchFaceSettingListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }
    
    @Override
    public void onStop() {
    	if (mComplicationsLeftButton != null)
    		mComplicationsLeftButton.onDetachedFromWindow();
    	
    	if (mComplicationsRightButton != null)
    		mComplicationsRightButton.onDetachedFromWindow();
    	
    	if (mComplicationsCenterButton != null)
    		mComplicationsCenterButton.onDetachedFromWindow();
    	
    	super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mWatchSettingCallback = null;
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.cancel();
            mDialog = null;
        }
        if (mCityDialog != null && mCityDialog.isShowing()) {
            mCityDialog.cancel();
            mCityDialog = null;
        }
        if (mTemperatureUnitsDialog != null && mTemperatureUnitsDialog.isShowing()) {
            mTemperatureUnitsDialog.cancel();
            mTemperatureUnitsDialog = null;
        }
    }

    @Override
    public void cancelEditor() {
        Context c = getActivity().getApplicationContext();
        DeviceWatchSettingPreference.saveSelectedCityNameID(c, mLastCityNameIds[0],
                mLastCityNameIds[1]);
        mWatchSettingCallback.finishEditorFragment();
        
        saveSelectedDesignSet(c, mLastDesignSet);
        
        WatchFaceDescription wfd = DeviceWatchSettingPreference.
        		loadWatchFaceDescriptionFromSavedDataSet(c, mLastDesignSet.theme);
        mWatchSettingCallback.updateWatchFace(wfd);	
    }

    @Override
    public void setCursorInfo(String id, String filePath) {

    }

    @Override
    public void onWatchFaceEngineCreated(Bitmap bitmapFromCrop) {

    }

    /**
     * Opens the city picker for either a world-time button or a complication config button,
     * preselecting the city stored in that slot. Picking a city moves the linked spinner, if any,
     * to world time and then saves the city. Cancelling moves the spinner back to its last
     * recorded position.
     */
    private void showWorldTimeDialog(final View v) {

        // The view is null when the spinner has no matching config view.
        if (v == null)
            return;

        Context c = getActivity().getApplicationContext();
        String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
        String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, wf);
        DesignSet set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, wf, theme);
        
        final WorldTimeArrayAdapter adapter = new WorldTimeArrayAdapter(getActivity(),
                android.R.layout.select_dialog_singlechoice);

        if (v.getId() == R.id.world_time_dials_left) {
            adapter.setSelectedCityName(set.mLeftComplication);
        }
        else if (v.getId() == R.id.world_time_dials_right) {
            adapter.setSelectedCityName(set.mRightComplication);
        }
        else {
        	// Config buttons fall back to the id "LON" when the slot has no value yet; the
        	// world-time buttons pass the stored value as is.
        	String city = null;
        	if (v.getId() == R.id.dials_left_config) {
        		city = set.mLeftComplication;
        	}
        	else if (v.getId() == R.id.dials_right_config) {
        		city = set.mRightComplication;
        	}
        	else if (v.getId() == R.id.dials_bottom_config) {
        		city = set.mCenterComplication;
        	}
        	
            if (city == null) {
                adapter.setSelectedCityName("LON");
            }
            else {
                adapter.setSelectedCityName(city);
            }
        }

        final Spinner spinnerView = getSpinnerViewForConfigViewId(v.getId());
        mCityDialog = new AlertDialog.Builder(getActivity()).setTitle(
                (getResources().getString(R.string.editor_select_city)))
                .setSingleChoiceItems(adapter, adapter.getSelectedIndex(),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // The spinner is moved to the world-time position before the city
                                // is saved, so the spinner and the saved slot agree.
                                if (spinnerView != null) {
                                    updateComplicationButton(spinnerView,
                                            getPositionForComplication(Complication.WORLD_TIME));
                                }

                                String shortId = adapter.getSelectedShortId(which);
                                updateSelectedWorldTime(v, shortId);

                                updateActionBarButtons();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // cancel() rather than dismiss() so the cancel button also runs
                                // the OnCancelListener and the spinner is restored, the same as a
                                // back press.
                                dialog.cancel();
                            }
                        }).setOnCancelListener(new OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {

                        if (spinnerView != null) {
                            Integer lastPosition = getLastSelectedPositionForViewId(spinnerView
                                    .getId());
                            // Only restores when a position was recorded and it is not world time
                            // already. The listener is removed so the restored selection neither
                            // reopens this dialog nor saves. It is reattached in a post so the
                            // selection event is handled first.
                            if (lastPosition != null
                                    && lastPosition != getPositionForComplication(Complication.WORLD_TIME)) {
                                spinnerView.setOnItemSelectedListener(null);
                                spinnerView.setSelection(lastPosition);
                                spinnerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        spinnerView.setOnItemSelectedListener(mOnComplicationClickListener);
                                    }
                                });
                            }
                        }
                    }
                }).create();
        mCityDialog.show();
    }

    /**
     * Stores the unit string, "Celsius" or "Fahrenheit", as the slot content and marks the slot
     * type as WEATHER. Any view other than the left or right config writes the center slot. Does
     * nothing once the fragment is detached.
     */
    private void updateSelectedWeather(View view, String weather) {
        if (getActivity() != null) {
            Context c = getActivity().getApplicationContext();
            String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
            String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, wf);
            DesignSet set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, wf, theme);

            if (view.getId() == R.id.dials_left_config) {
            	set.mLeftComplicationType = Complication.WEATHER;
            	set.mLeftComplication = weather;
            }
            else if (view.getId() == R.id.dials_right_config) {
            	set.mRightComplicationType = Complication.WEATHER;
            	set.mRightComplication = weather;
            }
            else {
            	set.mCenterComplicationType = Complication.WEATHER;
            	set.mCenterComplication = weather;
            }
            
            DeviceWatchSettingPreference.saveSelectedDesignSet(c, wf, theme, set);
            
            WatchFaceDescription wfd = DeviceWatchSettingPreference.loadWatchFaceDescriptionFromSavedDataSet(c);
            mWatchSettingCallback.updateWatchFace(wfd);
        }
    }
    
    /**
     * One-shot check for a slot: returns true once when its flag is set, clearing it, and false
     * afterwards. Any location not left, right or center returns false.
     */
    private boolean skipFirstUpdate(DialLocation dialLocation) {
        if (DialLocation.LEFT == dialLocation) {
            if (mSkipFirstUpdateLeft[0]) {
                mSkipFirstUpdateLeft[0] = false;
                return true;
            }
        } else if (DialLocation.RIGHT == dialLocation) {
            if (mSkipFirstUpdateRight[0]) {
                mSkipFirstUpdateRight[0] = false;
                return true;
            }
        } else if (DialLocation.CENTER == dialLocation) {
            if (mSkipFirstUpdateCenter[0]) {
                mSkipFirstUpdateCenter[0] = false;
                return true;
            }
        }
        
        return false;
    }
    
    @Override
    protected void updateDials(DialLocation location, int dialIndex, String dialTypeContent) {
        if (skipFirstUpdate(location)) {
            return;
        }
        
        List<TouchTargetPkgInfo> compList = TouchTargetManager.getInstance(
                getActivity().getApplicationContext()).getAllInstalledComplications();
        
        Complication comp = compList.get(dialIndex).compType;
        
        TouchTargetPkgInfo targetPkgInfo = compList.get(dialIndex);
        updateDials(location, comp, (comp == Complication.APP_LAUNCH) ? targetPkgInfo.packageName
                : dialTypeContent);
    }

    /**
     * Writes type and content into the slot chosen by location; any location other than LEFT or
     * RIGHT writes the center slot. The set is saved and the preview updated only while attached.
     */
    private void updateDials(DialLocation location, Complication complication,
            String dialTypeContent) {
        if (getActivity() != null) {
            Context c = getActivity().getApplicationContext();
            String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
            String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, wf);
            DesignSet set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, wf, theme);

            Complication comp = complication;
            if (location == DialLocation.LEFT) {
                set.mLeftComplicationType = comp;
                set.mLeftComplication = dialTypeContent;
            }
            else if (location == DialLocation.RIGHT) {
                set.mRightComplicationType = comp;
                set.mRightComplication = dialTypeContent;
            }
            else {
                set.mCenterComplicationType = comp;
                set.mCenterComplication = dialTypeContent;
            }

            DeviceWatchSettingPreference.saveSelectedDesignSet(c, wf, theme, set);
            
            WatchFaceDescription wfd = DeviceWatchSettingPreference.
            		loadWatchFaceDescriptionFromSavedDataSet(c);
            mWatchSettingCallback.updateWatchFace(wfd);	
        }
    }

    /**
     * World-time buttons update their label and the left or right slot content but leave the type
     * alone. Config buttons also set the slot type to WORLD_TIME. An unknown view id saves the set
     * unchanged and still refreshes the preview.
     */
    private void updateSelectedWorldTime(View view, String cityName) {
        if (getActivity() != null) {
            Context c = getActivity().getApplicationContext();
            String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
            String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, wf);
            DesignSet set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, wf, theme);

            if (view.getId() == R.id.world_time_dials_left) {
                mWorldTimeDialsLeftButton.setText(getCityName(cityName));
                set.mLeftComplication = cityName;
            }
            else if (view.getId() == R.id.world_time_dials_right) {
                set.mRightComplication = cityName;
                mWorldTimeDialsRightButton.setText(getCityName(cityName));
            }
            else if (view.getId() == R.id.dials_left_config) {
            	set.mLeftComplicationType = Complication.WORLD_TIME;
            	set.mLeftComplication = cityName;
            }
            else if (view.getId() == R.id.dials_right_config) {
            	set.mRightComplicationType = Complication.WORLD_TIME;
            	set.mRightComplication = cityName;
            }
            else if (view.getId() == R.id.dials_bottom_config) {
            	set.mCenterComplicationType = Complication.WORLD_TIME;
            	set.mCenterComplication = cityName;
            }

            DeviceWatchSettingPreference.saveSelectedDesignSet(c, wf, theme, set);
            
            WatchFaceDescription wfd = DeviceWatchSettingPreference.
            		loadWatchFaceDescriptionFromSavedDataSet(c);
            mWatchSettingCallback.updateWatchFace(wfd);	
        }
    }

    /**
     * Exactly one of the two style buttons is selected, matching mIsRoman.
     */
    private void updateNumberStyleButtons() {
        if (mIsRoman) {
            mNumberStyleArabicButton.setSelected(false);
            mNumberStyleRomanButton.setSelected(true);
        }
        else {
            mNumberStyleArabicButton.setSelected(true);
            mNumberStyleRomanButton.setSelected(false);
        }
    }

    /**
     * Writes only the numerals field of the saved set, with "" or "roman", then refreshes the
     * preview.
     */
    private void updateNumeral(String numbers) {
        Context c = getActivity().getApplicationContext();
        String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
        String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, wf);
        DesignSet ds = DeviceWatchSettingPreference.loadSelectedDesignSet(c, wf, theme);
        ds.numerals = numbers;
        DeviceWatchSettingPreference.saveSelectedDesignSet(c, wf, theme, ds);
        WatchFaceDescription wfd = DeviceWatchSettingPreference.
				loadWatchFaceDescriptionFromSavedDataSet(c);
		mWatchSettingCallback.updateWatchFace(wfd);	
    }

    /**
     * Selects only the swatch whose id equals the clicked id and clears every other swatch.
     */
    private void updateThemeButtons(int theme) {
        for (int i = 0; i < mThemeResId.length; i++) {
            ImageView iv = ((ImageView) mCreatedView.findViewById(mThemeResId[i]));
            iv.setSelected(theme == mThemeResId[i]);
        }
    }

    /**
     * Slots are matched on picker_color alone, so every slot sharing that picker color is
     * selected.
     */
    private void updateColorButtons(DesignSet set) {
        for (int i = 0; i < mCurrentDesignSet.size(); i++) {
            DesignSet ds = mCurrentDesignSet.get(i);
            ImageView iv = ((ImageView) mCreatedView.findViewById(mDesignResId[i]));
            iv.setSelected(set.picker_color == ds.picker_color);
        }
    }

    /**
     * Draws the design slots from mCurrentDesignSet. Slots past the end of the list get no
     * design and no click listener. The last row of slots is only needed for more than 10
     * designs, for example 11 to 15.
     */
    private void updateDesignSlots() {
        // Decodes the check bitmaps again on each call, since this also runs after every design
        // click.
        Resources res = getResources();
        float density = res.getDisplayMetrics().density;
        Bitmap check = BitmapFactory.decodeResource(res, R.drawable.ic_done);
        Bitmap blackCheck = BitmapFactory.decodeResource(res, R.drawable.ic_done_black);
        for (int i = 0; i < mDesignResId.length; i++) {
            ImageView iv = ((ImageView) mCreatedView.findViewById(mDesignResId[i]));
            if (i >= mCurrentDesignSet.size()) {
                iv.setBackground(null);
                iv.setOnClickListener(null);
                continue;
            }
            DesignSet ds = mCurrentDesignSet.get(i);
            // A picker_res_id of 0 means the design has no overlay drawable.
            Drawable picker = (ds.picker_res_id != 0) ? res.getDrawable(ds.picker_res_id) : null;
            iv.setBackground(new ColorDesignDrawable(ds.color1, ds.color2, ds.picker_color,
                    ds.gradient_picker_color, density, ds.isBlackMark ? blackCheck : check, picker));
            iv.setOnClickListener(mOnColorClickListener);
        }
        mCreatedView.findViewById(R.id.last_row).setVisibility(
                (mCurrentDesignSet.size() > 10) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void doPositive() {
        Context c = getActivity().getApplicationContext();
        String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
        String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, wf);
        DesignSet set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, wf, theme);
        mShowSwitchInfo = true;
        set.mSweepSecond = mShowSwitchInfo;
        DeviceWatchSettingPreference.saveSelectedDesignSet(c, wf, theme, set);
        updateActionBarButtons();
        
        WatchFaceDescription wfd = DeviceWatchSettingPreference.
				loadWatchFaceDescriptionFromSavedDataSet(c);
		mWatchSettingCallback.updateWatchFace(wfd);	
    }

    @Override
    public void doNegative() {
        mSwitch.setChecked(false);
    }

    @Override
    public void doCancel() {
        mSwitch.setChecked(false);
    }

    /**
     * Return the index of the given color in the minimal accent colors, or 0
     * if it is not found.
     */
    private static int getAccentIndex(Context c, int color) {
        // The alpha byte is masked off each resource color, so color must be a plain RGB value.
        // For example, a resource entry 0xff123456 matches color 0x123456. No match returns 0,
        // which is the same as a match at the first entry.
        int[] accentColors = c.getResources().getIntArray(R.array.minimal_accent_colors);
        int index = 0;
        for (int accent : accentColors) {
            if ((accent & 0xffffff) == color) {
                return index;
            }
            index++;
        }
        return 0;
    }

    /**
     * Shared by theme swatches and accent slots; the clicked view id picks the branch. Each branch
     * builds a new set ds, which then gets the current complications and options, is saved as the
     * selected design, and is pushed to the preview. The slot list is rebuilt for the new theme
     * and color1.
     */
    private class DesignOnClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {

            Context c = getActivity().getApplicationContext();
            String watchface = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
            String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, watchface);
            DesignSet set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, watchface, theme);

            DesignSet ds;

            if (v.getId() == R.id.light_theme) {
                if (watchface.equals("dials3")) {
                    // dials3 keeps the current set and only switches color1
                    ds = new DesignSet(set);
                    // On dials3 light and dark both set color1 to 1, while blue_silver and
                    // black_gold set 2 and 3. onCreateView and getDesignSet rely on these values.
                    ds.color1 = 1;
                }
                else {
                    // pascual takes its light accents from the matching index
                    if (watchface.equals("pascual")) {
                        // The light accent colors are read at the index of the current picker
                        // color in the minimal accents. They are written into the loaded set, not
                        // saved, and copied into ds below.
                        int index = getAccentIndex(c, set.picker_color);

                        set.color1 = (c.getResources().getIntArray(R.array.pascual_accent_light_1))[index] & 0xffffff;
                        set.color2 = (c.getResources().getIntArray(R.array.pascual_accent_light_2))[index] & 0xffffff;
                    }

                    // Other faces start from the design saved for the target theme but keep the
                    // current colors and picker color.
                    ds = new DesignSet(DeviceWatchSettingPreference.loadSelectedDesignSet(c,
                            watchface,
                            "light"));
                    ds.color1 = set.color1;
                    ds.color2 = set.color2;
                    ds.picker_color = set.picker_color;
                }
                ds.theme = "light";
                updateThemeButtons(v.getId());
            }
            else if (v.getId() == R.id.dark_theme) {
                if (watchface.equals("dials3")) {
                    ds = new DesignSet(set);
                    ds.color1 = 1;
                }
                else {
                    // pascual takes its dark accents from the matching index
                    if (watchface.equals("pascual")) {
                        int index = getAccentIndex(c, set.picker_color);

                        set.color1 = (c.getResources().getIntArray(R.array.pascual_accent_dark_1))[index] & 0xffffff;
                        set.color2 = (c.getResources().getIntArray(R.array.pascual_accent_dark_2))[index] & 0xffffff;
                    }

                    ds = new DesignSet(DeviceWatchSettingPreference.loadSelectedDesignSet(c,
                            watchface,
                            "dark"));
                    ds.color1 = set.color1;
                    ds.color2 = set.color2;
                    ds.picker_color = set.picker_color;
                }
                ds.theme = "dark";
                updateThemeButtons(v.getId());
            }
            else if (v.getId() == R.id.blue_silver) {
                if (watchface.equals("dials3")) {
                    ds = new DesignSet(set);
                    ds.color1 = 2;
                }
                else {
                    ds = new DesignSet(DeviceWatchSettingPreference.loadSelectedDesignSet(c,
                            watchface,
                            "dark"));
                    ds.color1 = set.color1;
                    ds.color2 = set.color2;
                    ds.picker_color = set.picker_color;
                }
                ds.theme = "dark";
                updateThemeButtons(v.getId());
            }
            else if (v.getId() == R.id.black_gold) {
                if (watchface.equals("dials3")) {
                    ds = new DesignSet(set);
                    ds.color1 = 3;
                } else {
                    ds = new DesignSet(DeviceWatchSettingPreference.loadSelectedDesignSet(c,
                            watchface,
                            "dark"));
                    ds.color1 = set.color1;
                    ds.color2 = set.color2;
                    ds.picker_color = set.picker_color;
                }
                ds.theme = "dark";
                updateThemeButtons(v.getId());
            }
            else {
                // An accent slot takes the design shown at that slot index, which brings its own
                // theme and colors.
                ds = new DesignSet(getDesignSetFromColorResId(v.getId()));
                updateColorButtons(ds);
            }

            // Carry over the current complications and options
            ds.mLeftComplication = set.mLeftComplication;
            ds.mRightComplication = set.mRightComplication;
            ds.mCenterComplication = set.mCenterComplication;
            ds.mLeftComplicationType = set.mLeftComplicationType;
            ds.mRightComplicationType = set.mRightComplicationType;
            ds.mCenterComplicationType = set.mCenterComplicationType;
            ds.mSweepSecond = set.mSweepSecond;
            ds.showDate = set.showDate;
            // Numerals come from mIsRoman rather than from the loaded set.
            ds.numerals = (mIsRoman) ? "roman" : "";

            // Update the current ds that the user sees
            mCurrentDesignSet = getDesignSet(watchface, ds.theme, ds.color1);
            updateDesignSlots();
            updateColorButtons(ds);
            // Saves face, theme and set in that order, then builds the description for ds.theme.
            DeviceWatchSettingPreference.saveSelectedWatchFace(c, watchface);
            DeviceWatchSettingPreference.saveSelectedTheme(c, watchface, ds.theme);
            DeviceWatchSettingPreference.saveSelectedDesignSet(c, watchface, ds.theme, ds);
            
            WatchFaceDescription wfd = DeviceWatchSettingPreference.
            		loadWatchFaceDescriptionFromSavedDataSet(c, ds.theme);
            mWatchSettingCallback.updateWatchFace(wfd);	

            updateActionBarButtons();
        }
    }

    /**
     * Filters DeviceWatchSettingPreference.mDesignPool to this face, keeping pool order. dials3
     * needs both theme and color1 to match, for example dark with color1 3. The no-accent faces
     * keep every design of the face, and other faces keep those with a matching theme.
     */
    private ArrayList<DesignSet> getDesignSet(String wf, String theme,
            int color1) {
        // Watch faces without an accent layout list their designs regardless of theme.
        boolean noAccentLayout = (wf.contentEquals("blossoms") || wf.contentEquals("dials2") || wf
                .contentEquals("roman")) ? true
                : false;

        ArrayList<DesignSet> result = new ArrayList<DesignSet>();
        for (DesignSet s : DeviceWatchSettingPreference.mDesignPool) {
            if (s.watchface.contentEquals(wf)) {
                if (wf.contentEquals("dials3")) {
                    if (s.theme.contentEquals(theme) && s.color1 == color1) {
                        result.add(s);
                    }
                }
                else if (noAccentLayout || s.theme.contentEquals(theme)) {
                    result.add(s);
                }
            }
        }

        return result;
    }

    /**
     * Linear search for the slot id, returning the design at the same index. Only slots below
     * mCurrentDesignSet.size() have this listener, so the get stays in range.
     */
    private DesignSet getDesignSetFromColorResId(int resid) {
        for (int i = 0; i < mDesignResId.length; i++) {
            if (mDesignResId[i] == resid) {
                return mCurrentDesignSet.get(i);
            }
        }
        return null;
    }

    /**
     * Reloads the saved state and compares it with the snapshot from onCreateView: the design set,
     * then either the city ids for city-picker faces or the numeral style for the classic face.
     */
    private void updateActionBarButtons() {
        Context c = getActivity().getApplicationContext();
        String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
        String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, wf);
        DesignSet set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, wf, theme);
        boolean enable = true;

        if (!mLastDesignSet.equals(set)) {
            enable = true;
        }
        if (mShowCityPicker) {
            String[] cityNameIds = DeviceWatchSettingPreference.loadSelectedCityNameID(c);
            if (mLastCityNameIds[0].contentEquals(cityNameIds[0])
                    && !mLastCityNameIds[1].contentEquals(cityNameIds[1])) {
                enable = true;
            }
        }
        else if (mIsClassic) {
            if (!set.numerals.contentEquals(mLastDesignSet.numerals)) {
                enable = true;
            }
        }

    }

    /**
     * Linear search for the city id; returns "" when none matches.
     */
    private String getCityName(String cityId) {
        for (int i = 0; i < mShortIDs.length; i++) {
            if (mShortIDs[i].contentEquals(cityId))
                return mShortCityName[i];
        }

        return "";
    }

    /**
     * Cancel restores the starting state. Done looks up the face's localized name, then checks the
     * connection off the UI thread.
     */
    private void onActionBarItemSelected(int id) {
        final Context c = getActivity().getApplicationContext();

        if (id == R.id.action_cancel) {
            cancelEditor();
        }
        else if (id == R.id.action_done) {
            final String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
            
            final String localizedWatchFaceName = MainPickerFragment.getResourceName(c.getResources(), wf);
            
            // Copied to a local before the thread starts, so the worker uses the host present at
            // click time even if onDetach clears the field meanwhile.
            final IWatchFaceSettingListener callback = mWatchSettingCallback;
            // Check the connection off the UI thread
            new Thread(new Runnable()	{
            	public void run() {
            		boolean isConnected = callback.getMotoProxyClient().isConnected(c);
            		sendUpdateUIThread(isConnected, c, wf, localizedWatchFaceName);
            	}
            }).start();       
        }
    }
    
    private void saveSelectedDesignSet(Context c, DesignSet ds) {
        String wf = ds.watchface;
        String theme = ds.theme;
        DeviceWatchSettingPreference.saveSelectedWatchFace(c, wf);
        DeviceWatchSettingPreference.saveSelectedTheme(c, wf, theme);
        DeviceWatchSettingPreference.saveSelectedDesignSet(c, wf, theme, ds);
        
    }
    
    /**
     * Returns at once if already detached. On the UI thread it checks both the callback and the
     * activity again, since either can go away while the runnable waits.
     */
    private void sendUpdateUIThread(final boolean isConnected, final Context c, final String wf, 
    								final String localizedWatchFaceName) {
    	Activity activity = getActivity();
    	if (activity == null)
    		return;
    	activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mWatchSettingCallback != null && getActivity() != null)
					sendUpdate(isConnected, c, wf, localizedWatchFaceName);
			}
		});
    }
    
    /**
     * When connected: updates the host's dialog handlers, sends the current description, then
     * closes the editor. When not connected: shows WatchNotConnectedDialog and leaves the editor
     * open, so the edits are kept.
     */
    private void sendUpdate(boolean isConnected, Context c, final String wf, 
							final String localizedWatchFaceName) {
        if (isConnected) {
            mWatchSettingCallback.updateDialogHandlers(c, wf, localizedWatchFaceName);
            
            sendDataToWatch();
            mWatchSettingCallback.finishEditorFragment();
        } else {
        	WatchNotConnectedDialog dialog = new WatchNotConnectedDialog();
    		dialog.show(getActivity().getFragmentManager(), BasicEditorFragment.TAG);
        }
    }
    
    /**
     * Builds the XML from the saved design set rather than from mLastDesignSet, so Done sends the
     * state being edited; the second argument is passed as null.
     */
    private void sendDataToWatch() {
        Context c = getActivity().getApplicationContext();
        String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
        String xml = WatchFaceDescription.createWatchfaceDescriptionXML
        		(DeviceWatchSettingPreference.loadWatchFaceDescriptionFromSavedDataSet(c), null);
        mWatchSettingCallback.getMotoProxyClient().sendDataWatchface(c, wf, xml);
    }
}
