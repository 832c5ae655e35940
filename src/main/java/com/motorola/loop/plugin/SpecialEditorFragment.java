/*
 * Runs the editor screen for a custom watch face, where the user picks a theme, brightness, hand
 * style, hour marks, accent color, date display and background image. Each control writes into the
 * shared mSpecialEditorValues, pushes matching parameters and textures to the host through
 * IWatchFaceSettingListener, and saves the values to the background picker provider row named by
 * mCursorId. Values and cursor id are snapshotted at creation so that cancelEditor can restore
 * them. Done checks the watch connection on a worker thread, then on the UI thread saves the
 * configuration, zips the watch face folder and sends it. The host must implement the listener,
 * because onAttach stores it and most handlers call it.
 */
package com.motorola.loop.plugin;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import com.motorola.loop.R;
import com.motorola.loop.WatchFaceDescription;
import com.motorola.loop.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Overrides cancelEditor, onWatchFaceEngineCreated, setCursorInfo and onActivityResult from
 * EditorFragment. Every tile handler reaches its views through mCreatedView, so these handlers
 * only work after onCreateView has run.
 */
public class SpecialEditorFragment extends EditorFragment {
    private static final String TAG = "XClockProduct:"
            + SpecialEditorFragment.class.getSimpleName();

    /**
     * Theme tiles, matched by position with mThemeColor: tile 0 is drawn white and tile 1 black. A
     * themeIndex of 0 also makes the hands, date and dot accent use 0xFFFFFF, and any other index
     * makes them use 0.
     */
    private static int[] mThemeResId = {
        R.id.light_theme, R.id.dark_theme
    };
    private static int[] mThemeColor = {
        Color.WHITE, Color.BLACK
    };
    /**
     * Six hand-style tiles, paired by position with mHandStylesDrawable. The same index picks the
     * assets "hands/hand<index>_hour.png", "_minute.png" and "_second.png", and
     * isDigitalStyleIndex treats 4 and 5 as digital.
     */
    private static int[] mHandStyles = {
        R.id.hand_style1,
        R.id.hand_style2,
        R.id.hand_style3,
        R.id.hand_style4,
        R.id.hand_style5,
        R.id.hand_style6
    };
    private static int[] mHandStylesDrawable = {
        R.drawable.hand0_thb,
        R.drawable.hand1_thb,
        R.drawable.hand2_thb,
        R.drawable.hand3_thb,
        R.drawable.hand4_thb,
        R.drawable.hand5_thb
    };
    /**
     * Five hour-mark tiles. A tile's position is stored as its view tag and picks the asset
     * "marks/mark<index>.png".
     */
    private static int[] mTickMarks = {
        R.id.hour_marks1,
        R.id.hour_marks2,
        R.id.hour_marks3,
        R.id.hour_marks4,
        R.id.hour_marks5
    };
    /**
     * Color.TRANSPARENT in slot 0 is a sentinel, not a drawable. onCreateView replaces it with a
     * plain white ColorDrawable, and the other slots are drawable resources.
     */
    private static int[] mTickMarksDrawable = {
        Color.TRANSPARENT,
        R.drawable.mark1_thb,
        R.drawable.mark2_thb,
        R.drawable.mark3_thb,
        R.drawable.mark4_thb
    };
    /**
     * Ten accent tiles. onCreateView fills only as many as getDesignSet("custom") returns and
     * indexes this array by the same position, so the design set can hold at most ten entries.
     */
    private static int[] mDesignResId = {
        R.id.accent1, R.id.accent2, R.id.accent3, R.id.accent4, R.id.accent5,
        R.id.accent6, R.id.accent7, R.id.accent8, R.id.accent9, R.id.accent10
    };

