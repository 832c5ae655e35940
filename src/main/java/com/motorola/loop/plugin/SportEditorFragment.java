/*
 * Builds the settings editor for the sport watch face and keeps the stored design set in step with
 * each control. onCreateView merges the stored design set with the watch face description,
 * snapshots it, and wires the theme, time-style, date/shortcut and smooth-second controls plus a
 * custom action bar. Most handlers load the selected watch face, theme and design set, change one
 * field, save it, and pass a rebuilt WatchFaceDescription to the host activity. The host is held
 * from onAttach to onDetach. Done checks the watch connection off the UI thread before sending
 * XML; cancel restores the snapshot.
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.motorola.loop.Constants;
import com.motorola.loop.R;
import com.motorola.loop.WatchFaceDescription;

import java.util.ArrayList;

public class SportEditorFragment extends EditorFragment implements
        SmoothSecondDialogInterface {
    private static final String TAG = "XClockProduct:" + SportEditorFragment.class.getSimpleName();
    private final boolean DEBUG = false;
    /**
     * City name ids passed back to saveSelectedCityNameID on cancel; nothing here assigns them, so
     * both stay null.
     */
    private String[] mLastCityNameIds = new String[] { null, null };
    
    private Switch mShowSweepSecondsSwitch;
    /**
     * Mirrors the smooth-second switch; it is set from the stored design set on creation and set
     * to true only when the confirmation dialog is accepted.
     */
    private boolean mShowSweepSeconds;
    private boolean mIsStyleAnalog;
    private boolean mShowDate;
    private Button mStyleAnalogButton;
    private Button mStyleDigitalButton;
    private Button mShowDateButton;
    private Button mShowStartButton;
    /**
     * Holds the action bar's done button, which goes to onActionBarItemSelected through
     * mActionBarListener.
     */
    private LinearLayout mUpdateActionBarButton;
    /**
     * Smooth-second confirmation dialog; it is kept so onDetach can cancel it if it is still
     * showing.
     */
    private SmoothSecondAlertDialog mDialog;
    /**
     * Design sets from the pool that match the sport face and the current color1; it is rebuilt
     * whenever the theme changes.
     */
    private ArrayList<DesignSet> mCurrentDesignSet;
    /**
     * Snapshot of the saved design set taken when the view is created; cancelEditor writes it back
     * to undo edits.
     */
    private DesignSet mLastDesignSet;
    private DesignOnClickListener mOnColorClickListener;
    private DesignOnClickListener mOnThemeClickListener;
    /**
     * Maps each theme view id to the color1 value stored for it: light is 1 and dark is 2.
     */
    private SparseArray<Integer> mBackgroundIdColorMap = new SparseArray<Integer>();
    private View mCreatedView;
    private IWatchFaceSettingListener mWatchSettingCallback;
    /**
     * The theme view ids and the matching background colors in mThemeColor are parallel arrays, so
     * index 0 is light and index 1 is dark in both.
     */
    private int[] mThemeResId = new int[] { R.id.light_theme, R.id.dark_theme };
    private int[] mThemeColor = new int[] { R.color.sport_background0, R.color.sport_background1 };
    
    /**
     * Reads and rewrites preferences before building views, so the stored design set already
     * reflects the watch face description when the controls take their initial state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources res = this.getResources();
        float density = res.getDisplayMetrics().density;
        
        View v = inflater.inflate(R.layout.fragment_editor_sport, container, false);
        mCreatedView = v;
        
        // Fills the id-to-color map that the theme click listener reads to set color1.
        setBackgroundIdColorMap();
        Bitmap checkedBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_done);
        Bitmap blackCheckedBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_done_black);
        Context c = getActivity().getApplicationContext();
        String watchface = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
        WatchFaceDescription wfd = WatchFaceDescription.loadWatchFaceDescription(c, watchface);
        String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, watchface);
        DesignSet set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, watchface, theme);
        
        // Copies the stored set and overwrites its theme, colors, date, sweep-second, numerals,
        // style and all three complication slots with values from the watch face description, so
        // the description wins wherever the two differ.
        DesignSet mergeSet = new DesignSet(set);
        mergeSet.color1 = wfd.color1;
        mergeSet.color2 = wfd.color2;
        mergeSet.theme = wfd.theme;
        mergeSet.showDate = (wfd.date == Constants.Date.SHOW);
        mergeSet.mSweepSecond = wfd.sweepSecond;
        mergeSet.numerals = wfd.numerals;
        mergeSet.mLeftComplication = wfd.left;
        mergeSet.mRightComplication = wfd.right;
        mergeSet.mCenterComplication = wfd.center;
        mergeSet.mLeftComplicationType = wfd.leftComplication;
        mergeSet.mRightComplicationType = wfd.rightComplication;
        mergeSet.mCenterComplicationType = wfd.centerComplication;
        mergeSet.isAnalog = wfd.analog;
        mShowDate = mergeSet.showDate;
        mIsStyleAnalog = mergeSet.isAnalog;
        
        // Saves the merged set under the description's theme, which may differ from the theme
        // loaded above.
        DeviceWatchSettingPreference.saveSelectedTheme(c, watchface, wfd.theme);
        DeviceWatchSettingPreference.saveSelectedDesignSet(c, watchface, wfd.theme, mergeSet);
        
        // Reloads theme and set after saving, so the snapshot and the controls below use exactly
        // what was stored.
        theme = DeviceWatchSettingPreference.loadSelectedTheme(c, watchface);
        set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, watchface, theme);
        
        mLastDesignSet = new DesignSet(set);
        // Filters the shared design pool by the reloaded set's color1.
        mCurrentDesignSet = getDesignSet(watchface, set.color1);
        mOnThemeClickListener = new DesignOnClickListener();
        
        // Any theme string other than "light" is treated as dark.
        int themeId;
        if (theme.contentEquals("light")) {
            themeId = R.id.light_theme;
        } else {
            themeId = R.id.dark_theme;
        }
        mOnColorClickListener = new DesignOnClickListener();

        Bitmap checkBitmap;
        // Index 0 is the light background, so it gets the black check mark and the dark background
        // gets the white one. For the light theme with color1 = 1, only index 0 is selected; for
        // dark with color1 = 2, only index 1 is selected.
        for (int i = 0; i < mThemeResId.length; i++) {
            if (i == 0) {
                checkBitmap = blackCheckedBitmap;
            } else {
                checkBitmap = checkedBitmap;
            }
            ImageView iv = (ImageView) v.findViewById(mThemeResId[i]);
            Drawable d = new ColorDesignDrawable(
                            getResources().getColor(mThemeColor[i]),
                            getResources().getColor(mThemeColor[i]),
                            getResources().getColor(mThemeColor[i]),
                            false, density, checkBitmap, null);
            iv.setBackground(d);
            if (themeId == R.id.light_theme) {
                iv.setSelected((i + 1) == set.color1);
            } else {
                if (set.color1 == 1) {
                    iv.setSelected((set.color1 == i));
                } else {
                    iv.setSelected((set.color1 == (i + 1)));
                }
            }
            iv.setOnClickListener(mOnThemeClickListener);
        }
        
        // Runs after the loop and sets selection purely from themeId, replacing whatever the loop
        // chose.
        updateThemeButtons(themeId);
        
        ColorDesignDrawable showDigitalDrawable = new ColorDesignDrawable(
                getResources().getColor(mThemeColor[0]),
                getResources().getColor(mThemeColor[0]),
                getResources().getColor(mThemeColor[0]),
                false, density, blackCheckedBitmap, null);
        // The time-style, date and start buttons share the light background color and black check
        // mark; only the offset weight is tuned.
        showDigitalDrawable.setOffsetWeight(0.1f);
        mStyleDigitalButton = (Button) v.findViewById(R.id.show_digital_button);
        mStyleDigitalButton.setBackground(showDigitalDrawable);
        mStyleDigitalButton.setOnClickListener(mOnTimeStyleClickListener);
        
        ColorDesignDrawable showAnalogDrawable = new ColorDesignDrawable(
                getResources().getColor(mThemeColor[0]),
                getResources().getColor(mThemeColor[0]),
                getResources().getColor(mThemeColor[0]),
                false, density, blackCheckedBitmap, null);
        showAnalogDrawable.setOffsetWeight(0.1f);
        mStyleAnalogButton = (Button) v.findViewById(R.id.show_analog_button);
        mStyleAnalogButton.setBackground(showAnalogDrawable);
        mStyleAnalogButton.setOnClickListener(mOnTimeStyleClickListener);
        
        // Marks analog or digital as selected from mIsStyleAnalog, which the merge above set.
        updateTimeStyleButtons();
        
        ColorDesignDrawable showDateDrawable = new ColorDesignDrawable(
                getResources().getColor(mThemeColor[0]),
                getResources().getColor(mThemeColor[0]),
                getResources().getColor(mThemeColor[0]),
                false, density, blackCheckedBitmap, null);
        showDateDrawable.setOffsetWeight(0.1f);
        mShowDateButton = (Button) v.findViewById(R.id.show_date_button);
        mShowDateButton.setBackground(showDateDrawable);
        mShowDateButton.setOnClickListener(mOnShowDateClickListener);
        
        ColorDesignDrawable showStartDrawable = new ColorDesignDrawable(
                getResources().getColor(mThemeColor[0]),
                getResources().getColor(mThemeColor[0]),
                getResources().getColor(mThemeColor[0]),
                false, density, blackCheckedBitmap, null);
        showStartDrawable.setOffsetWeight(0.1f);
        mShowStartButton = (Button) v.findViewById(R.id.show_start_button);
        mShowStartButton.setBackground(showStartDrawable);
        // The start button shares the date listener, which tells the two apart by view id; they
        // work as a pair where exactly one is selected.
        mShowStartButton.setOnClickListener(mOnShowDateClickListener);
        
        updateShortcutButtons();
        
        mShowSweepSecondsSwitch = (Switch) v.findViewById(
                R.id.show_smooth_second_hand_switch);
        mShowSweepSeconds = set.mSweepSecond;
        // Both runnables go into the switch's message queue, so setChecked runs before the
        // listener is attached. Restoring the saved value therefore does not fire the listener or
        // open the confirmation dialog.
        mShowSweepSecondsSwitch.post(new Runnable() {
            @Override
            public void run() {
                mShowSweepSecondsSwitch.setChecked(mShowSweepSeconds);
            }
        });
        mShowSweepSecondsSwitch.post(new Runnable() {
            @Override
            public void run() {
                mShowSweepSecondsSwitch
                        .setOnCheckedChangeListener(mOnCheckedChangeListener);
            }
        });
        
        View shareLayout = v.findViewById(R.id.share_layout);
        shareLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The share click is dropped once the fragment is detached and the callback is
                // null.
                if(mWatchSettingCallback!=null)mWatchSettingCallback.onShareButtonClickListener();
            }
        });
        
        // Builds the cancel and done action bar view. It is installed as the support action bar's
        // custom view with layout params of -1 (MATCH_PARENT) in both dimensions, so the host
        // activity must be an ActionBarActivity.
        View actionBarLayout = inflater.inflate(
                R.layout.fragment_editor_custom_actionbar, new LinearLayout(
                        getActivity()), false);
        View actionBarCancel = actionBarLayout.findViewById(R.id.action_cancel);
        actionBarCancel.setOnClickListener(mActionBarListener);
        
        mUpdateActionBarButton = (LinearLayout) actionBarLayout
                .findViewById(R.id.action_done);
        mUpdateActionBarButton.setOnClickListener(mActionBarListener);
        ((ActionBarActivity) getActivity()).getSupportActionBar()
                .setDisplayOptions(16, 30);
        ((ActionBarActivity) getActivity()).getSupportActionBar()
                .setCustomView(actionBarLayout,
                        new ActionBar.LayoutParams(-1, -1));

        return mCreatedView;
    } 
    
    /**
     * Uses append, which assumes ascending keys; any later call would add entries again rather
     * than replace them.
     */
    private void setBackgroundIdColorMap(){
        mBackgroundIdColorMap.append(R.id.light_theme, 1);
        mBackgroundIdColorMap.append(R.id.dark_theme, 2);
    }

    /**
     * Returns only pool entries for this watch face and color1, and only when the watch face is
     * "sport"; for any other face the list is empty.
     */
    private ArrayList<DesignSet> getDesignSet(String watchface, int color1) {
        ArrayList<DesignSet> result = new ArrayList<DesignSet>();
        
        for (DesignSet s : DeviceWatchSettingPreference.mDesignPool) {
            if ((s.watchface.contentEquals(watchface))
                    && watchface.contentEquals("sport")
                    && (s.color1 == color1)) {
                result.add(s);
            }
        }
        
        return result;
    }
    
    /**
     * Selects the view whose id equals theme_id and clears the other, so at most one theme shows
     * as selected.
     */
    private void updateThemeButtons(int theme_id){
        for (int i = 0; i < mThemeResId.length; i++) {
            ImageView iv = (ImageView) mCreatedView.findViewById(mThemeResId[i]);
            iv.setSelected(theme_id == mThemeResId[i]);
        }
    }
    
    @Override
    public void onWatchFaceEngineCreated(Bitmap bitmap) {
    }
    
    /**
     * Keeps the analog and digital buttons mutually exclusive according to mIsStyleAnalog.
     */
    private void updateTimeStyleButtons(){
        if (mIsStyleAnalog) {
            mStyleAnalogButton.setSelected(true);
            mStyleDigitalButton.setSelected(false);
        } else {
            mStyleAnalogButton.setSelected(false);
            mStyleDigitalButton.setSelected(true);
        }
    }
    
    /**
     * Changes only isAnalog in the stored set, then sends a description rebuilt from saved data;
     * it needs an attached fragment with a non-null callback.
     */
    private void updateShowTimeStyle(boolean isAnalog) {
     // Broadcast changes
        Context c = getActivity().getApplicationContext();
        String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
        String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, wf);
        DesignSet ds = DeviceWatchSettingPreference.loadSelectedDesignSet(c, wf, theme);
        ds.isAnalog = isAnalog;
        DeviceWatchSettingPreference.saveSelectedDesignSet(c, wf, theme, ds);
        WatchFaceDescription wfd = DeviceWatchSettingPreference.loadWatchFaceDescriptionFromSavedDataSet(c);
        mWatchSettingCallback.updateWatchFace(wfd);
    }
    
    /**
     * Selects the date button when mShowDate is true and the start button otherwise.
     */
    private void updateShortcutButtons(){
        if (mShowDate) {
            mShowDateButton.setSelected(true);
            mShowStartButton.setSelected(false);
        } else {
            mShowDateButton.setSelected(false);
            mShowStartButton.setSelected(true);
        }
    }
    
    /**
     * Same load, change, save and notify cycle as updateShowTimeStyle, applied to showDate.
     */
    private void updateShowDate(boolean isShowDate) {
        Context c = getActivity().getApplicationContext();
        String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
        String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, wf);
        DesignSet ds = DeviceWatchSettingPreference.loadSelectedDesignSet(c, wf, theme);
        ds.showDate = isShowDate;
        DeviceWatchSettingPreference.saveSelectedDesignSet(c, wf, theme, ds);
        // Broadcast changes
        WatchFaceDescription wfd = DeviceWatchSettingPreference.loadWatchFaceDescriptionFromSavedDataSet(c);
        mWatchSettingCallback.updateWatchFace(wfd);
    }
    
    /**
     * Cancel restores the snapshot right away. Done resolves the watch face and its localized name
     * on the UI thread, then checks the connection on a new thread, because sendUpdateUIThread
     * works on the UI thread again.
     */
    private void onActionBarItemSelected(int id) {
        final Context c = getActivity().getApplicationContext();
        if (id == R.id.action_cancel) {
            cancelEditor();
        } else if (id == R.id.action_done) {
            final String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
            final String localizedWatchFaceName = 
                    MainPickerFragment.getResourceName(c.getResources(), wf);
            // Copied into a final local so the worker thread still has it if onDetach clears the
            // field before the thread runs.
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
     * Saves the watch face, theme and set in that order, all keyed by the set's own watch face and
     * theme.
     */
    private void saveSelectedDesignSet(Context c, DesignSet ds) {
        String wf = ds.watchface;
        String theme = ds.theme;
        
        DeviceWatchSettingPreference.saveSelectedWatchFace(c, wf);
        DeviceWatchSettingPreference.saveSelectedTheme(c, wf, theme);
        DeviceWatchSettingPreference.saveSelectedDesignSet(c, wf, theme, ds);
    }

    /**
     * Attached only to the two theme views. A tap switches the theme and color1, keeps the picker
     * color, left complication, date, style and sweep-second settings from the stored set, and
     * saves under the new theme.
     */
    private class DesignOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            DesignSet ds = null;
            Context c = getActivity().getApplicationContext();
            String watchface = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
            String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, watchface);
            
            DesignSet set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, watchface, theme);

            if (v.getId() == R.id.dark_theme) {
                ds = new DesignSet(set);
                ds.theme = "dark";
                ds.color1 = mBackgroundIdColorMap.get(v.getId());
                ds.picker_color = set.picker_color;
                updateThemeButtons(v.getId());
            } else if (v.getId() == R.id.light_theme) {
                ds = new DesignSet(set);
                ds.theme = "light";
                ds.color1 = mBackgroundIdColorMap.get(v.getId());
                ds.picker_color = set.picker_color;
                updateThemeButtons(v.getId());
            }
            
            // Carries these user-edited fields across the theme switch, because the copy is taken
            // from the set stored under the previous theme.
            ds.mLeftComplication = set.mLeftComplication;
            ds.mLeftComplicationType = set.mLeftComplicationType;
            ds.showDate = set.showDate;
            ds.isAnalog = set.isAnalog;
            ds.mSweepSecond = set.mSweepSecond;

            /* save designSet selection */
            DeviceWatchSettingPreference.saveSelectedWatchFace(c, watchface);
            DeviceWatchSettingPreference.saveSelectedTheme(c, watchface, ds.theme);
            DeviceWatchSettingPreference.saveSelectedDesignSet(c, watchface, ds.theme, ds);

            // Rebuilds the description for the new theme explicitly rather than relying on the
            // saved theme lookup.
            WatchFaceDescription wfd =DeviceWatchSettingPreference
                    .loadWatchFaceDescriptionFromSavedDataSet(c, ds.theme);
            
            mWatchSettingCallback.updateWatchFace(wfd);
            // Example: tapping dark sets color1 to 2, so the list becomes the sport pool entries
            // with color1 == 2.
            mCurrentDesignSet = getDesignSet(watchface, ds.color1);
        }
    }
    
    /**
     * Called from the worker thread. It stops if the fragment has no activity, and the posted
     * runnable checks the callback again because detach can happen between posting and running.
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
     * When connected, it refreshes the host's dialog handlers, sends the XML, and closes the
     * editor. Otherwise it shows a not-connected dialog and the editor stays open.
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
     * Sends the description rebuilt from saved preferences, so every edit saved above is included.
     */
    private void sendDataToWatch() {
        Context c = getActivity().getApplicationContext();
        String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
        WatchFaceDescription wfd = DeviceWatchSettingPreference
                .loadWatchFaceDescriptionFromSavedDataSet(c);
        String xml = WatchFaceDescription.createWatchfaceDescriptionXML(wfd, null);
        mWatchSettingCallback.getMotoProxyClient().sendDataWatchface(c, wf, xml);
    }
    
    /**
     * The host activity must implement IWatchFaceSettingListener; any other activity makes attach
     * throw ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mWatchSettingCallback = (IWatchFaceSettingListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the callback makes the share click and the UI-thread update skip their work
        // after detach.
        mWatchSettingCallback = null;
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.cancel();
            mDialog = null;
        }
    }
    
    /**
     * Writes back the city ids and the snapshot from creation, then pushes the description for the
     * snapshot's theme. finishEditorFragment is called before the restore, so the restore still
     * needs getActivity() to work afterwards.
     */
    @Override
    public void cancelEditor() {
        /* Restore the settings from when the editor was opened */
        Context c = getActivity().getApplicationContext();

        DeviceWatchSettingPreference.saveSelectedCityNameID(c, mLastCityNameIds[0], mLastCityNameIds[1]);
        mWatchSettingCallback.finishEditorFragment();
        // Restores the watch face, theme and set from the snapshot in one step.
        saveSelectedDesignSet(c, mLastDesignSet);

        WatchFaceDescription wfd = DeviceWatchSettingPreference.
                loadWatchFaceDescriptionFromSavedDataSet(c, mLastDesignSet.theme);

        mWatchSettingCallback.updateWatchFace(wfd);
    }
    
    @Override
    public void setCursorInfo(String cityNameID, String tid) {
    }
    
    /**
     * Only the start and date buttons use this listener; for any other id mShowDate keeps its
     * value, but it is still saved and redrawn.
     */
    private View.OnClickListener mOnShowDateClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.show_start_button) {
                mShowDate = false;
            } else if (v.getId() == R.id.show_date_button) {
                mShowDate = true;
            }
            updateShowDate(mShowDate);
            updateShortcutButtons();
        }
    };
    
    /**
     * Sets mIsStyleAnalog from the tapped button, saves it, then refreshes the pair so exactly one
     * shows as selected.
     */
    private View.OnClickListener mOnTimeStyleClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.show_analog_button) {
                mIsStyleAnalog = true;
            } else if (v.getId() == R.id.show_digital_button) {
                mIsStyleAnalog = false;
            }
            updateShowTimeStyle(mIsStyleAnalog);
            updateTimeStyleButtons();
        }
    };
    
    /**
     * Sends both action bar buttons to onActionBarItemSelected by view id.
     */
    private final View.OnClickListener mActionBarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onActionBarItemSelected(v.getId());
        }
    };

    /**
     * Positive answer from the smooth-second dialog; this is the only path that stores
     * mSweepSecond as true.
     */
    @Override
    public void doPositive() {
        Context c = getActivity().getApplicationContext();
        String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
        String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, wf);
        DesignSet ds = null;
        
        ds = DeviceWatchSettingPreference.loadSelectedDesignSet(c, wf, theme);
        
        mShowSweepSeconds = true;
        ds.mSweepSecond = mShowSweepSeconds;
        DeviceWatchSettingPreference.saveSelectedDesignSet(c, wf, theme, ds);
        // Broadcast changes
        WatchFaceDescription wfd = DeviceWatchSettingPreference.loadWatchFaceDescriptionFromSavedDataSet(c);
        mWatchSettingCallback.updateWatchFace(wfd);
    }
    
    /**
     * Unchecking fires mOnCheckedChangeListener with false, which stores mSweepSecond as false and
     * updates the watch face.
     */
    @Override
    public void doNegative() {
        mShowSweepSecondsSwitch.setChecked(false);
    }

    /**
     * Same as doNegative: dismissing the dialog turns the switch back off and saves that through
     * the listener.
     */
    @Override
    public void doCancel() {
        mShowSweepSecondsSwitch.setChecked(false);
    }
    
    /**
     * Turning the switch on only opens the confirmation dialog and saves nothing until doPositive
     * runs. Turning it off saves false and notifies the host right away.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Context c = getActivity().getApplicationContext();
            String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
            String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, wf);
            DesignSet ds = null;
            
            ds = DeviceWatchSettingPreference.loadSelectedDesignSet(c, wf, theme);
            if (isChecked) {
                mDialog = new SmoothSecondAlertDialog(SportEditorFragment.this, getActivity());
                mDialog.showDialog();
            } else {
                mShowSweepSeconds = isChecked;
                
                ds.mSweepSecond = mShowSweepSeconds;
                DeviceWatchSettingPreference.saveSelectedDesignSet(c, wf, theme, ds);
                // Broadcast changes
                WatchFaceDescription wfd = DeviceWatchSettingPreference.loadWatchFaceDescriptionFromSavedDataSet(c);
                mWatchSettingCallback.updateWatchFace(wfd);

            }
        }
    };
}
