/*
 * Edits the "minimal3" watch face: it shows background swatches, accent swatches, date and
 * smooth-second switches, and a custom action bar with cancel and done buttons. Each user change
 * reads the selected design set from DeviceWatchSettingPreference, edits a copy, saves it back and
 * pushes a WatchFaceDescription rebuilt from the saved data to the host activity through the
 * IWatchFaceSettingListener captured in onAttach. onCreateView first merges the watch's current
 * description into the saved set and keeps a snapshot in mLastDesignSet, which cancelEditor
 * restores. Done checks the watch connection on a background thread, then returns to the UI thread
 * to send the XML description or show a not-connected dialog. mCurrentDesignSet holds the accent
 * choices for the current theme and background, and is recomputed after each design click.
 */
package com.motorola.loop.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.motorola.loop.Constants;
import com.motorola.loop.R;
import com.motorola.loop.WatchFaceDescription;

import java.util.ArrayList;

/**
 * Also acts as the callback target of SmoothSecondAlertDialog, which calls doPositive, doNegative
 * or doCancel once the user answers.
 */
public class MinimalThreeEditorFragment extends EditorFragment implements SmoothSecondDialogInterface {
    private final static String TAG = "XClockProduct:" + MinimalThreeEditorFragment.class
            .getSimpleName();

    private final boolean DEBUG = false;

    /**
     * Root of the inflated layout, kept so updateThemeButtons and updateColorButtons can find the
     * swatch views after creation.
     */
    private View mCreatedView;

    // Switch for showing or not the date
    private Switch mShowDateSwitch;
    /**
     * Mirrors the saved showDate value and is read by the runnable posted in onCreateView.
     */
    private boolean mShowDate;
    // Switch for showing or not the smoothSecondHand
    private Switch mShowSweepSecondsSwitch;
    private boolean mShowSweepSeconds;

    /**
     * Two city name ids that cancelEditor writes back through saveSelectedCityNameID.
     */
    private String[] mLastCityNameIds = {null, null};

    // Callback to the hosting activity
    private IWatchFaceSettingListener mWatchSettingCallback;

    // Dialog that will ask to enable smooth second hand
    private SmoothSecondAlertDialog mDialog;

    /**
     * Both listeners are instances of the same class, which branches on the clicked view id, so
     * either one works for any swatch.
     */
    private DesignOnClickListener mOnColorClickListener;
    private DesignOnClickListener mOnThemeClickListener;

    /**
     * Accent candidates for the current watch face, theme and color1; entry i is shown in
     * mDesignResId[i] and colored with mDesignResColor[i].
     */
    private ArrayList<DesignSet> mCurrentDesignSet;

    /**
     * Snapshot taken in onCreateView after the merge; cancelEditor saves it back to undo this
     * session's edits.
     */
    private DesignSet mLastDesignSet;

    private LinearLayout mUpdateActionBarButton;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        Resources res = getResources();
        float density = res.getDisplayMetrics().density;

        View createdView = inflater.inflate(R.layout.fragment_editor_dial_minimal_three, container, false);
        mCreatedView = createdView;
        // Must run before any swatch click, because DesignOnClickListener turns view ids into
        // color1 values through mBackgroundIdColorMap.
        setBackgroundIdColorMap();

        Bitmap checkMark = BitmapFactory.decodeResource(res, R.drawable.ic_done);
        Bitmap blackCheckMark = BitmapFactory.decodeResource(res, R.drawable.ic_done_black);

        DesignSet set;
        Context c = getActivity().getApplicationContext();
        String watchface = DeviceWatchSettingPreference.loadSelectedWatchFace(c);