    private boolean mIsExperimental = false;
    private Button mPickFromColorButton;
    private IWatchFaceSettingListener mWatchSettingCallback;
    private SeekBar mSeekBar;
    private View mCreatedView;
    /**
     * The working values that every handler mutates and that saves send to the provider.
     */
    private SpecialEditorValues mSpecialEditorValues;
    /**
     * The values as they were when the editor opened. They are loaded by a separate call and are
     * written back only by cancelEditor.
     */
    private SpecialEditorValues mLastSpecialEditorValues;
    private Switch mShowDateSwitch;
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // updateDateText also writes the values to preferences before the provider row is
            // updated here.
            mSpecialEditorValues.showDate = isChecked;
            updateDateText(mSpecialEditorValues);
            saveSpecialEditorValuesToCursor(mSpecialEditorValues);
        }
    };

    private Bitmap mSelectBitmap;
    /**
     * Accent designs for "custom", in pool order. updateHandStyle indexes this list by
     * accentColorIndex to get the second hand's tint.
     */
    private ArrayList<DesignSet> mCurrentDesignSet;
    private LinearLayout mUpdateActionBarButton;
    /**
     * Provider row that saveSpecialEditorValuesToCursor writes to. An empty string means no picker
     * row has been chosen, and updateItem skips the write when this is null.
     */
    private String mCursorId;
    /**
     * Cursor id at open time. cancelEditor restores it and saves it as the selected id.
     */
    private String mLastCursorId;

    private View.OnClickListener mThemeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stays 0 if the clicked view matches no theme tile.
            int index = 0;
            for (int i = 0; i < mThemeResId.length; i++) {
                ImageView iv = (ImageView)mCreatedView.findViewById(mThemeResId[i]);
                iv.setSelected(v.getId() == iv.getId());
                if (v.getId() == iv.getId()) {
                    index = i;
                }
            }
            mSpecialEditorValues.themeIndex = index;
            // Sets a preset brightness per theme, which the seek bar listener turns into an
            // overlay. For 141, progress minus 204 is -63, which gives a black overlay at alpha
            // 63/255 ≈ 0.25. For 267 the result is +63, which gives a white overlay at the same
            // alpha. setProgress calls onProgressChanged only when the value actually changes.
            mSpecialEditorValues.brightness = (index == 0) ? 141 : 267;
            updateBrightness(mSpecialEditorValues);
            // Hour marks, hands and date are all tinted by themeIndex, so each one is recomputed
            // after a theme change.
            updateHourMarks(mSpecialEditorValues);
            updateHandStyle(mSpecialEditorValues);
            updateDateText(mSpecialEditorValues);
            updateActionBarButtons();
            saveSpecialEditorValuesToCursor(mSpecialEditorValues);
        }
    };

    private View.OnClickListener mHourMarkOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the tile position that onCreateView stored as an Integer.
            int position = (Integer)v.getTag();
            selectHourMark(position);
            updateActionBarButtons();
            saveSpecialEditorValuesToCursor(mSpecialEditorValues);
        }
    };

    private View.OnClickListener mHandStyleOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = 0;
            for (int i = 0; i < mHandStyles.length; i++) {
                ImageView iv = (ImageView)mCreatedView.findViewById(mHandStyles[i]);
                iv.setSelected(v.getId() == iv.getId());
                if (v.getId() == iv.getId()) {
                    index = i;
                }
            }
            mSpecialEditorValues.handStyleIndex = index;
            // A value of -1 makes updateHandStyle reload each hand texture from the assets of the
            // new style.
            mSpecialEditorValues.hourSelectIndex = -1;
            mSpecialEditorValues.minuteSelectIndex = -1;
            mSpecialEditorValues.secondSelectIndex = -1;
            // Digital styles grey out the accent and mark tiles, and updateHourMarks always uses
            // mark0 for them.
            boolean isDigital = isDigitalStyleIndex(index);
            updateHourMarks(mSpecialEditorValues);
            setAccentColorSelectionsEnabled(!isDigital);
            setHourMarksSelectionsEnabled(!isDigital);
            updateHandStyle(mSpecialEditorValues);
            updateActionBarButtons();
            saveSpecialEditorValuesToCursor(mSpecialEditorValues);
        }
    };

    private View.OnClickListener mAccentOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = 0;
            for (int i = 0; i < mDesignResId.length; i++) {
                ImageView iv = (ImageView)mCreatedView.findViewById(mDesignResId[i]);
                iv.setSelected(v.getId() == iv.getId());
                if (v.getId() == iv.getId()) {
                    index = i;
                }
            }
            // Nothing is saved here directly. updateHandStyle retints the second hand with the new
            // accent and ends by saving to the cursor row.
            mSpecialEditorValues.accentColorIndex = index;
            updateHandStyle(mSpecialEditorValues);
            updateActionBarButtons();
        }
    };

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener =
            new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The range 0..433 (see setMax) is split at 204. Values below it give a black overlay
            // and values above give a white one, with alpha |progress − 204| / 255. For example,
            // progress 0 gives alpha 0.8 black, 204 gives alpha 0, and 433 gives 229/255 ≈ 0.9
            // white. The division is done in float.
            int value = progress - 204;
            int i = value > 0 ? 0xFFFFFF : 0;
            float alpha = Math.abs(value / 255.0f);
            mWatchSettingCallback.sendOverlayColorUpdate(i, alpha);
            mSpecialEditorValues.brightness = seekBar.getProgress();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // empty override method
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The save waits until the finger lifts, so a drag writes the provider once instead of
            // once per step.
            updateActionBarButtons();
            saveSpecialEditorValuesToCursor(mSpecialEditorValues);
        }
    };

    private final View.OnClickListener mActionBarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sends cancel and done clicks, by view id, to onActionBarItemSelected.
            onActionBarItemSelected(v.getId());
        }
    };
    /**
     * Background bitmap from the picker that has not been applied yet. onResume or
     * onWatchFaceEngineCreated applies it and then clears it.
     */
    private Bitmap mBitmapFromCrop;
    /**
     * Name sent with the background texture in setWatchFaceTexture.
     */
    private String mPathNameFromPicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        Resources res = getResources();
        Context c = getActivity().getApplicationContext();

        final float density = res.getDisplayMetrics().density;

        View createdView = inflater.inflate(R.layout.fragment_special_editor, container, false);
        // An empty cursor id means no picker row, so both copies come from preferences. Otherwise
        // both come from the provider row. Each copy is loaded by its own call, so edits to the
        // working copy leave the snapshot unchanged.
        mCursorId = DeviceWatchSettingPreference.loadSelectedCursorId(c);
        mLastCursorId = mCursorId;
        if (!mCursorId.isEmpty()) {
            mSpecialEditorValues = loadSpecialEditorValuesFromCursor(c, mCursorId);
            mLastSpecialEditorValues = loadSpecialEditorValuesFromCursor(c, mCursorId);
        } else {
            mSpecialEditorValues = DeviceWatchSettingPreference
                    .loadSpecialWatchFaceValues(c);
            mLastSpecialEditorValues = DeviceWatchSettingPreference
                    .loadSpecialWatchFaceValues(c);
        }
        Drawable pickerBackgroundDrawable = new ColorDesignDrawable(
                mThemeColor[0], mThemeColor[0], mThemeColor[0],false,
                density, null, null);

        // The layout may not have this button, so the click listener is set only when it exists.
        mPickFromColorButton = (Button) createdView.findViewById(R.id.pick_from_color);
        if (mPickFromColorButton != null) {
            mPickFromColorButton.setOnClickListener(mOnClickListener);
        }

        mSeekBar = (SeekBar)createdView.findViewById(R.id.seekbar);
        // The progress is set before the listener is attached, so restoring the stored brightness
        // does not send an overlay update.
        mSeekBar.setMax(433);
        mSeekBar.setProgress(mSpecialEditorValues.brightness);
        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

        // Creates the ActionBar Custom view
        View actionBarButtons = inflater.inflate(R.layout.fragment_editor_custom_actionbar,
                new LinearLayout(getActivity()), false);
        // Cancel and done both use mActionBarListener. In the setDisplayOptions call below, the
        // second argument is the mask, so home, up and title are cleared and only the custom view
        // is shown.
        View cancelActionView = actionBarButtons.findViewById(R.id.action_cancel);
        cancelActionView.setOnClickListener(mActionBarListener);

        mUpdateActionBarButton = (LinearLayout) actionBarButtons.findViewById(R.id.action_done);
        mUpdateActionBarButton.setOnClickListener(mActionBarListener);

        ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayOptions(
                ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                        | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM
        );
        ((ActionBarActivity)getActivity()).getSupportActionBar().setCustomView(actionBarButtons,
                new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.MATCH_PARENT));

        // The black check mark is drawn on light tiles, and the white one on dark tiles.
        Bitmap checkMark = BitmapFactory.decodeResource(res, R.drawable.ic_done);
        Bitmap blackCheckMark = BitmapFactory.decodeResource(res, R.drawable.ic_done_black);

        for (int i = 0; i < mThemeResId.length; i++) {
            ImageView iv = (ImageView)createdView.findViewById(mThemeResId[i]);
            // The white theme tile gets the black mark so that it stays visible.
            Bitmap mark = (i==0) ? blackCheckMark : checkMark;
            Drawable designDrawable = new ColorDesignDrawable(
                    mThemeColor[i], mThemeColor[i], mThemeColor[i], false,
                    density, mark, null);
            iv.setBackground(designDrawable);
            iv.setSelected(i == mSpecialEditorValues.themeIndex);
            iv.setOnClickListener(mThemeOnClickListener);
        }

        // Each accent tile is drawn from its design: two colors, a picker color, a gradient flag
        // and an optional picture.
        mCurrentDesignSet = getDesignSet("custom");
        for (int i = 0; i < mCurrentDesignSet.size(); i++) {
            DesignSet ds = mCurrentDesignSet.get(i);
            ImageView iv = (ImageView)createdView.findViewById(mDesignResId[i]);
            Drawable drawable = null;
            // A picker_res_id of 0 means the design has no picture, so only colors are drawn.
            if (ds.picker_res_id != 0) {
                drawable = res.getDrawable(ds.picker_res_id);
            }
            Bitmap mark = (ds.isBlackMark) ? blackCheckMark : checkMark;
            Drawable designDrawable = new ColorDesignDrawable(
                    ds.color1, ds.color2, ds.picker_color, ds.gradient_picker_color, density,
                    mark, drawable);
            iv.setBackground(designDrawable);
            iv.setSelected(i == mSpecialEditorValues.accentColorIndex);
            iv.setOnClickListener(mAccentOnClickListener);
        }
        for (int i = 0; i < mHandStyles.length; i++) {
            ImageView iv = (ImageView)createdView.findViewById(mHandStyles[i]);
            Drawable image = getResources().getDrawable(mHandStylesDrawable[i]);
            ColorDesignDrawable designDrawable = new ColorDesignDrawable(Color.TRANSPARENT, Color.TRANSPARENT,
                    Color.TRANSPARENT, false, density,
                    blackCheckMark, image);
            // Hand and mark tiles share the same mask color and outline, and use the black check
            // mark over their thumbnail.
            designDrawable.setMaskColor(0xa6ffffff);
            designDrawable.enableOutLine(true);
            iv.setBackground(designDrawable);
            iv.setSelected(i == mSpecialEditorValues.handStyleIndex);
            iv.setOnClickListener(mHandStyleOnClickListener);
        }
        for (int i = 0; i < mTickMarks.length; i++) {
            ImageView iv = (ImageView)createdView.findViewById(mTickMarks[i]);
            Drawable image = null;
            // The sentinel slot shows a plain white tile in place of a mark thumbnail.
            if (mTickMarksDrawable[i] == Color.TRANSPARENT) {
                image = new ColorDrawable(Color.WHITE);
            } else {
                image = getResources().getDrawable(mTickMarksDrawable[i]);
            }
            ColorDesignDrawable designDrawable = new ColorDesignDrawable(Color.TRANSPARENT,
                    Color.TRANSPARENT, Color.TRANSPARENT, false, density,
                    blackCheckMark, image);
            designDrawable.setMaskColor(0xa6ffffff);
            designDrawable.enableOutLine(true);
            // mHourMarkOnClickListener reads this tag back as the mark index.
            iv.setTag(Integer.valueOf(i));
            iv.setBackground(designDrawable);
            iv.setSelected(i == mSpecialEditorValues.hourMarksIndex);
            iv.setOnClickListener(mHourMarkOnClickListener);
        }

        // The switch state is set before the listener is attached, so the initial value does not
        // trigger a save.
        mShowDateSwitch = (Switch) createdView.findViewById(R.id.show_date_switch);
        mShowDateSwitch.setChecked(mSpecialEditorValues.showDate);
        mShowDateSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);

        View shareLayout = createdView.findViewById(R.id.share_layout);
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is checked here because onDetach clears it.
                if (mWatchSettingCallback != null) {
                    mWatchSettingCallback.onShareButtonClickListener();
                }
            }
        });

        // Must be assigned before the helpers below, which find their tiles through mCreatedView.
        mCreatedView = createdView;

        // With a digital style, mark 0 is forced into both the tiles and the stored index before
        // the tiles are disabled.
        boolean isDigital = isDigitalStyleIndex(mSpecialEditorValues.handStyleIndex);
        if (isDigital) {
            selectHourMark(0);
        }
        setAccentColorSelectionsEnabled(!isDigital);
        setHourMarksSelectionsEnabled(!isDigital);

        // Pushes the dot and hour-mark state for the loaded values to the host.
        setDotParam(mSpecialEditorValues);
        updateHourMarks(mSpecialEditorValues);

        return createdView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mWatchSettingCallback = (IWatchFaceSettingListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IWatchFaceSettingListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, only the share button and the done update check for null; the other
        // handlers assume a live callback.
        mWatchSettingCallback = null;
    }

    @Override
    public void onResume() {
        // A bitmap stored by onActivityResult is applied here, once the fragment is resumed.
        // Clearing it afterwards keeps it from being applied a second time.
        super.onResume();

        if (mBitmapFromCrop != null) {
            applyCroppedImageFromBackgroundPicker(mBitmapFromCrop);
            mBitmapFromCrop = null;
        }

        final View parentView = getView();
        if (parentView != null) {
            Resources res = getResources();
            final float density = res.getDisplayMetrics().density;
            // Repaints the pick button with a white design drawable whenever the view exists.
            Drawable pickerBackgroundDrawable = new ColorDesignDrawable(
                    mThemeColor[0], mThemeColor[0], mThemeColor[0], false,
                    density, null, null);

            mPickFromColorButton = (Button) parentView.findViewById(R.id.pick_from_color);
            if (mPickFromColorButton != null) {
                mPickFromColorButton.setBackground(pickerBackgroundDrawable);
            }
        }
    }

    /**
     * Saves the working values and then the snapshot to preferences, writes the GL view's XML and
     * binary configs, rebuilds the description from preferences, and pushes it to the watch face.
     * Finally it clears the reset-to-default flag by saving false.
     */
    private void saveResetBackgroundToDefault() {
        Context c = getActivity().getApplicationContext();
        DeviceWatchSettingPreference.saveSpecialWatchFaceValues(c, mSpecialEditorValues);
        DeviceWatchSettingPreference.saveSpecialWatchFaceValues(c
                , mLastSpecialEditorValues);
        mWatchSettingCallback.getGLView().saveXMLConfig();
        mWatchSettingCallback.getGLView().saveBinaryConfig();
        final WatchFaceDescription wfd = DeviceWatchSettingPreference
                .loadWatchFaceDescriptionFromSpecialEditorValues(c);
        mWatchSettingCallback.updateWatchFace(wfd);
        BackgroundPickerCursorLoader.saveResetPickerToDefault(c, false);
    }

    @Override
    public void cancelEditor() {
        Context c = getActivity().getApplicationContext();
        boolean reset = BackgroundPickerCursorLoader.loadResetPickerToDefault(c);
        if (reset) {
            saveResetBackgroundToDefault();
        }
        DeviceWatchSettingPreference.saveSpecialWatchFaceValues(c, mLastSpecialEditorValues);
        mCursorId = mLastCursorId;
        saveSpecialEditorValuesToCursor(mLastSpecialEditorValues);
        final WatchFaceDescription wfd = DeviceWatchSettingPreference
                .loadWatchFaceDescriptionFromSpecialEditorValues(c);
        DeviceWatchSettingPreference.saveSelectedCursorId(c, mLastCursorId);
        mWatchSettingCallback.updateWatchFace(wfd);
        mWatchSettingCallback.finishEditorFragment();
    }

    @Override
    public void onWatchFaceEngineCreated(Bitmap bitmapFromCrop) {
        mBitmapFromCrop = bitmapFromCrop;
        if (mBitmapFromCrop != null) {
            applyCroppedImageFromBackgroundPicker(mBitmapFromCrop);
            mBitmapFromCrop = null;
            updateBrightness(mSpecialEditorValues);
            updateHourMarks(mSpecialEditorValues);
            updateHandStyle(mSpecialEditorValues);
            updateDateText(mSpecialEditorValues);
        }
    }

    /**
     * Filters the shared design pool by exact watch face name and keeps pool order. It returns an
     * empty list when nothing matches.
     */
    private ArrayList<DesignSet> getDesignSet(String wf) {
        ArrayList<DesignSet> result = new ArrayList<DesignSet>();
        for (DesignSet s : DeviceWatchSettingPreference.mDesignPool) {
            if (s.watchface.contentEquals(wf)) {
                result.add(s);
            }
        }
        return result;
    }

    private void updateBrightness(SpecialEditorValues values) {
        // setProgress calls onProgressChanged only when the value changes, and that call sends the
        // overlay update.
        mSeekBar.setProgress(values.brightness);
    }

    /**
     * Marks one tile as selected, stores the index and reloads the mark texture. A position
     * outside 0..4 selects no tile but is still stored.
     */
    private void selectHourMark(int position) {
        for (int i = 0; i < mTickMarks.length; i++) {
            ImageView iv = (ImageView)mCreatedView.findViewById(mTickMarks[i]);
            iv.setSelected(i == position);
        }
        mSpecialEditorValues.hourMarksIndex = position;
        updateHourMarks(mSpecialEditorValues);
    }

    /**
     * Hand styles 4 and 5 are the digital ones. Every caller in this class uses this to decide
     * whether analog hands, accent tiles and mark tiles are on.
     */
    static boolean isDigitalStyleIndex(int index) {
        return (index == 4 || index == 5);
    }

    /**
     * Pushes everything that depends on the hand style. It turns the analog hands on or off
     * against the digital display, places the digital readout, date and marks, reloads any hand
     * texture whose select index is -1 tinted for the theme (second hand with the accent), and
     * saves. For example, style 2 loads "hands/hand2_hour.png" tinted 0xFFFFFF under theme 0. An
     * IOException skips every later step, including the save.
     */
    private void updateHandStyle(SpecialEditorValues values) {
        try {
            int color = values.themeIndex == 0 ? 0xFFFFFF : 0;
            setDotParam(values);

            final boolean isDigital = isDigitalStyleIndex(values.handStyleIndex);
            mWatchSettingCallback.setWatchFaceParam("hour", "enabled", 0, 0, !isDigital);
            mWatchSettingCallback.setWatchFaceParam("minute", "enabled", 0, 0, !isDigital);
            mWatchSettingCallback.setWatchFaceParam("second", "enabled", 0, 0, !isDigital);
            mWatchSettingCallback.setWatchFaceParam("digital", "accent_color1", 0, color, isDigital);
            mWatchSettingCallback.setWatchFaceParam("digital", "enabled", 0, color, isDigital);

            // Analog layout: date at y −86 and marks at the origin. Digital layouts move the date
            // to −97 and the marks to 39, and put the digital readout at y 64 for style 4 or 0 for
            // style 5.
            float[] datePos = new float[] {0, -86, 0};
            float[] markPos = new float[] {0, 0, 0};

            if (isDigital) {
                datePos = new float[] {0, -97, 0};
                markPos = new float[] {0, 39, 0};
                if (values.handStyleIndex == 4) {
                    mWatchSettingCallback.setWatchFaceParam("digital", "position",
                            new float[] {0, 64, 0});
                } else if (values.handStyleIndex == 5) {
                    mWatchSettingCallback.setWatchFaceParam("digital", "position",
                            new float[] {0, 0, 0});
                }
            }
            // The date position is set only while the date is shown.
            if (values.showDate) {
                mWatchSettingCallback.setWatchFaceParam("date", "position", datePos);
            }
            mWatchSettingCallback.setWatchFaceParam("mark", "position", markPos);

            if (values.hourSelectIndex == -1 ) {
                String pathName = "hands/hand" + values.handStyleIndex + "_hour.png";
                InputStream hourStream = getActivity().getAssets().open(pathName);
                Bitmap rawHour = BitmapFactory.decodeStream(hourStream);
                Bitmap hour = CropOption.colorOverlay(rawHour, color);
                hourStream.close();
                mWatchSettingCallback.setWatchFaceTexture("hour", pathName, hour);
            }
            if (values.minuteSelectIndex == -1) {
                String pathName = "hands/hand" + values.handStyleIndex + "_minute.png";
                InputStream minuteStream = getActivity().getAssets().open(pathName);
                Bitmap rawMinute = BitmapFactory.decodeStream(minuteStream);
                Bitmap minute = CropOption.colorOverlay(rawMinute, color);
                minuteStream.close();
                mWatchSettingCallback.setWatchFaceTexture("minute", pathName, minute);
            }
            if (values.secondSelectIndex == -1) {
                String pathName = "hands/hand" + values.handStyleIndex + "_second.png";
                InputStream secondStream = getActivity().getAssets().open(pathName);
                Bitmap rawSecond = BitmapFactory.decodeStream(secondStream);
                // accentColorIndex must be a valid index into mCurrentDesignSet. The resolved
                // color is also kept in accentColor.
                int accentColor = mCurrentDesignSet.get(values.accentColorIndex).picker_color;
                mSpecialEditorValues.accentColor = accentColor;
                Bitmap second = CropOption.colorOverlay(rawSecond, accentColor);
                secondStream.close();
                mWatchSettingCallback.setWatchFaceTexture("second", pathName, second);
            }
            saveSpecialEditorValuesToCursor(mSpecialEditorValues);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Disabled tiles are deselected and dimmed to alpha 0.3. Enabling them again restores the
     * selection from the stored hourMarksIndex.
     */
    private void setHourMarksSelectionsEnabled(boolean isEnabled) {
        for (int i = 0; i < mTickMarks.length; i++) {
            ImageView iv = (ImageView)mCreatedView.findViewById(mTickMarks[i]);
            iv.setEnabled(isEnabled);
            iv.setSelected(isEnabled && (mSpecialEditorValues.hourMarksIndex == i));
            iv.setAlpha(isEnabled ? 1.0f : 0.3f);
        }
    }

    /**
     * Loads the mark asset, tints it white for theme 0 and black otherwise, and sends it. Digital
     * styles always use mark0.png but leave the stored index unchanged. For example, theme 1 with
     * marks 3 on an analog style sends "marks/mark3.png" tinted black.
     */
    private void updateHourMarks(SpecialEditorValues values) {
        try {
            final int i = values.themeIndex == 0 ? Color.WHITE : Color.BLACK;
            int hourMarksIndex = values.hourMarksIndex;
            final boolean isDigital = isDigitalStyleIndex(values.handStyleIndex);
            if (isDigital) {
                hourMarksIndex = 0; 
            }
            String pathName = "marks/mark" + hourMarksIndex + ".png";
            InputStream markStream = getActivity().getAssets().open(pathName);
            Bitmap rawMarks = BitmapFactory.decodeStream(markStream);
            Bitmap marks = CropOption.colorOverlay(rawMarks, i);
            markStream.close();
            mWatchSettingCallback.setWatchFaceTexture("mark", pathName, marks);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works the same way as setHourMarksSelectionsEnabled, but for the accent tiles and
     * accentColorIndex.
     */
    private void setAccentColorSelectionsEnabled(boolean isEnabled) {
        for (int i = 0; i < mDesignResId.length; i++) {
            ImageView iv = (ImageView)mCreatedView.findViewById(mDesignResId[i]);
            iv.setEnabled(isEnabled);
            iv.setSelected(isEnabled && (mSpecialEditorValues.accentColorIndex == i));
            iv.setAlpha(isEnabled ? 1.0f : 0.3f);
        }
    }

    /**
     * Declared after onCreateView but set as a field initializer at construction, so it is ready
     * when onCreateView attaches it.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showBackgroundPickerActivity();
        }
    };

    /**
     * Started through the host activity with request code 7, so the result is delivered to the
     * activity. This fragment's onActivityResult sees it only if the host passes it on.
     */
    private void showBackgroundPickerActivity() {
        Intent intent = new Intent(getActivity(), BackgroundPickerActivity.class);
        getActivity().startActivityForResult(intent, 7);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only stores the picker's path, the loaded crop bitmap and the cursor id. The bitmap is
        // applied later, in onResume or onWatchFaceEngineCreated.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 7:
                    Context c = getActivity().getApplicationContext();
                    mPathNameFromPicker = intent.getStringExtra("SELECTED_PATH_NAME");
                    mBitmapFromCrop = CropOption.loadSelectBrackgroundImage(c);
                    mCursorId = intent.getStringExtra("SELECTED_BACKGROUND_PICKER_CURSOR_ID");
                    break;
                default:
                    Log.e(TAG, "onActivityResult() default! requestCode="
                            + requestCode);
                    break;
            }
        } else {
            Log.e(TAG, "Crop activity launch unsuccessfully!");
        }
    }

    /**
     * Keeps the bitmap in mSelectBitmap and sends it as the background texture under the picker's
     * path name.
     */
    private void applyCroppedImageFromBackgroundPicker(Bitmap cropImage) {
        mSelectBitmap = cropImage;
        mWatchSettingCallback.setWatchFaceTexture("background", mPathNameFromPicker, mSelectBitmap);
        updateActionBarButtons();
    }

    /**
     * Saves the values to preferences, then shows or hides the date with the theme color. When
     * visible, the date is placed at y −66 for analog styles or −97 for digital ones. The digital
     * check reads the hand style of mSpecialEditorValues.
     */
    private void updateDateText(SpecialEditorValues values) {
        int color = values.themeIndex == 0 ? 0xFFFFFF : 0;
        Context c = getActivity().getApplicationContext();
        DeviceWatchSettingPreference.saveSpecialWatchFaceValues(c, values);
        updateActionBarButtons();
        boolean dateVisible = values.showDate ? true : false;
        mWatchSettingCallback.setWatchFaceParam("date", "accent_color1", 0, color, dateVisible);
        mWatchSettingCallback.setWatchFaceParam("date", "enabled", 0, color, dateVisible);

        float[] datePos = new float[] {0, -66, 0};

        final boolean isDigital = isDigitalStyleIndex(mSpecialEditorValues.handStyleIndex);
        if (isDigital) {
           datePos = new float[] {0, -97, 0};
        }
        if (dateVisible) {
            mWatchSettingCallback.setWatchFaceParam("date", "position", datePos);
        }
    }

    private void updateActionBarButtons() {
    }

    /**
     * The dot is enabled only for hand style 1. Its accent and ambient colors are opposites: theme
     * 0 gives accent 0xFFFFFF and ambient 0, and other themes give the reverse.
     */
    private void setDotParam(SpecialEditorValues values) {
        int accent = values.themeIndex == 0 ? 0xFFFFFF : 0;
        int ambient = values.themeIndex == 0 ? 0 : 0xFFFFFF;
        final boolean isStyle1 = (values.handStyleIndex == 1) ? true : false;
        mWatchSettingCallback.setWatchFaceParam("dot", "accent_color1", 0, accent, isStyle1);
        mWatchSettingCallback.setWatchFaceParam("dot", "ambient_color1", 0, ambient, isStyle1);
        mWatchSettingCallback.setWatchFaceParam("dot", "enabled", 0, 0, isStyle1);
    }

    /**
     * Done acts only when the GL view's description names a watch face. The connection check and
     * the name lookup run on a new thread, which uses a local copy of the callback because
     * onDetach can null the field at any time.
     */
    private void onActionBarItemSelected(int id) {
        Context c = getActivity().getApplicationContext();
        final Resources res = c.getResources();

        if (id == R.id.action_cancel) {
            cancelEditor();
        } else if (id == R.id.action_done) {
            WatchFaceDescription wfd = mWatchSettingCallback.getGLView()
                    .getWatchFaceDescription();
            if (wfd.watchface != null) {
                final IWatchFaceSettingListener callback = mWatchSettingCallback;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final boolean isConnected = callback.getMotoProxyClient()
                                .isConnected(c);
                        final String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
                        final String localizedWatchFaceName = MainPickerFragment.getResourceName(res, wf);
                        sendUpdateUIThread(isConnected, c, wf, localizedWatchFaceName);
                    }
                }).start();
            }
        }
    }

    /**
     * Returns if the fragment has no activity. The callback is checked again on the UI thread
     * because the fragment can detach between the worker finishing and the runnable running.
     */
    private void sendUpdateUIThread(final boolean isConnected, final Context c, final String wf, final String localizedWatchFaceName) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (mWatchSettingCallback == null) {
                    return;
                }
                sendUpdate(isConnected, c, wf, localizedWatchFaceName);
            }
        });
    }

    /**
     * When connected, the order matters: preferences and GL configs are saved first, so the
     * description reloaded from them and the folder being zipped both match the edits. The
     * thumbnail is created before zipping so that it ends up in the archive. For example, a
     * srcPath ending in "/custom" gives "custom.zip" in the private WatchFacesZipFiles directory,
     * and a path with no '/' uses the whole string as the name. When not connected, a dialog is
     * shown instead.
     */
    private void sendUpdate(boolean isConnected, Context c, final String wf, final String localizedWatchFaceName) {
        if (isConnected) {
            mWatchSettingCallback.updateDialogHandlers(c,
                    wf,
                    localizedWatchFaceName);
            // Next send the watchface configuration.

            DeviceWatchSettingPreference.saveSpecialWatchFaceValues(c, mSpecialEditorValues);
            mWatchSettingCallback.getGLView().saveXMLConfig();
            mWatchSettingCallback.getGLView().saveBinaryConfig();

            final WatchFaceDescription wfd = DeviceWatchSettingPreference
                    .loadWatchFaceDescriptionFromSpecialEditorValues(c);
            mWatchSettingCallback.getGLView().setWatchFaceDescription(wfd);

            String srcPath = mWatchSettingCallback.getGLView()
                    .getWatchFacePath();
            // Store the thumbnails
            createThumbnails(srcPath);
            // Now the zip path to send.
            String subPath = "WatchFacesZipFiles";
            File root = c.getDir(subPath, Context.MODE_PRIVATE);
            String filename = srcPath
                    .substring(srcPath.lastIndexOf('/') + 1);

            String zipPath = root + "/" + filename + ".zip";
            FileUtils.zipFolder(c, srcPath, zipPath);
            String xml = WatchFaceDescription.createWatchfaceDescriptionXML(
                    wfd, null);
            if (mCursorId.isEmpty()) {
                //If user didn't pick any image at all, set default cursorId stored.
                mCursorId = BackgroundPickerCursorLoader.loadDefaultBackgroundUriId(c);
            }
            mWatchSettingCallback.getMotoProxyClient().sendCustomWatchface(c,
                    zipPath,
                    xml,
                    wfd.watchface,
                    mCursorId);
            mWatchSettingCallback.finishEditorFragment();
        } else {
            WatchNotConnectedDialog dialog = new WatchNotConnectedDialog();
            dialog.show(getActivity().getFragmentManager(), TAG);
        }
    }

    /**
     * Scales custom_bg.png from the folder down to 64×64 with filtering and writes it beside the
     * original as custom_bg_thumb.png. The quality value 100 has no effect for PNG. Write errors
     * are only logged.
     */
    private void createThumbnails(String path) {
        String imagePath = path + "/custom_bg.png";
        String thumbPath = path + "/custom_bg_thumb.png";
        Bitmap thumb = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(imagePath),64, 64, true);
        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(thumbPath);
            thumb.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method and the three selection helpers after it change only tile selection, not stored
     * values or rendering.
     */
    private void updateThemeSelection(SpecialEditorValues values) {
        for (int i = 0; i < mThemeResId.length; i++) {
            ImageView iv = (ImageView)mCreatedView.findViewById(mThemeResId[i]);
            iv.setSelected(values.themeIndex == i);
        }
    }

    private void updateHandStyleSelection(SpecialEditorValues values) {
        for (int i = 0; i < mHandStyles.length; i++) {
            ImageView iv = (ImageView)mCreatedView.findViewById(mHandStyles[i]);
            iv.setSelected(values.handStyleIndex == i);
        }
    }

    private void updateHourMarkSelection(SpecialEditorValues values) {
        for (int i = 0; i < mTickMarks.length; i++) {
            ImageView iv = (ImageView)mCreatedView.findViewById(mTickMarks[i]);
            iv.setSelected(values.hourMarksIndex == i);
        }
    }

    private void updateAccentColorSelection(SpecialEditorValues values) {
        for (int i = 0; i < mDesignResId.length; i++) {
            ImageView iv = (ImageView)mCreatedView.findViewById(mDesignResId[i]);
            iv.setSelected(values.accentColorIndex == i);
        }
    }

    @Override
    public void setCursorInfo(String id, String filePath){
        mCursorId = id;
        mPathNameFromPicker = filePath;
        Context c = getActivity().getApplicationContext();
        mSpecialEditorValues = loadSpecialEditorValuesFromCursor(c, id);
        updateThemeSelection(mSpecialEditorValues);
        updateHandStyleSelection(mSpecialEditorValues);
        updateHourMarkSelection(mSpecialEditorValues);
        updateAccentColorSelection(mSpecialEditorValues);
        updateBrightness(mSpecialEditorValues);
        selectHourMark(mSpecialEditorValues.hourMarksIndex);
        boolean isDigital = isDigitalStyleIndex(mSpecialEditorValues.handStyleIndex);
        setAccentColorSelectionsEnabled(!isDigital);
        setHourMarksSelectionsEnabled(!isDigital);
        updateHandStyle(mSpecialEditorValues);
        updateDateText(mSpecialEditorValues);
        mShowDateSwitch.setChecked(mSpecialEditorValues.showDate);
        updateActionBarButtons();
        DeviceWatchSettingPreference.saveSelectedCursorId(c, id);
    }

    private void saveSpecialEditorValuesToCursor(SpecialEditorValues values) {
        // Writes the given values to the row named by the current mCursorId, not to the row they
        // were loaded from.
        updateItem(mCursorId, mPathNameFromPicker, values.themeIndex, values.brightness,
                values.handStyleIndex, values.hourMarksIndex, values.accentColorIndex,
                values.showDate);
    }

    /**
     * Looks up one row by _id. Only an exact single match fills the fields, and any other count
     * returns a fresh SpecialEditorValues with its defaults. show_date is true for any value above
     * 0. This method is static so it can run before the view exists.
     */
    static SpecialEditorValues loadSpecialEditorValuesFromCursor(Context c, String id) {
        SpecialEditorValues result = new SpecialEditorValues();
        String[] projection = BackgroundPickerCursorLoader.mProjection;
        String selection = "_id = ? ";
        Cursor cursor = c.getContentResolver().query(
                BackgroundPickerProvider.CONTENT_URI,
                projection, selection, new String[] {id}, null);
        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            result.selectedImageUri = cursor.getString(cursor.getColumnIndex("image_filename"));
            result.themeIndex = cursor.getInt(cursor.getColumnIndex("color_index"));
            result.brightness = cursor.getInt(cursor.getColumnIndex("brightness"));
            result.handStyleIndex = cursor.getInt(cursor.getColumnIndex("style_index"));
            result.hourMarksIndex = cursor.getInt(cursor.getColumnIndex("mark_index"));
            result.accentColorIndex = cursor.getInt(cursor.getColumnIndex("accent_index"));
            result.showDate = cursor.getInt(cursor.getColumnIndex("show_date")) > 0;
        }
        cursor.close();
        return result;
    }

    private void updateItem(String id, String filePath,
            int colorIndex, int brightness, int styleIndex,
            int markIndex, int accentIndex, boolean showDate) {
        // A null id writes nothing. Otherwise the row at CONTENT_URI/<id> gets the five indices
        // and the date flag.
        if (id != null) {
            ContentValues values = new ContentValues();
            values.put("color_index", colorIndex);
            values.put("brightness", brightness);
            values.put("style_index", styleIndex);
            values.put("mark_index", markIndex);
            values.put("accent_index", accentIndex);
            values.put("show_date", showDate);
            Uri uri = Uri.parse(BackgroundPickerProvider.CONTENT_URI + "/" + id);
            getActivity().getContentResolver().update(uri, values, null, null);
        }
    }
}
