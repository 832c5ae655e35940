/*
 * Runs the editor screen for a four-dial watch face, where the user picks a background colour, an
 * accent design, the smooth second hand and the complications for the left, right and centre
 * dials. The selection lives in DeviceWatchSettingPreference rather than in fields, so each
 * handler reloads the selected watch face, theme and DesignSet, changes them and saves them back.
 * It then rebuilds a WatchFaceDescription from the saved data and passes it to the host through
 * IWatchFaceSettingListener.updateWatchFace to refresh the preview. onCreateView first merges the
 * stored description into the saved set and keeps a snapshot that cancelEditor restores. Done
 * checks connectivity on a worker thread, then on the UI thread either sends the description XML
 * or shows a not-connected dialog. Several listeners are attached in posted runnables so that
 * selections restored during setup do not fire them.
 */
package com.motorola.loop.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import com.motorola.loop.Constants;
import com.motorola.loop.R;
import com.motorola.loop.WatchFaceDescription;
import com.motorola.loop.touchTargets.ComplicationAdapter;
import com.motorola.loop.touchTargets.TouchTargetManager;
import com.motorola.loop.touchTargets.TouchTargetPkgInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets the complication spinner fields and helpers from ComplicationEditorFragment. It implements
 * SmoothSecondDialogInterface so the smooth-second confirmation dialog can report back through
 * doPositive, doNegative and doCancel.
 */
public class DialFourEditorFragment extends ComplicationEditorFragment implements SmoothSecondDialogInterface {

    /**
     * Used as the log tag and as the fragment tag when the not-connected dialog is shown.
     */
    private static final String TAG = "XClockProduct:" + DialFourEditorFragment.class.getSimpleName();

    private final boolean DEBUG = false;

    /**
     * Kept so updateThemeButtons and updateColorButtons can find the swatch views again after
     * onCreateView returns.
     */
    private View mCreatedView;

    private LinearLayout mUpdateActionBarButton;

    /**
     * Both fields hold DesignOnClickListener instances, and one instance serves every swatch of
     * its kind; the listener works out which kind was clicked from the view id.
     */
    private DesignOnClickListener mOnColorClickListener;
    private DesignOnClickListener mOnThemeClickListener;
    /**
     * The design set as it stood once onCreateView finished merging; cancelEditor saves it back to
     * undo every edit made on this screen.
     */
    private DesignSet mLastDesignSet;
    /**
     * Accent presets for the current watch face, theme and background number, in pool order; entry
     * i belongs to the swatch mDesignResId[i], and the list is rebuilt after every swatch click.
     */
    private ArrayList<DesignSet> mCurrentDesignSet;

    /**
     * Passed to saveSelectedCityNameID by cancelEditor, first element then second.
     */
    private String[] mLastCityNameIds = {null, null};

    /**
     * Each flag is a one-element array so setupComplications can set it through a parameter. It is
     * set when a saved app-launch complication's package is not installed, and skipFirstUpdate
     * then consumes it on that slot's next updateDials call.
     */
    private boolean[] mSkipFirstUpdateLeft = {false};
    private boolean[] mSkipFirstUpdateRight = {false};
    private boolean[] mSkipFirstUpdateCenter = {false};