        // Load Watch Face Description
        WatchFaceDescription wfd = WatchFaceDescription.loadWatchFaceDescription(c, watchface);
        String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, watchface);

        set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, watchface, theme);

        // Overlays the colors, theme, toggles and complications of the watch's live description
        // onto a copy of the saved set, so the stored preferences match what the watch shows
        // before editing starts.
        DesignSet mergeSet = new DesignSet(set);
        mergeSet.color1 = wfd.color1;
        mergeSet.color2 = wfd.color2;
        mergeSet.theme = wfd.theme;
        mergeSet.showDate = wfd.date == Constants.Date.SHOW;
        mergeSet.mSweepSecond = wfd.sweepSecond;
        mergeSet.numerals = wfd.numerals;
        mergeSet.mLeftComplication = wfd.left;
        mergeSet.mRightComplication = wfd.right;
        mergeSet.mCenterComplication = wfd.center;
        mergeSet.mLeftComplicationType = wfd.leftComplication;
        mergeSet.mRightComplicationType = wfd.rightComplication;
        mergeSet.mCenterComplicationType = wfd.centerComplication;

        // The set is stored under wfd.theme, and both theme and set are then reloaded, so every
        // later step uses the merged state.
        DeviceWatchSettingPreference.saveSelectedTheme(c, watchface, wfd.theme);
        DeviceWatchSettingPreference.saveSelectedDesignSet(c, watchface, wfd.theme, mergeSet);

        theme = DeviceWatchSettingPreference.loadSelectedTheme(c, watchface);
        set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, watchface, theme);
        mLastDesignSet = new DesignSet(set);

        // Depends on both the theme and the background color, so this list must be rebuilt
        // whenever either of them changes.
        mCurrentDesignSet = getDesignSet(watchface, theme, set.color1);

        mOnThemeClickListener = new DesignOnClickListener();

        int selectedTheme;
        if (theme.contentEquals("light")) {
            selectedTheme = R.id.light_theme;
        } else {
            selectedTheme = R.id.dark_theme;
        }

        mOnColorClickListener = new DesignOnClickListener();

        Bitmap mark;
        // Ten background swatches. Indexes 0 to 6 get the ic_done mark and indexes 7 to 9 (silver,
        // gold, rose gold) get the black mark. A swatch starts selected when i + 1 equals color1,
        // matching the 1-based values in mBackgroundIdColorMap; for example, color1 = 8 selects
        // index 7, back_silver.
        for (int i = 0; i < mThemeResId.length; i++) {
            mark = checkMark;
            if (i >= 7) {
                mark = blackCheckMark;
            }
            ImageView iv = (ImageView) createdView.findViewById(mThemeResId[i]);
            Drawable d = new ColorDesignDrawable(
                    getResources().getColor(mThemeColor[i]),
                    getResources().getColor(mThemeColor[i]),
                    getResources().getColor(mThemeColor[i]),
                    false, density,
                    mark, null);
            iv.setBackground(d);
            iv.setSelected(((i + 1) == set.color1));
            iv.setOnClickListener(mOnThemeClickListener);
        }

        // Uses position i to pick both the view and its color, so it relies on the list having no
        // more entries than the three in mDesignResId.
        for (int i = 0; i < mCurrentDesignSet.size(); i++) {
            DesignSet ds = mCurrentDesignSet.get(i);
            ImageView iv = (ImageView) createdView.findViewById(mDesignResId[i]);
            Drawable ids = null;
            // A picker_res_id of 0 means no picture is drawn over the swatch color.
            if (ds.picker_res_id != 0) {
                ids = res.getDrawable(ds.picker_res_id);
            }
            mark = blackCheckMark;
            Drawable d = new ColorDesignDrawable(
                    getResources().getColor(mDesignResColor[i]),
                    getResources().getColor(mDesignResColor[i]),
                    getResources().getColor(mDesignResColor[i]),
                    ds.gradient_picker_color,
                    density,
                    mark, ids);
            iv.setBackground(d);
            // Marks an accent selected only when both color1 and color2 match the saved set.
            if ((set.color1 == ds.color1) && (set.color2 == ds.color2)) {
                iv.setSelected(true);
            }
            iv.setOnClickListener(mOnColorClickListener);
        }
        mShowDateSwitch = (Switch) createdView.findViewById(R.id.show_date_switch);
        mShowDate = set.showDate;
        // Posted runnables run later on the UI thread in posting order. The switch is set to its
        // saved state first and the listener is attached second, so restoring the state neither
        // saves again nor opens the smooth-second dialog.
        mShowDateSwitch.post(new Runnable() {
            @Override
            public void run() {
                mShowDateSwitch.setChecked(mShowDate);
            }
        });
        mShowDateSwitch.post(new Runnable() {
            @Override
            public void run() {
                mShowDateSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
            }
        });

        // Same two-step order as the date switch. Without it, a saved value of true would open the
        // confirmation dialog every time the view is created.
        mShowSweepSecondsSwitch = (Switch) createdView.findViewById(R.id.show_smooth_second_hand_switch);
        mShowSweepSeconds = set.mSweepSecond;
        mShowSweepSecondsSwitch.post(new Runnable() {
            @Override
            public void run() {
                mShowSweepSecondsSwitch.setChecked(mShowSweepSeconds);
            }
        });
        mShowSweepSecondsSwitch.post(new Runnable() {
            @Override
            public void run() {
                mShowSweepSecondsSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
            }
        });

        // The null check skips the share action once onDetach has cleared the callback.
        View shareLayout = createdView.findViewById(R.id.share_layout);
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWatchSettingCallback != null) {
                    mWatchSettingCallback.onShareButtonClickListener();
                }
            }
        });

        // Inflated with a throwaway LinearLayout as parent and without attaching, so the root
        // still gets layout params before it becomes the action bar's custom view.
        View actionBarButtons = inflater.inflate(R.layout.fragment_editor_custom_actionbar,
                new LinearLayout(getActivity()), false);

        View cancelActionView = actionBarButtons
                .findViewById(R.id.action_cancel);
        cancelActionView.setOnClickListener(mActionBarListener);

        mUpdateActionBarButton = (LinearLayout) actionBarButtons
                .findViewById(R.id.action_done);
        // Cancel and done share mActionBarListener, which dispatches on the clicked view's id.
        mUpdateActionBarButton.setOnClickListener(mActionBarListener);

        ((ActionBarActivity) getActivity()).getSupportActionBar()
                .setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, 10 | 20);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setCustomView(actionBarButtons,
                new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.FILL_PARENT,
                        ActionBar.LayoutParams.FILL_PARENT));

        return createdView;
    }

    /**
     * Stores the host activity as the settings callback. If the activity does not implement
     * IWatchFaceSettingListener, it rethrows ClassCastException with the activity's description,
     * so attaching to such an activity fails at once.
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
     * Clears the callback so the share button and the posted UI-thread update skip their work
     * after detaching. A smooth-second dialog that is still showing is cancelled and dropped.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mWatchSettingCallback = null;
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.cancel();
            mDialog = null;
        }
    }

    /**
     * Undoes the session: restores the city ids and the design-set snapshot, then pushes the
     * description rebuilt for the snapshot's theme. finishEditorFragment is called before the save
     * and the final update, so those later steps still need mWatchSettingCallback to be set.
     */
    @Override
    public void cancelEditor() {
        Context c = getActivity().getApplicationContext();
        DeviceWatchSettingPreference.saveSelectedCityNameID(c, mLastCityNameIds[0], mLastCityNameIds[1]);
        mWatchSettingCallback.finishEditorFragment();
        saveSelectedDesignSet(c, mLastDesignSet);

        WatchFaceDescription wfd = DeviceWatchSettingPreference
        .loadWatchFaceDescriptionFromSavedDataSet(c, mLastDesignSet.theme);
        mWatchSettingCallback.updateWatchFace(wfd);
    }

    @Override
    public void setCursorInfo(String id, String joinedStrings) {
        // Not used by this editor
    }

    @Override
    public void onWatchFaceEngineCreated(Bitmap bitmapFromCrop) {
        // Not used by this editor
    }

    /**
     * The parameter is a swatch view id, not a theme name, so exactly the clicked background
     * swatch ends up selected.
     */
    private void updateThemeButtons(int theme) {
        for (int i = 0; i < mThemeResId.length; i++) {
            ImageView iv = (ImageView) mCreatedView.findViewById(mThemeResId[i]);
            iv.setSelected(theme == mThemeResId[i]);
        }
    }

    /**
     * Selects the accent whose picker_color equals that of the chosen set and clears all the
     * others.
     */
    private void updateColorButtons(DesignSet set) {
        for (int i = 0; i < mCurrentDesignSet.size(); i++) {
            DesignSet ds = mCurrentDesignSet.get(i);
            ImageView iv = (ImageView) mCreatedView.findViewById(mDesignResId[i]);
            iv.setSelected(set.picker_color == ds.picker_color);
        }
    }

    /**
     * Called when the user confirms smooth seconds. It reloads the current set from preferences
     * instead of using mLastDesignSet, so other edits made during the session are kept, then saves
     * the flag and pushes the update.
     */
    @Override
    public void doPositive() {

        // The user accepted to activate the SmoothSeconds in the
        // SmoothSecondAlertDialog
        Context c = getActivity().getApplicationContext();
        String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
        String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, wf);
        DesignSet set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, wf, theme);

        mShowSweepSeconds = true;
        set.mSweepSecond = mShowSweepSeconds;

        DeviceWatchSettingPreference.saveSelectedDesignSet(c, wf, theme, set);

        WatchFaceDescription wfd = DeviceWatchSettingPreference
                .loadWatchFaceDescriptionFromSavedDataSet(c);
        mWatchSettingCallback.updateWatchFace(wfd);
    }

    /**
     * The listener is attached by now, so turning the switch back off fires onCheckedChanged with
     * false, whose else branch saves mSweepSecond = false and updates the watch.
     */
    @Override
    public void doNegative() {
        mShowSweepSecondsSwitch.setChecked(false);
    }

    /**
     * Same path as doNegative: dismissing the dialog counts as declining, and the listener saves
     * the switch's off state.
     */
    @Override
    public void doCancel() {
        mShowSweepSecondsSwitch.setChecked(false);
    }

    /**
     * Created at field initialization, so it is ready before onCreateView attaches it to the
     * action bar buttons.
     */
    private View.OnClickListener mActionBarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onActionBarItemSelected(v.getId());
        }
    };

    /**
     * Shared by both switches and branched by view id. Turning the date switch on or off is saved
     * at once. Turning smooth seconds on saves nothing here and only opens the dialog, whose
     * doPositive does the save. Turning it off is saved at once.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {

                    Context c = getActivity().getApplicationContext();
                    String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
                    String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, wf);
                    DesignSet set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, wf, theme);

                    if (buttonView.getId() == R.id.show_date_switch) {

                        mShowDate = isChecked;
                        set.showDate = mShowDate;
                        DeviceWatchSettingPreference.saveSelectedDesignSet(c, wf, theme, set);
                        // Send the WatchFaceDescription to update the Wear
                        WatchFaceDescription wfd = DeviceWatchSettingPreference
                                .loadWatchFaceDescriptionFromSavedDataSet(c);
                        mWatchSettingCallback.updateWatchFace(wfd);

                    } else if (isChecked == true) {

                        // The SmoothSecondAlertDialog ask to the user to
                        // active or not the SmoothSeconds

                        mDialog = new SmoothSecondAlertDialog(MinimalThreeEditorFragment.this,
                                MinimalThreeEditorFragment.this.getActivity());
                        mDialog.showDialog();
                    } else {

                        // The user turned the SmoothSeconds off

                        mShowSweepSeconds = isChecked;
                        set.mSweepSecond = mShowSweepSeconds;

                        DeviceWatchSettingPreference.saveSelectedDesignSet(c, wf, theme, set);

                        // Send the WatchFaceDescription to update the Wear
                        WatchFaceDescription wfd = DeviceWatchSettingPreference
                                .loadWatchFaceDescriptionFromSavedDataSet(c);
                        mWatchSettingCallback.updateWatchFace(wfd);

                    }
                }
            };

    /**
     * Dark background ids set the theme to dark and light ones set it to light, with color1 looked
     * up from mBackgroundIdColorMap and picker_color kept. Any other id is treated as an accent
     * swatch and copies the matching entry of mCurrentDesignSet.
     */
    private class DesignOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Context c = getActivity().getApplicationContext();
            String watchface = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
            String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, watchface);
            DesignSet set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, watchface, theme);

            DesignSet ds;
            if (v.getId() == R.id.back_graphite ||
                    v.getId() == R.id.back_navy ||
                    v.getId() == R.id.back_dark_teal ||
                    v.getId() == R.id.back_emerald ||
                    v.getId() == R.id.back_cognac ||
                    v.getId() == R.id.back_crimson ||
                    v.getId() == R.id.back_aubergine) {
                // Load the current design set
                // Change the color1 with selected index of the list
                // Change the theme with selected theme
                ds = new DesignSet(set);
                ds.theme = "dark";
                ds.color1 = mBackgroundIdColorMap.get(v.getId());
                ds.picker_color = set.picker_color;

                updateThemeButtons(v.getId());

            } else if (v.getId() == R.id.back_silver ||
                    v.getId() == R.id.back_gold ||
                    v.getId() == R.id.back_rose_gold) {
                // Load the current design set
                // Change the color1 with selected index of the list
                // Change the theme with selected theme
                ds = new DesignSet(set);
                ds.theme = "light";
                ds.color1 = mBackgroundIdColorMap.get(v.getId());
                ds.picker_color = set.picker_color;

                updateThemeButtons(v.getId());
            } else {
                ds = new DesignSet(getDesignSetFromColorResId(v.getId()));
                updateColorButtons(ds);
            }

            // Copies the complications and both toggles from the current set, so changing a color
            // or theme does not reset them to what the pool entry holds.
            ds.mLeftComplication = set.mLeftComplication;
            ds.mRightComplication = set.mRightComplication;
            ds.mCenterComplication = set.mCenterComplication;
            ds.mLeftComplicationType = set.mLeftComplicationType;
            ds.mRightComplicationType = set.mRightComplicationType;
            ds.mCenterComplicationType = set.mCenterComplicationType;
            ds.showDate = set.showDate;
            ds.mSweepSecond = set.mSweepSecond;

            // Saving under ds.theme means a theme change writes the set into the new theme's slot
            // and makes that theme the selected one.
            DeviceWatchSettingPreference.saveSelectedWatchFace(c, watchface);
            DeviceWatchSettingPreference.saveSelectedTheme(c, watchface, ds.theme);
            DeviceWatchSettingPreference.saveSelectedDesignSet(c, watchface, ds.theme, ds);

            // Send the WatchFaceDescription to update the Wear
            WatchFaceDescription wfd = DeviceWatchSettingPreference
                    .loadWatchFaceDescriptionFromSavedDataSet(c, ds.theme);
            mWatchSettingCallback.updateWatchFace(wfd);

            // Rebuilds the accent candidates for the new theme and color1, so the next accent
            // click indexes into the right list.
            mCurrentDesignSet = getDesignSet(watchface, ds.theme, ds.color1);
        }
    }

    /**
     * Scans the shared design pool for entries with this watch face, theme and color1. Because of
     * the literal check, any watch face other than "minimal3" gives an empty list.
     */
    private ArrayList<DesignSet> getDesignSet(String wf, String theme, int color1) {
        ArrayList<DesignSet> result = new ArrayList<DesignSet>();
        for (DesignSet s : DeviceWatchSettingPreference.mDesignPool) {
            if (s.watchface.contentEquals(wf) && wf.contentEquals("minimal3") &&
                    s.theme.contentEquals(theme) &&
                    s.color1 == color1) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * Order matters: index + 1 equals the color1 value in mBackgroundIdColorMap, indexes 7 and up
     * are the light swatches that get the black mark, and the array is parallel to mThemeColor.
     */
    private int[] mThemeResId = {
            R.id.back_graphite,
            R.id.back_navy,
            R.id.back_dark_teal,
            R.id.back_emerald,
            R.id.back_cognac,
            R.id.back_crimson,
            R.id.back_aubergine,
            R.id.back_silver,
            R.id.back_gold,
            R.id.back_rose_gold
    };

    private int[] mThemeColor = {
            R.color.dial4_background_graphite,
            R.color.dial4_background_navy,
            R.color.dial4_background_dark_teal,
            R.color.dial4_background_emerald,
            R.color.dial4_background_cognac,
            R.color.dial4_background_crimson,
            R.color.dial4_background_aubergine,
            R.color.dial4_background_silver,
            R.color.dial4_background_gold,
            R.color.dial4_background_rose_gold
    };

    /**
     * Maps each background view id to its 1-based color1 value, 1 to 10.
     */
    private SparseArray<Integer> mBackgroundIdColorMap = new SparseArray<Integer>();

    /**
     * Called on every onCreateView. Appending the same keys again just overwrites them with the
     * same values.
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
     * Accent view ids, parallel to mDesignResColor and to the order of mCurrentDesignSet.
     */
    private int[] mDesignResId = {
            R.id.silver_accent,
            R.id.gold_accent,
            R.id.rose_gold_accent,
    };

    private int[] mDesignResColor = {
            R.color.dial4_accent_silver,
            R.color.dial4_accent_gold,
            R.color.dial4_accent_rose_gold,
    };

    /**
     * Linear search over the accent ids. It returns the entry at the same position in
     * mCurrentDesignSet, or null when the id is not an accent id.
     */
    private DesignSet getDesignSetFromColorResId(int resid) {
        for (int i = 0; i < mDesignResId.length; i++) {
            if (mDesignResId[i] == resid)
                return mCurrentDesignSet.get(i);
        }
        return null;
    }

    /**
     * For done, the connection check runs on a new thread. The context, watch face name and
     * callback are captured in final locals first, so the thread does not read fields that
     * onDetach may clear.
     */
    private void onActionBarItemSelected(int id) {
        final Context c = getActivity().getApplicationContext();
        if (id == R.id.action_cancel) {
            cancelEditor();
        } else if (id == R.id.action_done) {

            final String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
            final String localizedWatchFaceName = MainPickerFragment.getResourceName(c.getResources(), wf);
            final IWatchFaceSettingListener callback = mWatchSettingCallback;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean isConnected = callback.getMotoProxyClient().isConnected(c);
                    sendUpdateUIThread(isConnected, c, wf, localizedWatchFaceName);
                }
            }).start();
        }
    }

    /**
     * Saves the watch face, theme and design set, all keyed by the set's own fields, so
     * cancelEditor restores the snapshot under its original theme.
     */
    private void saveSelectedDesignSet(Context c, DesignSet ds) {
        String wf = ds.watchface;
        String theme = ds.theme;

        DeviceWatchSettingPreference.saveSelectedWatchFace(c, wf);
        DeviceWatchSettingPreference.saveSelectedTheme(c, wf, theme);
        DeviceWatchSettingPreference.saveSelectedDesignSet(c, wf, theme, ds);
    }

    /**
     * Returns at once if the fragment has lost its activity while the check ran. The callback is
     * checked again on the UI thread, because onDetach may run before the posted runnable does.
     */
    private void sendUpdateUIThread(final boolean isConnected, final Context c, final String wf, final String localizedWatchFaceName) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWatchSettingCallback == null) {
                    return;
                }
                sendUpdate(isConnected, c, wf, localizedWatchFaceName);
            }
        });
    }

    /**
     * When connected, it refreshes the host's dialog handlers, sends the saved description and
     * closes the editor. Otherwise it shows WatchNotConnectedDialog, tagged with TAG, and leaves
     * the editor open.
     */
    private void sendUpdate(boolean isConnected, Context c, String wf, String localizedWatchFaceName) {
        if (isConnected) {
            mWatchSettingCallback.updateDialogHandlers(c, wf, localizedWatchFaceName);
            sendDataToWatch();
            mWatchSettingCallback.finishEditorFragment();
        } else {
            WatchNotConnectedDialog dialog = new WatchNotConnectedDialog();
            dialog.show(getActivity().getFragmentManager(), TAG);
        }
    }

    /**
     * Builds the XML from the description rebuilt from saved preferences, passing null as the
     * second argument, and sends it through the host's proxy client under the selected watch face
     * name.
     */
    private void sendDataToWatch() {
        Context c = this.getActivity().getApplicationContext();
        String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
        String xml = WatchFaceDescription.createWatchfaceDescriptionXML(
                DeviceWatchSettingPreference
                        .loadWatchFaceDescriptionFromSavedDataSet(c),
                null);
        mWatchSettingCallback.getMotoProxyClient().sendDataWatchface(c, wf, xml);
    }
}
