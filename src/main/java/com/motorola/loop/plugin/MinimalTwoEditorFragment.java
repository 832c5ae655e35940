/*
 * Edits one watch face's design in the phone app: the background theme, the accent color, the date
 * and smooth-second switches and the left complication. onCreateView merges the stored design set
 * with the loaded watch face description and saves the result. It keeps a copy for cancel and
 * wires the buttons, switches and spinner to listeners. Each listener loads the selected face,
 * theme and design set from DeviceWatchSettingPreference, changes some fields and saves them. It
 * then rebuilds a WatchFaceDescription from the saved data and hands it to the host activity's
 * updateWatchFace for preview. Done checks the watch connection on a worker thread, then on the UI
 * thread either sends XML to the watch or shows a not-connected dialog; Cancel writes the saved
 * copy back.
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
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.motorola.loop.Constants;
import com.motorola.loop.Constants.Complication;
import com.motorola.loop.R;
import com.motorola.loop.WatchFaceDescription;

import java.util.ArrayList;

/**
 * Implements SmoothSecondDialogInterface so the smooth-second confirmation dialog can call back
 * into doPositive, doNegative and doCancel.
 */
public class MinimalTwoEditorFragment extends EditorFragment implements SmoothSecondDialogInterface {
	private static final String TAG = "XClockProduct:" + MinimalTwoEditorFragment.class.getSimpleName();
	private final boolean DEBUG = false;

	/**
	 * The host activity, cast in onAttach and set to null in onDetach; the listeners other than
	 * the share button call it directly, so they expect the fragment to be attached.
	 */
	private IWatchFaceSettingListener mWatchSettingCallback;

	private View mCreatedView;
	private CustomSpinner mComplicationsLeftButton;

	private Switch mShowDateSwitch;
	private Switch  mShowSweepSecondsSwitch;

	private DesignOnClickListener mOnThemeClickListener;
	private DesignOnClickListener mOnColorClickListener;
	/**
	 * Mirrors of the two switch states, read by the runnables posted in onCreateView.
	 */
	private boolean              mShowDate;
	private boolean             mShowSweepSeconds;
	/**
	 * Accent designs from the pool for the current background color1, in the same order as
	 * mDesignResId, so entry i belongs to accent button i.
	 */
	private ArrayList<DesignSet> mCurrentDesignSet;
	/**
	 * Snapshot of the design set as it stood when the editor opened; cancelEditor writes it back.
	 */
	private DesignSet            mLastDesignSet;

	private String[]            mLastCityNameIds = {null, null};

	private LinearLayout mUpdateActionBarButton;
	static boolean mIsShowingDialog;
	/**
	 * Smooth-second confirmation dialog; onDetach cancels it if it is still showing.
	 */
	private SmoothSecondAlertDialog mDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final Resources res = getResources();
		final float density = res.getDisplayMetrics().density;
		View rootView = inflater.inflate(R.layout.fragment_editor_dial_minimal_two, container, false);
		mCreatedView = rootView;
		// Must run before any theme click, because DesignOnClickListener reads
		// mBackgroundIdColorMap to turn a button id into color1.
		setBackgroundIdColorMap();

		// The black mark is used only for theme button 0 (back0, the light background) and the
		// white mark for the rest.
		final Bitmap checkMark = BitmapFactory.decodeResource(res, R.drawable.ic_done);
		final Bitmap blackCheckMark = BitmapFactory.decodeResource(res, R.drawable.ic_done_black);

		final Context c = getActivity().getApplicationContext();
		String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
		WatchFaceDescription wfd = WatchFaceDescription.loadWatchFaceDescription(c, wf);