    /**
     * Routes the custom action bar buttons by view id to onActionBarItemSelected.
     */
    private final View.OnClickListener mActionBarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onActionBarItemSelected(v.getId());
        }
    };

    /**
     * Turning the switch on saves nothing yet; it opens SmoothSecondAlertDialog, and only
     * doPositive stores the flag. Turning it off saves false immediately and refreshes the
     * preview.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The selection is reread from preferences because other handlers may have saved a
            // newer set since this fragment last read it.
            Context c = getActivity().getApplicationContext();
            String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
            String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, wf);
            DesignSet set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, wf, theme);

            // doNegative and doCancel set the switch back to off, which re-enters this listener
            // through the else branch and saves false.
            if (isChecked) {
                mDialog = new SmoothSecondAlertDialog(DialFourEditorFragment.this, DialFourEditorFragment.this.getActivity());
                mDialog.showDialog();
            } else {
                mShowSweepSeconds = isChecked;
                set.mSweepSecond = mShowSweepSeconds;

                DeviceWatchSettingPreference.saveSelectedDesignSet(c, wf, theme, set);
                WatchFaceDescription wfd = DeviceWatchSettingPreference.loadWatchFaceDescriptionFromSavedDataSet(c);
                mWatchSettingCallback.updateWatchFace(wfd);
            }
        }
    };

    /**
     * Handles a new complication choice in any of the three slot spinners.
     */
    private AdapterView.OnItemSelectedListener mOnComplicationClickListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // Ignored while a weather or world-time dialog from this fragment is showing.
            if (!mIsShowingDialog) {
                ((ComplicationAdapter)parent.getAdapter()).showDefaultText(false, null);
                // World time cannot be applied without a city, so it opens the city picker for the
                // slot's config button instead of updating the slot directly.
                if (getComplicationForPosition(position) == Constants.Complication.WORLD_TIME) {
                    showWorldTimeDialog(getConfigViewForSpinnerViewId(parent.getId()));
                } else {
                    updateComplicationButton(parent, position);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing
        }
    };

    /**
     * Click handler for the small config button beside each slot; it either asks for a temperature
     * unit or opens the city picker.
     */
    private View.OnClickListener mOnDialConfigChangeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // A second click while a dialog is open does nothing.
            if (!mIsShowingDialog) {
                Context c = getActivity().getApplicationContext();
                String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
                String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, wf);
                DesignSet set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, wf, theme);

                // The tag is the Complication ordinal that setupComplications stores only for
                // WEATHER and WORLD_TIME, so the else branch always means world time.
                if ((Integer)v.getTag() == Constants.Complication.WEATHER.ordinal()) {
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                    builderSingle.setTitle(getResources().getString(R.string.header_temperature_units_dialog));

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.select_dialog_singlechoice,
                            getResources().getStringArray(R.array.temperature_units));

                    String tempUnit;
                    // Reads the slot's saved content by config button id; any id other than left
                    // or right is treated as the centre slot.
                    if (v.getId() == R.id.dials_left_config) {
                        tempUnit = set.mLeftComplication;
                    } else if (v.getId() == R.id.dials_right_config) {
                        tempUnit = set.mRightComplication;
                    } else {
                        tempUnit = set.mCenterComplication;
                    }

                    // Preselects row 1 when the saved unit is "Celsius" and row 0 otherwise,
                    // including when it is null, which matches the mapping in the click handler
                    // below.
                    int tempIndex = 0;
                    if (tempUnit != null) {
                        tempIndex = tempUnit.equals("Celsius")?1:0;
                    }

                    builderSingle.setSingleChoiceItems(adapter, tempIndex, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Row 0 gives "Fahrenheit" and any later row gives "Celsius"; for
                            // example, which = 1 saves "Celsius".
                            String tempUnit = which > 0 ? "Celsius":"Fahrenheit";
                            updateSelectedWeather(v, tempUnit);
                        }
                    });
                    builderSingle.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // Runs on every dismissal, whether the user picked a unit or pressed cancel,
                    // so the gating flag is always released.
                    builderSingle.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mIsShowingDialog = false;
                        }
                    });
                    builderSingle.show();
                    // Raised after show so that clicks reaching the spinners and config buttons
                    // are ignored until the dismiss listener clears it.
                    mIsShowingDialog = true;
                } else {
                    showWorldTimeDialog(v);
                }
            }
        }
    };

    /**
     * Maps each background swatch view id to its 1-based background number, which is stored as
     * DesignSet.color1.
     */
    private SparseArray<Integer> mBackgroundIdColorMap = new SparseArray<>();

    /**
     * Parallel to mThemeColor, and index i matches background number i + 1 in
     * setBackgroundIdColorMap; for example, index 2 is dark teal, number 3.
     */
    private int[] mThemeResId = {R.id.back_graphite, R.id.back_navy, R.id.back_dark_teal,
            R.id.back_emerald, R.id.back_cognac, R.id.back_crimson, R.id.back_aubergine,
            R.id.back_silver, R.id.back_gold, R.id.back_rose_gold};

    /**
     * The first seven entries are darker backgrounds and the last three are metallic ones;
     * onCreateView draws the check mark in black from index 7 on.
     */
    private int[] mThemeColor = {R.color.dial4_background_graphite, R.color.dial4_background_navy,
            R.color.dial4_background_dark_teal, R.color.dial4_background_emerald,
            R.color.dial4_background_cognac, R.color.dial4_background_crimson,
            R.color.dial4_background_aubergine, R.color.dial4_background_silver,
            R.color.dial4_background_gold, R.color.dial4_background_rose_gold};

    /**
     * The three accent swatch ids, parallel to mDesignResColor and to the entries of
     * mCurrentDesignSet.
     */
    private int[] mDesignResId = {R.id.silver_accent, R.id.gold_accent, R.id.rose_gold_accent};

    private int[] mDesignResColor = {R.color.dial4_accent_silver, R.color.dial4_accent_gold, R.color.dial4_accent_rose_gold};

    /**
     * The host activity, set in onAttach and cleared in onDetach; most handlers call it without a
     * null check, so they expect to run only while the fragment is attached.
     */
    private IWatchFaceSettingListener mWatchSettingCallback;

    /**
     * Kept so onDetach can cancel the dialog if it is still showing.
     */
    private SmoothSecondAlertDialog mDialog;
    /**
     * Mirrors the saved sweep-second flag; the posted runnable in onCreateView applies it to the
     * switch.
     */
    private boolean mShowSweepSeconds;
    private Switch mShowSweepSecondsSwitch;

    /**
     * The complication section, hidden on newer wear SDKs or when the set uses platform
     * complications.
     */
    private View mComplicationsEditor;

    /**
     * Builds the swatches, switch, share button, action bar and complication editor. Before it
     * does, it rewrites the saved design set from the stored watch face description.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        Resources res = getResources();
        final float density = res.getDisplayMetrics().density;

        View createdView = inflater.inflate(R.layout.fragment_editor_dial_four, container, false);
        mCreatedView = createdView;

        // Fills the id-to-number map that DesignOnClickListener reads for background clicks.
        setBackgroundIdColorMap();

        // White check mark for dark backgrounds and black for the metallic ones, so it stays
        // visible on both.
        Bitmap checkMark = BitmapFactory.decodeResource(res, R.drawable.ic_done);
        Bitmap blackCheckMark = BitmapFactory.decodeResource(res, R.drawable.ic_done_black);

        Context context = getActivity().getApplicationContext();
        String watchface = DeviceWatchSettingPreference.loadSelectedWatchFace(context);

        // Loads the stored description for the selected watch face; its colours, theme, numerals,
        // sweep flag and complications override the saved set below.
        WatchFaceDescription wfd = WatchFaceDescription.loadWatchFaceDescription(context, watchface);

        String theme = DeviceWatchSettingPreference.loadSelectedTheme(context, watchface);
        DesignSet set = DeviceWatchSettingPreference.loadSelectedDesignSet(context, watchface, theme);
        // Starts from the saved set so fields the description does not carry keep their values.
        DesignSet mergeSet = new DesignSet(set);
        mergeSet.color1 = wfd.color1;
        mergeSet.color2 = wfd.color2;
        mergeSet.theme = wfd.theme;

        mergeSet.mSweepSecond = wfd.sweepSecond;
        mergeSet.numerals = wfd.numerals;

        mergeSet.mLeftComplication = wfd.left;
        mergeSet.mRightComplication = wfd.right;
        mergeSet.mCenterComplication = wfd.center;

        mergeSet.mLeftComplicationType = wfd.leftComplication;
        mergeSet.mRightComplicationType = wfd.rightComplication;
        mergeSet.mCenterComplicationType = wfd.centerComplication;

        // Saved under the description's theme, which can differ from the theme loaded above; the
        // description's theme also becomes the selected one.
        DeviceWatchSettingPreference.saveSelectedTheme(context, watchface, wfd.theme);
        DeviceWatchSettingPreference.saveSelectedDesignSet(context, watchface, wfd.theme, mergeSet);

        // Rereads so theme and set reflect exactly what was just saved.
        theme = DeviceWatchSettingPreference.loadSelectedTheme(context, watchface);
        set = DeviceWatchSettingPreference.loadSelectedDesignSet(context, watchface, theme);

        // A new DesignSet is built from the saved set so that later saves do not touch this
        // baseline.
        mLastDesignSet = new DesignSet(set);

        // Offers only the accent presets that match the current theme and background number.
        mCurrentDesignSet = getDesignSet(watchface, theme, set.color1);

        mOnThemeClickListener = new DesignOnClickListener();
        int select_theme_resid = theme.contentEquals("light") ? R.id.light_theme:R.id.dark_theme;

        mOnColorClickListener = new DesignOnClickListener();

        Log.d(TAG, "set :" + set.toString());
        Log.d(TAG, "mThemeResId.length:" + mThemeResId.length);

        for (int i = 0; i < mThemeResId.length; i++) {
            // Indexes 7 to 9 (silver, gold, rose gold) get the black mark; for example, i = 8 uses
            // blackCheckMark.
            Bitmap selected = (i >= 7) ? blackCheckMark:checkMark;

            ImageView iv = (ImageView)createdView.findViewById(mThemeResId[i]);
            // One colour fills all three colour slots and there is no gradient, so the swatch
            // shows a flat background colour.
            Drawable d = new ColorDesignDrawable(getResources().getColor(mThemeColor[i]), getResources().getColor(mThemeColor[i]),
                    getResources().getColor(mThemeColor[i]), false, density, selected, null);
            iv.setBackground(d);

            // color1 is 1-based, so a saved color1 of 3 selects i = 2, the dark teal swatch.
            iv.setSelected(((i + 1) == set.color1) ? true:false);
            iv.setOnClickListener(mOnThemeClickListener);
        }

        // Indexes into the three-entry mDesignResId, so at most three matching presets can be
        // shown.
        for (int i = 0; i < mCurrentDesignSet.size(); i++) {

            DesignSet ds = mCurrentDesignSet.get(i);

            ImageView iv = (ImageView)createdView.findViewById(mDesignResId[i]);
            Drawable icon = null;

            // A zero resource id means the preset has no picker icon.
            if (ds.picker_res_id != 0) {
                icon =  res.getDrawable(ds.picker_res_id);
            }

            Drawable d = new ColorDesignDrawable(getResources().getColor(mDesignResColor[i]), getResources().getColor(mDesignResColor[i]),
                    getResources().getColor(mDesignResColor[i]), ds.gradient_picker_color, density, blackCheckMark, icon);
            iv.setBackground(d);

            // A preset is marked selected only when both its colours equal the saved set's
            // colours.
            if (set.color1 == ds.color1 && set.color2 == ds.color2) {
                iv.setSelected(true);
            }

            iv.setOnClickListener(mOnColorClickListener);
        }

        mShowSweepSecondsSwitch = (Switch) createdView.findViewById(R.id.show_smooth_second_hand_switch);
        mShowSweepSeconds = set.mSweepSecond;

        // Posted so the restored state is applied after layout. The runnable below, queued after
        // this one, attaches the listener, so this setChecked does not open the confirmation
        // dialog.
        mShowSweepSecondsSwitch.post(new Runnable() {
            @Override
            public void run() {
                mShowSweepSecondsSwitch.setChecked(mShowSweepSeconds);
            }
        });

        // Runs after the setChecked runnable above because posted runnables run in order.
        mShowSweepSecondsSwitch.post(new Runnable() {
            @Override
            public void run() {
                mShowSweepSecondsSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
            }
        });

        // The share button forwards to the host only while a callback is attached.
        final View shareLayout =  createdView.findViewById(R.id.share_layout);
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWatchSettingCallback != null)
                    mWatchSettingCallback.onShareButtonClickListener();
            }
        });

        // Inflated against a throwaway LinearLayout so layout params resolve without the view
        // being attached there; the action bar attaches it below.
        View actionBarButtons = inflater.inflate(R.layout.fragment_editor_custom_actionbar, new LinearLayout(getActivity()), false);
        View cancelActionView = actionBarButtons.findViewById(R.id.action_cancel);
        cancelActionView.setOnClickListener(mActionBarListener);

        // Done and cancel both go through mActionBarListener, which dispatches on the view id.
        mUpdateActionBarButton = (LinearLayout) actionBarButtons.findViewById(R.id.action_done);
        mUpdateActionBarButton.setOnClickListener(mActionBarListener);

        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayOptions(
                ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP
                        | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

        ((ActionBarActivity) getActivity()).getSupportActionBar().setCustomView(
                actionBarButtons, new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));


        // Reloads the selection to get the merged set saved earlier in this method.
        String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(context);
        theme = DeviceWatchSettingPreference.loadSelectedTheme(context, wf);
        set = DeviceWatchSettingPreference.loadSelectedDesignSet(context, wf, theme);

        // Flat button-coloured background used for every slot's config button.
        Drawable dialDrawable = new ColorDesignDrawable(getResources().getColor(R.color.button_background), getResources().getColor(R.color.button_background),
                getResources().getColor(R.color.button_background) , false, density, null, null);


        mComplicationsEditor = createdView.findViewById(R.id.complications_dial);
        DeviceWatchSettingActivity activity = (DeviceWatchSettingActivity) getActivity();
        Log.d(TAG, "design set = " + set);
        // The custom complication editor appears only on wear SDKs below N, and only when the set
        // is null or not a platform complication set; otherwise the section is hidden and no
        // spinner is set up.
        if (activity.getWearSdkVersion() < android.os.Build.VERSION_CODES.N &&
                (set == null || !set.isAndroidWearComplication())) {
            mComplicationsEditor.setVisibility(View.VISIBLE);
            setupComplications(createdView, set, context, dialDrawable);
        } else {
            mComplicationsEditor.setVisibility(View.GONE);
        }

        return  createdView;
    }

    /**
     * Posted so the selection lands after the adapter is in place. The position is recorded so the
     * world-time cancel path can restore it.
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
     * Prepares one slot: it fills the spinner with every installed complication, preselects the
     * saved one, attaches the selection listener afterwards, and shows the config button only for
     * weather or world time.
     */
    private void setupComplications(Context context, Constants.Complication comp,
                int index, final CustomSpinner spinner, ImageView view,
                String complicationStr, boolean[] skipFlag, Drawable drawable) {
        TouchTargetManager touchTargetManager = TouchTargetManager.getInstance(context);
        List<TouchTargetPkgInfo> compList = touchTargetManager.getAllInstalledComplications();

        // Every slot gets its own adapter over the installed-complication list; updateDials maps a
        // spinner position back into this same list.
        spinner.setBackground(new CustomSpinnerDrawable(context));
        ComplicationAdapter adapter = new ComplicationAdapter(context, compList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Non-app-launch complications are selected by index directly; an app-launch slot is
        // selected only when its package is still installed.
        if (comp != Constants.Complication.APP_LAUNCH) {
            setSelection(spinner, index);
        } else {
            // When the package is missing, the spinner shows the app name as placeholder text and
            // the skip flag absorbs the slot's next update.
            if (touchTargetManager.isPacakgeInstalled(complicationStr)) {
                setSelection(spinner, index);
            } else {
                String appName = touchTargetManager.getAppName(complicationStr);
                adapter.showDefaultText(true, appName);
                skipFlag[0] = true;
            }
        }

        // Queued after the posted setSelection, so the listener is not attached until the initial
        // selection has run.
        spinner.post(new Runnable() {
            @Override
            public void run() {
                spinner.setOnItemSelectedListener(mOnComplicationClickListener);
            }
        });

        // A slot may have no config button, in which case only the spinner is set up.
        if (view != null) {
            view.setBackground(drawable);
            view.setOnClickListener(mOnDialConfigChangeListener);
            // The ordinal tag lets mOnDialConfigChangeListener choose between the unit dialog and
            // the city dialog.
            if (comp == Constants.Complication.WEATHER || comp == Constants.Complication.WORLD_TIME) {
                view.setTag(Integer.valueOf(comp.ordinal()));
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null complication type counts as NONE; the saved type and content give the spinner index
     * through getComplicationIndexS.
     */
    @Override
    protected void setupLeftComplication(View createdView, DesignSet set, Context context, Drawable drawable) {
        Constants.Complication comp = Constants.Complication.NONE;
        if (set.mLeftComplicationType != null) {
            comp = set.mLeftComplicationType;
        }

        int index = TouchTargetManager.getComplicationIndexS(comp, set.mLeftComplication);

        mComplicationsLeftButton = (CustomSpinner) createdView.findViewById(R.id.dials_left);
        mComplicationsLeftButtonConfig = (ImageView)createdView.findViewById(R.id.dials_left_config);

        setupComplications(context, comp, index, mComplicationsLeftButton, mComplicationsLeftButtonConfig, set.mLeftComplication, mSkipFirstUpdateLeft, drawable);
    }

    /**
     * Same as the left slot but for the right spinner, config button and skip flag.
     */
    @Override
    protected void setupRightComplication(View createdView, DesignSet set, Context context, Drawable drawable) {
        Constants.Complication comp = Constants.Complication.NONE;
        if (set.mRightComplicationType != null) {
            comp = set.mRightComplicationType;
        }
        int index = TouchTargetManager.getComplicationIndexS(comp, set.mRightComplication);

        mComplicationsRightButton = (CustomSpinner) createdView.findViewById(R.id.dials_right);
        mComplicationsRightButtonConfig = (ImageView)createdView.findViewById(R.id.dials_right_config);

        setupComplications(context, comp, index, mComplicationsRightButton, mComplicationsRightButtonConfig, set.mRightComplication, mSkipFirstUpdateRight, drawable);
    }

    /**
     * The centre slot uses the dials_bottom views and mSkipFirstUpdateCenter.
     */
    @Override
    protected void setupCenterComplication(View createdView, DesignSet set, Context context, Drawable drawable) {
        Constants.Complication comp = Constants.Complication.NONE;
        if (set.mCenterComplicationType != null) {
            comp = set.mCenterComplicationType;
        }
        int index = TouchTargetManager.getComplicationIndexS(comp, set.mCenterComplication);

        // The centre slot's spinner and config button use the dials_bottom ids, which is why other
        // methods treat dials_bottom_config as the centre.
        mComplicationsCenterButton = (CustomSpinner) createdView.findViewById(R.id.dials_bottom);
        mComplicationsCenterButtonConfig = (ImageView)createdView.findViewById(R.id.dials_bottom_config);

        setupComplications(context, comp, index, mComplicationsCenterButton, mComplicationsCenterButtonConfig, set.mCenterComplication, mSkipFirstUpdateCenter, drawable);
    }

    /**
     * Stores the host as the settings callback; a host that does not implement
     * IWatchFaceSettingListener fails here with a ClassCastException naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mWatchSettingCallback = (IWatchFaceSettingListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Calls onDetachedFromWindow directly on each spinner that was set up, skipping null ones,
     * before the base onStop runs.
     */
    @Override
    public void onStop() {
        if (mComplicationsLeftButton != null) {
            mComplicationsLeftButton.onDetachedFromWindow();
        }
        if (mComplicationsRightButton != null) {
            mComplicationsRightButton.onDetachedFromWindow();
        }
        if (mComplicationsCenterButton != null)
            mComplicationsCenterButton.onDetachedFromWindow();

        super.onStop();
    }

    /**
     * Clears the callback, which makes the pending done path in sendUpdateUIThread stop, and
     * cancels a smooth-second dialog if it is still open.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        // Handlers that run after this and use the callback without a null check expect the
        // fragment to still be attached.
        mWatchSettingCallback = null;

        // mDialog is cleared only when it was showing and has been cancelled here.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.cancel();
            mDialog = null;
        }
    }

    /**
     * Undoes this screen's edits by restoring the saved city ids and the snapshot, then pushes the
     * snapshot's description for its own theme to the preview.
     */
    @Override
    public void cancelEditor() {
        Context c = getActivity().getApplicationContext();

        // Restores the city ids before the editor is closed.
        DeviceWatchSettingPreference.saveSelectedCityNameID(c, mLastCityNameIds[0], mLastCityNameIds[1]);

        mWatchSettingCallback.finishEditorFragment();

        // Runs after finishEditorFragment, so the callback must still be set when the editor is
        // closed this way.
        saveSelectedDesignSet(c, mLastDesignSet);
        WatchFaceDescription wfd = DeviceWatchSettingPreference.loadWatchFaceDescriptionFromSavedDataSet(c, mLastDesignSet.theme);
        mWatchSettingCallback.updateWatchFace(wfd);
    }

    @Override
    public void setCursorInfo(String name, String lookupKey) {
    }

    @Override
    public void onWatchFaceEngineCreated(Bitmap currentSelectedImage) {
    }

    /**
     * The user confirmed the smooth second hand, so true is saved and the preview is refreshed;
     * the switch is already on.
     */
    @Override
    public void doPositive() {
        Context c = getActivity().getApplicationContext();

        String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
        String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, wf);
        DesignSet set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, wf, theme);
        mShowSweepSeconds = true;
        set.mSweepSecond = mShowSweepSeconds;

        DeviceWatchSettingPreference.saveSelectedDesignSet(c, wf, theme, set);
        WatchFaceDescription wfd = DeviceWatchSettingPreference.loadWatchFaceDescriptionFromSavedDataSet(c);
        mWatchSettingCallback.updateWatchFace(wfd);
    }

    /**
     * The user declined, so the switch goes back to off; its listener then saves false.
     */
    @Override
    public void doNegative() {
        mShowSweepSecondsSwitch.setChecked(false);
    }

    /**
     * Treated like a decline: the switch turns off and its listener saves false.
     */
    @Override
    public void doCancel() {
        mShowSweepSecondsSwitch.setChecked(false);
    }

    /**
     * Static, so it is shared by every instance of this fragment. It gates the spinner and
     * config-button handlers while the unit or city dialog is showing.
     */
    static boolean mIsShowingDialog = false;

    /**
     * Opens the city picker for a slot and saves the chosen short id as that slot's world-time
     * content; a null view does nothing.
     */
    private void showWorldTimeDialog(View v) {

        if (v != null) {
            Context c = getActivity().getApplicationContext();
            String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
            String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, wf);
            DesignSet set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, wf, theme);

            WorldTimeArrayAdapter adapter = new WorldTimeArrayAdapter(getActivity(), android.R.layout.select_dialog_singlechoice);
            // The world_time_dials ids read the left or right saved content directly; the three
            // config ids fall through to the lookup below.
            if (v.getId() == R.id.world_time_dials_left) {
                adapter.setSelectedCityName(set.mLeftComplication);
            } else if (v.getId() == R.id.world_time_dials_right) {
                adapter.setSelectedCityName(set.mRightComplication);
            } else {
                String cityName = null;
                if (v.getId() == R.id.dials_left_config) {
                    cityName = set.mLeftComplication;
                } else if (v.getId() == R.id.dials_right_config) {
                    cityName = set.mRightComplication;
                } else if (v.getId() == R.id.dials_bottom_config) {
                    cityName = set.mCenterComplication;
                }
                // When the slot has no saved content, a fixed default short id is preselected.
                if (cityName == null) {
                    adapter.setSelectedCityName("LON");
                } else {
                    adapter.setSelectedCityName(cityName);
                }
            }

            // The spinner that matches the config button; it can be null, and every use below
            // checks for that.
            final Spinner spinnerView = getSpinnerViewForConfigViewId(v.getId());
            new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.editor_select_city))
                    .setSingleChoiceItems(adapter, adapter.getSelectedIndex(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            if (spinnerView != null) {
                                // After a pick, the spinner is moved to the world-time entry
                                // before the city is saved.
                                Integer lastPosition = getPositionForComplication(Constants.Complication.WORLD_TIME);
                                updateComplicationButton(spinnerView, lastPosition);
                            }

                            // Converts row which into the short city id that
                            // updateSelectedWorldTime stores.
                            String idStr = adapter.getSelectedShortId(which);
                            updateSelectedWorldTime(v, idStr);
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel() runs the cancel listener below and then the dismiss
                            // listener.
                            dialog.cancel();
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mIsShowingDialog = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // When the dialog is cancelled, the spinner goes back to its recorded
                        // position if that position is not the world-time entry. For example, a
                        // recorded 2 with world time at 5 moves the spinner back to 2.
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mIsShowingDialog = false;

                            if (spinnerView != null) {
                                // The position comes from what setSelection recorded for this
                                // spinner id.
                                Integer lastPosition = getLastSelectedPositionForViewId(spinnerView.getId());
                                if (lastPosition != null && lastPosition != getPositionForComplication(Constants.Complication.WORLD_TIME)) {
                                    // The listener is removed during the reset and reattached in a
                                    // posted runnable, so the reset does not save anything or
                                    // reopen a dialog.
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
                    })
                    .show();
            // Raised after show, matching the weather dialog, so the spinner and config-button
            // handlers wait until a dismiss or cancel listener clears it.
            mIsShowingDialog = true;
        }
    }

    /**
     * Saves WEATHER with the chosen unit for the slot that owns the clicked config button; it does
     * nothing once the fragment is detached.
     */
    private void updateSelectedWeather(View view, String tempUnit) {
        if (getActivity() != null) {
            Context c = getActivity().getApplicationContext();
            String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
            String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, wf);
            DesignSet set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, wf, theme);
            // Any id other than left or right is written to the centre slot.
            if (view.getId() == R.id.dials_left_config) {
                set.mLeftComplicationType = Constants.Complication.WEATHER;
                set.mLeftComplication = tempUnit;
            } else if (view.getId() == R.id.dials_right_config) {
                set.mRightComplicationType = Constants.Complication.WEATHER;
                set.mRightComplication = tempUnit;
            } else {
                set.mCenterComplicationType = Constants.Complication.WEATHER;
                set.mCenterComplication = tempUnit;
            }

            DeviceWatchSettingPreference.saveSelectedDesignSet(c, wf, theme, set);
            WatchFaceDescription wfd = DeviceWatchSettingPreference.loadWatchFaceDescriptionFromSavedDataSet(c);
            mWatchSettingCallback.updateWatchFace(wfd);
        }
    }

    /**
     * Returns true at most once for each raised flag and clears it; for example, with the left
     * flag set, the first LEFT call returns true and the second returns false. An unknown location
     * returns false.
     */
    private boolean skipFirstUpdate(DeviceWatchSettingPreference.DialLocation loc) {
        if (DeviceWatchSettingPreference.DialLocation.LEFT == loc) {
            if (mSkipFirstUpdateLeft[0]) {
                mSkipFirstUpdateLeft[0] = false;
                return true;
            }
        } else if (DeviceWatchSettingPreference.DialLocation.RIGHT == loc) {
            if (mSkipFirstUpdateRight[0]) {
                mSkipFirstUpdateRight[0] = false;
                return true;
            }
        } else if (DeviceWatchSettingPreference.DialLocation.CENTER == loc){
            if (mSkipFirstUpdateCenter[0]) {
                mSkipFirstUpdateCenter[0] = false;
                return true;
            }
        }

        return false;
    }

    /**
     * Turns a spinner position into a complication and its content and saves them, unless that
     * slot's skip flag absorbs this call.
     */
    @Override
    protected void updateDials(DeviceWatchSettingPreference.DialLocation loc, int dialIndex, String dialTypeContent) {
        if (skipFirstUpdate(loc)) {
            return;
        }

        TouchTargetManager touchTargetManager = TouchTargetManager
                .getInstance(getActivity().getApplicationContext());
        List<TouchTargetPkgInfo> compList = touchTargetManager.getAllInstalledComplications();
        // dialIndex must be a valid index into the installed-complication list, the same list the
        // spinner adapters were built from.
        Constants.Complication comp = compList.get(dialIndex).compType;

        TouchTargetPkgInfo targetPkgInfo = compList.get(dialIndex);
        // App-launch slots store the package name; every other type keeps the content passed in.
        String content = (comp == Constants.Complication.APP_LAUNCH) ? targetPkgInfo.packageName : dialTypeContent;
        updateDials(loc, comp, content);
    }

    /**
     * Writes the type and content into the slot, saves the set and refreshes the preview; it does
     * nothing once the fragment is detached.
     */
    private void updateDials(DeviceWatchSettingPreference.DialLocation loc, Constants.Complication complication, String dialTypeContent) {
        if (getActivity() != null) {
            Context c = getActivity().getApplicationContext();
            String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
            String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, wf);
            DesignSet set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, wf, theme);

            Constants.Complication comp = complication;
            // Any location other than LEFT or RIGHT is written to the centre slot.
            if (loc == DeviceWatchSettingPreference.DialLocation.LEFT) {
                set.mLeftComplicationType = comp;
                set.mLeftComplication = dialTypeContent;
            } else if (loc == DeviceWatchSettingPreference.DialLocation.RIGHT){
                set.mRightComplicationType = comp;
                set.mRightComplication = dialTypeContent;
            } else {
                set.mCenterComplicationType = comp;
                set.mCenterComplication = dialTypeContent;
            }

            DeviceWatchSettingPreference.saveSelectedDesignSet(c, wf, theme, set);
            WatchFaceDescription wfd = DeviceWatchSettingPreference.loadWatchFaceDescriptionFromSavedDataSet(c);
            mWatchSettingCallback.updateWatchFace(wfd);
        }
    }

    /**
     * Saves WORLD_TIME with the city id for the slot that owns the config button. An unrecognised
     * view id changes nothing, but the set is still saved and the preview is still refreshed.
     */
    private void updateSelectedWorldTime(View view, String cityName) {
        if (getActivity() != null) {
            Context c = getActivity().getApplicationContext();
            String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
            String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, wf);
            DesignSet set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, wf, theme);

            // Only the three config button ids are mapped here, unlike the world_time_dials ids
            // that showWorldTimeDialog also accepts.
            if (view.getId() == R.id.dials_left_config) {
                set.mLeftComplicationType = Constants.Complication.WORLD_TIME;
                set.mLeftComplication = cityName;
            } else if (view.getId() == R.id.dials_right_config) {
                set.mRightComplicationType = Constants.Complication.WORLD_TIME;
                set.mRightComplication = cityName;
            } else if (view.getId() == R.id.dials_bottom_config) {
                set.mCenterComplicationType = Constants.Complication.WORLD_TIME;
                set.mCenterComplication = cityName;
            }

            DeviceWatchSettingPreference.saveSelectedDesignSet(c, wf, theme, set);
            WatchFaceDescription wfd = DeviceWatchSettingPreference.loadWatchFaceDescriptionFromSavedDataSet(c);
            mWatchSettingCallback.updateWatchFace(wfd);
        }
    }

    /**
     * Takes a swatch view id, not a background number, and marks only the swatch with that id as
     * selected.
     */
    private void updateThemeButtons(int theme) {
        for (int i = 0; i < mThemeResId.length; i++) {
            ImageView iv = (ImageView)mCreatedView.findViewById(mThemeResId[i]);
            iv.setSelected((theme == mThemeResId[i]) ? true:false);
        }
    }

    /**
     * Selection is decided by picker_color alone, so a preset whose picker_color equals the new
     * set's is the one that lights up.
     */
    private void updateColorButtons(DesignSet set) {
        for (int i = 0; i < mCurrentDesignSet.size(); i++) {
            DesignSet ds = mCurrentDesignSet.get(i);

            ImageView iv = (ImageView)mCreatedView.findViewById(mDesignResId[i]);
            iv.setSelected((set.picker_color == ds.picker_color) ? true:false);
        }
    }

    /**
     * Keeps, in pool order, the presets whose watch face, theme and color1 all match; any watch
     * face other than "dials4" gives an empty list.
     */
    private ArrayList<DesignSet> getDesignSet(String wf, String theme, int color1) {
        ArrayList<DesignSet> result = new ArrayList<DesignSet>();

        for (DesignSet s:DeviceWatchSettingPreference.mDesignPool) {
            if (s.watchface.contentEquals(wf)) {
                // Only this watch face name passes the filter.
                if (wf.contentEquals("dials4")) {
                    if (s.theme.contentEquals(theme)) {
                        if (s.color1 == color1) {
                            result.add(s);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Numbers 1 to 10 follow the order of mThemeResId, so the swatch at index i always maps to i +
     * 1.
     */
    private void setBackgroundIdColorMap() {
        mBackgroundIdColorMap.append(R.id.back_graphite, 1);
        mBackgroundIdColorMap.append(R.id.back_navy, 2);
        mBackgroundIdColorMap.append(R.id.back_dark_teal, 3);
        mBackgroundIdColorMap.append(R.id.back_emerald, 4);
        mBackgroundIdColorMap.append(R.id.back_cognac, 5);
        mBackgroundIdColorMap.append(R.id.back_crimson, 6);
        mBackgroundIdColorMap.append(R.id.back_aubergine, 7);

        mBackgroundIdColorMap.append(R.id.back_silver, 8);
        mBackgroundIdColorMap.append(R.id.back_gold, 9);
        mBackgroundIdColorMap.append(R.id.back_rose_gold, 10);
    }

    /**
     * Returns the preset at the clicked accent swatch's index in mCurrentDesignSet, or null for an
     * id that is not an accent swatch.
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
     * Cancel undoes the edits through cancelEditor. Done checks connectivity on a new thread and
     * then hands the result to sendUpdateUIThread.
     */
    private void onActionBarItemSelected(final int itemId) {
        Context c = getActivity().getApplicationContext();
        if (itemId == R.id.action_cancel) {
            cancelEditor();
        } else if (itemId == R.id.action_done) {
            final Context context = c;
            final String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(context);
            final String localizedWatchFaceName = MainPickerFragment.getResourceName(c.getResources(), wf);
            final IWatchFaceSettingListener callback = mWatchSettingCallback;
            // The callback, context and names are captured in final locals, so the thread keeps
            // using the click-time references even if onDetach clears the field.
            new Thread(new Runnable() {
                public void run() {
                    final boolean isConnected = callback.getMotoProxyClient().isConnected(context);
                    sendUpdateUIThread(isConnected, context, wf, localizedWatchFaceName);
                }
            }).start();
        }
    }

    /**
     * Saves the watch face, then the theme, then the set, so later loads keyed by the selected
     * watch face and theme find ds.
     */
    private void saveSelectedDesignSet(Context c, DesignSet ds) {
        String wf = ds.watchface;
        String theme = ds.theme;

        DeviceWatchSettingPreference.saveSelectedWatchFace(c, wf);
        DeviceWatchSettingPreference.saveSelectedTheme(c, wf, theme);
        DeviceWatchSettingPreference.saveSelectedDesignSet(c, wf, theme, ds);
    }

    /**
     * Hands the connectivity result back to the UI thread and drops it when the fragment has no
     * activity.
     */
    private void sendUpdateUIThread(final boolean isConnected, final Context c, final String wf, final String localizedWatchFaceName) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Checked again inside the runnable because the fragment can detach between
                // posting and running.
                if (getActivity() == null || mWatchSettingCallback == null) {
                    return;
                }
                sendUpdate(isConnected, c, wf, localizedWatchFaceName);
            }
        });
    }

    private void sendUpdate(boolean isConnected, Context c, String wf, String localizedWatchFaceName) {
        // If the watch is connected, send the watch face data; otherwise tell the user it isn't connected.
        if (isConnected) {
            // Sets up the host's dialog handlers, sends the data, and only then closes the editor.
            mWatchSettingCallback.updateDialogHandlers(c, wf, localizedWatchFaceName);
            sendDataToWatch();
            mWatchSettingCallback.finishEditorFragment();
        } else {
            WatchNotConnectedDialog dialog = new WatchNotConnectedDialog();
            dialog.show(getActivity().getFragmentManager(), TAG);
        }
    }

    /**
     * Builds the description from the saved data, turns it into XML and sends it with the selected
     * watch face name.
     */
    private void sendDataToWatch() {
        Context c = getActivity().getApplicationContext();
        String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
        WatchFaceDescription wd = DeviceWatchSettingPreference.loadWatchFaceDescriptionFromSavedDataSet(c);
        // Passes null as the second argument of createWatchfaceDescriptionXML.
        String xml  = WatchFaceDescription.createWatchfaceDescriptionXML(wd, null);

        mWatchSettingCallback.getMotoProxyClient().sendDataWatchface(c, wf, xml);
    }


    /**
     * One click handler for both background and accent swatches. It builds a new design set from
     * the clicked swatch, carries the current complication and display options over into it, saves
     * it under its theme, refreshes the preview and rebuilds the accent presets.
     */
    private class DesignOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Context c = getActivity().getApplicationContext();

            String watchface = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
            String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, watchface);

            DesignSet set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, watchface, theme);

            DesignSet ds;

            // The seven darker backgrounds switch the theme to "dark"; for example, back_emerald
            // gives theme "dark" and color1 4.
            if (v.getId() == R.id.back_graphite ||
                    v.getId() == R.id.back_navy ||
                    v.getId() == R.id.back_dark_teal ||
                    v.getId() == R.id.back_emerald ||
                    v.getId() == R.id.back_cognac ||
                    v.getId() == R.id.back_crimson ||
                    v.getId() == R.id.back_aubergine){
                ds = new DesignSet(set);
                ds.theme = "dark";
                ds.color1 = mBackgroundIdColorMap.get(v.getId());
                // A background change keeps the current accent picker colour.
                ds.picker_color = set.picker_color;

                updateThemeButtons(v.getId());
            } else if (v.getId() == R.id.back_silver ||
                        v.getId() == R.id.back_gold ||
                        v.getId() == R.id.back_rose_gold){
                ds = new DesignSet(set);
                ds.theme = "light";
                ds.color1 = mBackgroundIdColorMap.get(v.getId());
                ds.picker_color = set.picker_color;

                updateThemeButtons(v.getId());
            } else {
                // An accent click starts from the preset at that swatch's index, so the preset's
                // own theme and colours are used.
                ds = new DesignSet(getDesignSetFromColorResId(v.getId()));

                updateColorButtons(ds);
            }

            // Complications, date display and sweep second come from the current saved set, so
            // changing colours does not reset them.
            ds.mLeftComplication = set.mLeftComplication;
            ds.mRightComplication = set.mRightComplication;
            ds.mCenterComplication = set.mCenterComplication;

            ds.mLeftComplicationType = set.mLeftComplicationType;
            ds.mRightComplicationType = set.mRightComplicationType;
            ds.mCenterComplicationType = set.mCenterComplicationType;
            ds.showDate = set.showDate;

            ds.mSweepSecond = set.mSweepSecond;

            // Saved under ds.theme, so switching between dark and light also changes the selected
            // theme.
            DeviceWatchSettingPreference.saveSelectedWatchFace(c, watchface);

            DeviceWatchSettingPreference.saveSelectedTheme(c, watchface, ds.theme);

            DeviceWatchSettingPreference.saveSelectedDesignSet(c, watchface, ds.theme, ds);
            // Reloads the description for ds.theme, which the preview shows.
            WatchFaceDescription wfd = DeviceWatchSettingPreference.loadWatchFaceDescriptionFromSavedDataSet(c, ds.theme);
            mWatchSettingCallback.updateWatchFace(wfd);

            // Rebuilt for the new theme and background number, so the accent swatch indexes map to
            // the new presets.
            mCurrentDesignSet = getDesignSet(watchface, ds.theme, ds.color1);
        }
    }
}