		String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, wf);
		DesignSet set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, wf, theme);
		// Starts from a copy of the stored set, then overwrites its theme, colors, switches and
		// complications with the watch face description, so the preferences match what the face
		// describes.
		DesignSet mergeSet = new DesignSet(set);
		/**
		  * Update the different fields of the setting from the loaded
		  * watch face description.
		  */
		mergeSet.color1 = wfd.color1;
		mergeSet.color2 = wfd.color2;
		mergeSet.theme = wfd.theme;
		// Only Date.SHOW gives true; any other value turns the date off.
		mergeSet.showDate = (wfd.date == Constants.Date.SHOW) ? true : false;
		mergeSet.mSweepSecond = wfd.sweepSecond;
		mergeSet.numerals = wfd.numerals;
		mergeSet.mLeftComplication = wfd.left;
		mergeSet.mRightComplication = wfd.right;
		mergeSet.mCenterComplication = wfd.center;
		mergeSet.mLeftComplicationType = wfd.leftComplication;
		mergeSet.mRightComplicationType = wfd.rightComplication;
		mergeSet.mCenterComplicationType = wfd.centerComplication;

		/**
		 * after updating the setting, update savedDesignSet in
		 * Preference
		 */
		DeviceWatchSettingPreference.saveSelectedTheme(c, wf, wfd.theme);
		// Saves theme and set first and reloads them below, so `set` and `theme` hold what was
		// just written.
		DeviceWatchSettingPreference.saveSelectedDesignSet(c, wf, wfd.theme, mergeSet);

		theme = DeviceWatchSettingPreference.loadSelectedTheme(c, wf);
		set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, wf, theme);

		int customTheme = 0;
		// Separate copy so later edits to saved preferences do not change the cancel snapshot.
		mLastDesignSet = new DesignSet(set);

		// Only pool entries for this face with the same background color1 are offered as accents.
		mCurrentDesignSet = getDesignSet(wf, set.color1);
		mOnThemeClickListener = new DesignOnClickListener();

		// Only the exact string "light" picks the light branch; any other theme is treated as
		// dark.
		if (theme.contentEquals("light")) {
			customTheme = R.id.light_theme;
		} else {
			customTheme = R.id.dark_theme;
		}

		mOnColorClickListener = new DesignOnClickListener();

		// Selection follows mBackgroundIdColorMap (back0→2, back1→1, back2→3, back3→4, back4→5).
		// For example, light with color1 2 gives i+2==2, so i=0 (back0). Dark with color1 1
		// selects i=1 (back1), and dark with color1 4 selects i=3 (back3).
		for (int i = 0; i < mThemeResId.length; i++) {
			Bitmap mark = checkMark;
			if (i == 0)
				mark = blackCheckMark;
			ImageView iv = (ImageView) rootView.findViewById(mThemeResId[i]);
			// The same color is passed for all three fills, so a theme button is a plain swatch
			// with no icon.
			Drawable d = new ColorDesignDrawable(getResources().getColor(mThemeColor[i]), getResources()
					.getColor(mThemeColor[i]), getResources().getColor(
					mThemeColor[i]), false, density, mark, null);
			iv.setBackground(d);

			if (customTheme == R.id.light_theme) {
				iv.setSelected(i + 2 == set.color1 ? true : false);
			} else {
				if (set.color1 == 1) {
					iv.setSelected(set.color1 == i ? true : false);
				} else {
					iv.setSelected(set.color1 == i + 1 ? true : false);
				}
			}
			iv.setOnClickListener(mOnThemeClickListener);
		}

		// Index i is used in mDesignResId, so the filtered list must hold at most 10 entries; a
		// button is selected only when both color1 and color2 match the stored set.
		for (int i = 0; i < mCurrentDesignSet.size(); i++) {
			DesignSet ds = mCurrentDesignSet.get(i);
			ImageView iv = (ImageView) rootView.findViewById(mDesignResId[i]);
			Drawable incon = null;
			// A picker_res_id of 0 means the design has no icon drawable.
			if (ds.picker_res_id != 0) {
				incon = res.getDrawable(ds.picker_res_id);
			}
			Drawable d = new ColorDesignDrawable(ds.color1, ds.color2, ds.picker_color,
					ds.gradient_picker_color, density, checkMark, incon);
			iv.setBackground(d);
			if (set.color1 == ds.color1 && set.color2 == ds.color2) {
				iv.setSelected(true);
			}
			iv.setOnClickListener(mOnColorClickListener);
		}

		mShowDateSwitch = (Switch) rootView.findViewById(R.id.show_date_switch);

		mShowDate = set.showDate;

		// The value is posted before the listener, and posted runnables run in order. This means
		// restoring the stored state does not fire mOnCheckedChangeListener, which would save
		// again.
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

		mShowSweepSecondsSwitch = (Switch) rootView
				.findViewById(R.id.show_smooth_second_hand_switch);

		// Same order as for the date switch; attaching the listener first would turn a restored
		// "on" into a new confirmation dialog.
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
				mShowSweepSecondsSwitch
						.setOnCheckedChangeListener(mOnCheckedChangeListener);
			}
		});

		// The share row only forwards to the host, and only while one is attached.
		final View shareLayout = rootView.findViewById(R.id.share_layout);
		shareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mWatchSettingCallback != null)
					mWatchSettingCallback.onShareButtonClickListener();
			}
		});

		// Custom action bar with Cancel and Done; both views route through mActionBarListener to
		// onActionBarItemSelected by view id.
		View ActionBarView = inflater.inflate(R.layout.fragment_editor_custom_actionbar,
				new LinearLayout(getActivity()), false);

		View cancelActionView = ActionBarView.findViewById(R.id.action_cancel);
		cancelActionView.setOnClickListener(mActionBarListener);
		mUpdateActionBarButton = (LinearLayout) ActionBarView.findViewById(R.id.action_done);
		mUpdateActionBarButton.setOnClickListener(mActionBarListener);

		((ActionBarActivity) getActivity()).getSupportActionBar()
										   .setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
												              ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
												              | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		((ActionBarActivity) getActivity()).getSupportActionBar()
							.setCustomView(ActionBarView, new ActionBar.LayoutParams(
                    						ActionBar.LayoutParams.MATCH_PARENT,
                    						ActionBar.LayoutParams.MATCH_PARENT));

		mComplicationsLeftButton = (CustomSpinner)rootView.findViewById(R.id.activity_goal);
		mComplicationsLeftButton.setBackground(new CustomSpinnerDrawable(c));

		// A stored null complication type is shown as Complication.NONE.
		Complication comp = set.mLeftComplicationType == null ?
							Complication.NONE :
							set.mLeftComplicationType;
		final Complication cc = comp;

		// The restored selection is posted ahead of the runnable that attaches
		// mOnComplicationClickListener.
		mComplicationsLeftButton.post(new Runnable() {
			@Override
			public void run() {
				mComplicationsLeftButton.setSelection(
						Complication.getActivityPosition(cc), true);
			}
		});

		mComplicationsLeftButton.post(new Runnable() {
			@Override
			public void run() {
				mComplicationsLeftButton.setOnItemSelectedListener(
					mOnComplicationClickListener);
			}
		});

		return mCreatedView;
	}

	/**
	 * Spinner positions are stored through updateDials with no content string; selections are
	 * ignored while mIsShowingDialog is set.
	 */
	private AdapterView.OnItemSelectedListener  mOnComplicationClickListener =
    			new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (mIsShowingDialog == false) {
						updateDials(position, null);
					}

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
	};

	/**
	 * Turns the spinner position into a Complication via getActivityComplication. It stores that
	 * type with the given content (null from the spinner), saves and previews. It does nothing
	 * once the fragment has no activity.
	 */
	private void updateDials(int dialType, String dialTypeContent) {
		if(getActivity() != null) {
			Context c = getActivity().getApplicationContext();
			String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
			String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, wf);
			DesignSet set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, wf, theme);
			Log.d(TAG, "updateDials..set:" + set.toString());
			Complication comp = Complication.getActivityComplication(dialType);
			set.mLeftComplicationType = comp;
			set.mLeftComplication = dialTypeContent;
			DeviceWatchSettingPreference.saveSelectedDesignSet(c, wf, theme, set);
			WatchFaceDescription wfd = DeviceWatchSettingPreference.
			                           loadWatchFaceDescriptionFromSavedDataSet(c);
			mWatchSettingCallback.updateWatchFace(wfd);
		}
	}
	/**
	 * Dispatches on the clicked view's id, so the same listener serves both Cancel and Done.
	 */
	private final View.OnClickListener mActionBarListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onActionBarItemSelected(v.getId());
		}

	};

	/**
	 * Shared by both switches: the date switch id is checked explicitly, and any other id is
	 * treated as the smooth-second switch.
	 */
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Context c = getActivity().getApplicationContext();
			String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);

			String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, wf);
			DesignSet set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, wf, theme);
			if (buttonView.getId() == R.id.show_date_switch) {
				mShowDate = isChecked;
				set.showDate = mShowDate;
				DeviceWatchSettingPreference.saveSelectedDesignSet(c, wf, theme, set);
				WatchFaceDescription wfd = DeviceWatchSettingPreference.
                                           loadWatchFaceDescriptionFromSavedDataSet(c);
				mWatchSettingCallback.updateWatchFace(wfd);
			} else {
				// Turning smooth seconds on only opens the confirmation; the value is saved later
				// in doPositive. Turning it off saves and previews at once.
				if (isChecked == true) {
					mDialog = new SmoothSecondAlertDialog(MinimalTwoEditorFragment.this,
                                         getActivity());
					mDialog.showDialog();
				} else {
					mShowSweepSeconds = isChecked;
					set.mSweepSecond = mShowSweepSeconds;
					DeviceWatchSettingPreference.saveSelectedDesignSet(c, wf, theme, set);
					WatchFaceDescription wfd = DeviceWatchSettingPreference.
                                               loadWatchFaceDescriptionFromSavedDataSet(c);
					mWatchSettingCallback.updateWatchFace(wfd);
				}
			}
		}
	};

	/**
	 * The host must implement IWatchFaceSettingListener; any other activity makes attachment fail
	 * with a ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mWatchSettingCallback = (IWatchFaceSettingListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	/**
	 * Drops the host reference and closes an open confirmation dialog so it cannot call back into
	 * a detached fragment.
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
	 * Cancel the editor logic.
	 */
	@Override
	public void cancelEditor() {
		// Order: restore the city ids, close the editor, write back face, theme and set from
		// mLastDesignSet, then preview using the snapshot's theme.
		Context c = getActivity().getApplicationContext();
		DeviceWatchSettingPreference.saveSelectedCityNameID(c, mLastCityNameIds[0], mLastCityNameIds[1]);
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
	 * Serves both theme and accent buttons. back1 to back4 give a dark theme and back0 a light
	 * theme, each with color1 taken from mBackgroundIdColorMap (e.g. back2 gives dark with color1
	 * 3). Any other id is looked up as an accent.
	 */
	private class DesignOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Context c = getActivity().getApplicationContext();
			String watchface = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
			String theme = DeviceWatchSettingPreference.loadSelectedTheme(c, watchface);
			DesignSet set = DeviceWatchSettingPreference.loadSelectedDesignSet(c, watchface, theme);
			DesignSet ds = null;

			if ((v.getId() == R.id.back1) || (v.getId() == R.id.back2) ||
			    (v.getId() == R.id.back3) || (v.getId() == R.id.back4)) {
				ds = new DesignSet(set);
				ds.theme = "dark";
				ds.color1 = mBackgroundIdColorMap.get(v.getId());
				ds.picker_color = set.picker_color;
				updateThemeButtons(v.getId());
			} else {
				if (v.getId() == R.id.back0) {
					ds = new DesignSet(set);
					ds.theme = "light";
					ds.color1 = mBackgroundIdColorMap.get(v.getId());
					ds.picker_color = set.picker_color;
					updateThemeButtons(v.getId());
				} else {
					// Copies the accent design at the clicked button's index in mCurrentDesignSet,
					// so the stored entry itself is left unchanged.
					ds = new DesignSet(getDesignSetFromColorResId(v.getId()));
					updateColorButtons(ds);
				}
			}

			/**
			 * during Design/Theme change set previous LeftComplication,
			 * LeftComplicationType, showDate, mSweepSecond.
			 */
			ds.mLeftComplication = set.mLeftComplication;
			ds.mLeftComplicationType = set.mLeftComplicationType;
			ds.showDate = set.showDate;
			ds.mSweepSecond = set.mSweepSecond;

			// Saves face, theme and set in that order, then previews with the new theme.
			DeviceWatchSettingPreference.saveSelectedWatchFace(c, watchface);
			DeviceWatchSettingPreference.saveSelectedTheme(c, watchface, ds.theme);
			DeviceWatchSettingPreference.saveSelectedDesignSet(c, watchface, ds.theme, ds);

			WatchFaceDescription wfd = DeviceWatchSettingPreference.
                                       loadWatchFaceDescriptionFromSavedDataSet(c, ds.theme);
			mWatchSettingCallback.updateWatchFace(wfd);

			// Rebuilds the accent list for the new color1, so later accent clicks index the
			// matching designs.
			mCurrentDesignSet = getDesignSet(watchface, ds.color1);
		}
	}

	/**
	 * Selects only the theme button whose id matches the clicked one.
	 */
	private void updateThemeButtons(int theme) {
		for (int i = 0; i < mThemeResId.length; i++) {
			ImageView iv = (ImageView) mCreatedView.findViewById(mThemeResId[i]);
			iv.setSelected(theme == mThemeResId[i] ? true : false);
		}
	}

	/**
	 * Matches on picker_color, so every accent with the same picker color as the clicked design is
	 * shown selected.
	 */
	private void updateColorButtons(DesignSet set) {
		for (int i = 0; i < mCurrentDesignSet.size(); i++) {
			DesignSet ds = mCurrentDesignSet.get(i);
			ImageView iv = (ImageView) mCreatedView.findViewById(mDesignResId[i]);
			iv.setSelected(set.picker_color == ds.picker_color ? true : false);
		}
	}

	/**
	 * Confirmation accepted: stores smooth seconds as on and refreshes the preview.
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
		WatchFaceDescription wfd = DeviceWatchSettingPreference.
                                   loadWatchFaceDescriptionFromSavedDataSet(c);
		mWatchSettingCallback.updateWatchFace(wfd);
	}

	/**
	 * Unchecking the switch fires mOnCheckedChangeListener's "off" branch, which saves false and
	 * previews.
	 */
	@Override
	public void doNegative() {
		mShowSweepSecondsSwitch.setChecked(false);
	}

	@Override
	public void doCancel() {
		mShowSweepSecondsSwitch.setChecked(false);
	}

	/**
	 * Keeps pool entries for this face with the given color1, and only when the face is
	 * "minimal2"; for any other face the list is empty and no accent buttons are set up.
	 */
	private ArrayList<DesignSet> getDesignSet(String wf, int color1) {
		ArrayList<DesignSet> result = new ArrayList<DesignSet>();
		for (DesignSet s : DeviceWatchSettingPreference.mDesignPool) {
			if (s.watchface.contentEquals(wf) &&
			    wf.contentEquals("minimal2") && s.color1 == color1) {
				result.add(s);
			}
		}
		return result;
	}

	/**
	 * Maps each theme button id to the background color1 value it stands for.
	 */
	private SparseArray<Integer> mBackgroundIdColorMap = new SparseArray<Integer>();

	private void setBackgroundIdColorMap() {
		mBackgroundIdColorMap.append(R.id.back0, 2);
		mBackgroundIdColorMap.append(R.id.back1, 1);
		mBackgroundIdColorMap.append(R.id.back2, 3);
		mBackgroundIdColorMap.append(R.id.back3, 4);
		mBackgroundIdColorMap.append(R.id.back4, 5);
	}

	/**
	 * Parallel to mThemeColor: index i is both the button and its swatch color, and the selection
	 * math in onCreateView depends on this order.
	 */
	private int[] mThemeResId = { R.id.back0, R.id.back1, R.id.back2, R.id.back3, R.id.back4 };

	private int[] mThemeColor = { R.color.minimal2_background0, R.color.minimal2_background1,
			R.color.minimal2_background2, R.color.minimal2_background3, R.color.minimal2_background4 };

	/**
	 * Ten accent slots, filled in order from mCurrentDesignSet.
	 */
	private int[] mDesignResId = { R.id.accent1, R.id.accent2, R.id.accent3, R.id.accent4,
			                       R.id.accent5, R.id.accent6, R.id.accent7, R.id.accent8,
								   R.id.accent9, R.id.accent10};

	/**
	 * Finds the clicked id's index in mDesignResId and returns the design at the same index; it
	 * returns null if the id is not an accent button.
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
	 * Done reads the connection state on a new thread and hands the result to sendUpdateUIThread.
	 * The host is copied into a local, so onDetach clearing the field does not affect the thread.
	 */
	private void onActionBarItemSelected(int actionId) {
		final Context c = getActivity().getApplicationContext();

		if (actionId == R.id.action_cancel) {
			cancelEditor();
		} else if (actionId == R.id.action_done) {
			final String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
			final String localizedWatchFaceName = MainPickerFragment.getResourceName(c.getResources(), wf);

			final IWatchFaceSettingListener callback = mWatchSettingCallback;
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean isConnected = callback.getMotoProxyClient()
							.isConnected(c);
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
	 * Returns quietly if the fragment lost its activity during the check, and checks again on the
	 * UI thread before sending.
	 */
	private void sendUpdateUIThread(final boolean isConnected, final Context c,
		final String wf, final String localizedWatchFaceName
	) {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
  			@Override
  			public void run() {
				if (getActivity() != null && mWatchSettingCallback != null) {
					sendUpdate(isConnected, c, wf, localizedWatchFaceName);
				}
  			}
		});
	}

	/**
	 * Connected: update the host's dialog handlers, send the face to the watch and close the
	 * editor. Otherwise show WatchNotConnectedDialog and stay in the editor.
	 */
	private void sendUpdate(boolean isConnected, Context c, String wf, String localizedWatchFaceName) {
		if(isConnected) {
			mWatchSettingCallback.updateDialogHandlers(c, wf, localizedWatchFaceName);
			sendDataToWatch();

			mWatchSettingCallback.finishEditorFragment();
		} else {
			WatchNotConnectedDialog dialog = new WatchNotConnectedDialog();
			dialog.show(getActivity().getFragmentManager(), TAG);
		}
	}

	/**
	 * Builds the description from the saved data and turns it into XML with no second argument. It
	 * then sends that XML with the face name through the host's proxy client.
	 */
	private void sendDataToWatch() {
		Context c = getActivity().getApplicationContext();
		String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
		WatchFaceDescription wfd = DeviceWatchSettingPreference.
			loadWatchFaceDescriptionFromSavedDataSet(c);

		String xml;
		xml = WatchFaceDescription.createWatchfaceDescriptionXML(wfd, null);
		mWatchSettingCallback.getMotoProxyClient().sendDataWatchface(c, wf, xml);
	}
}
