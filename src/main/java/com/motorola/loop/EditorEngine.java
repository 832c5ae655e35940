/*
 * Runs a watch-face editor as a horizontal carousel: init builds an ordered list of editable faces
 * from built-in descriptions and from face directories in app-private storage, and draw renders
 * the active face between its two neighbours. Touch gestures move a shared pixel offset, and timed
 * EngineAnimator instances snap that offset to a neighbour slot or back to centre. When a snap
 * animation finishes, updateActiveFace rotates the active index, lazily initializes faces, and
 * shows only the active face and its two neighbours. Editing calls are forwarded to the active
 * face, and listener callbacks are posted to the main looper.
 */
package com.motorola.loop;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.motorola.loop.events.SensorEngine;
import com.motorola.loop.utils.FileUtils;
import com.motorola.loop.utils.GLHelper;
import com.motorola.loop.utils.Log;
import com.motorola.loop.utils.Resources;
import com.motorola.loop.utils.TextureHelper;
import com.motorola.transport.CommonConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class EditorEngine extends Engine {
	private static final String TAG = EditorEngine.class.getSimpleName();

	/**
	 * Interpolates linearly from a start value to an end value over a fixed number of wall-clock
	 * milliseconds; it advances only when step is called, so draw must call step every frame while
	 * isRunning is true.
	 */
	public class EngineAnimator {
		private boolean mIsRunning;
		long mStartTime;
		long mDuration;
		private float mStartValue;
		private float mEndValue;
		private EngineListener mListener;
		private float mCurrentValue;

		public EngineAnimator(float startValue, float endValue, int duration,
				EngineListener listener) {
			mStartValue = startValue;
			mEndValue = endValue;
			mDuration = duration;
			mListener = listener;
		}

		void start() {
			mStartTime = System.currentTimeMillis();
			mIsRunning = true;
		}

		void start(float startValue, float endValue) {
			mStartValue = startValue;
			mEndValue = endValue;
			mStartTime = System.currentTimeMillis();
			mIsRunning = true;
		}

		/**
		 * On the first call at or past the duration, this stops, fires the listener and then
		 * returns the end value, or 0 when resetZeroOnFinish is set. For example, start 0, end
		 * -960 and duration 150 give -480 at 75 ms elapsed. If the animator is stopped and
		 * resetZeroOnFinish is false, it keeps returning the last value, which is 0 if the
		 * animator never ran.
		 */
		float step(boolean resetZeroOnFinish) {
			float result = 0.0f;
			if (mIsRunning) {
				long duration = System.currentTimeMillis() - mStartTime;
				if (duration >= mDuration) {
					mIsRunning = false;
					if (mListener != null) {
						mListener.onAnimatorFinish();
					}
					mCurrentValue = mEndValue;
					if (!resetZeroOnFinish) {
						result = mCurrentValue;
					}
				} else {
					mCurrentValue = mStartValue + (mEndValue - mStartValue)
							* duration / mDuration;
					result = mCurrentValue;
				}
			} else if (!resetZeroOnFinish) {
				result = mCurrentValue;
			}
			return result;
		}

		boolean isRunning() {
			return mIsRunning;
		}
	};

	interface EngineListener {
		public void onAnimatorFinish();
	}
	/**
	 * Index into mFaces of the centred face; mLeftFace and mRightFace are kept one step either
	 * side of it, wrapping around the list.
	 */
	private int mActiveFace = 0;
	/**
	 * Horizontal drag offset in screen pixels; draw scales it by 320/mWidth. A magnitude beyond
	 * 320 means the gesture has crossed into a neighbour.
	 */
	private float mXOffset = 0.0f;
	public static float MULTIPLIER = 2.0f;
	private int mLeftFace = 0;
	private int mRightFace = 0;
	/**
	 * Spacing factor; init replaces it with display density times 0.75, so one carousel slot is
	 * 320*mGapDP pixels.
	 */
	float mGapDP = 1.5f;
	private ArrayList<EditableWatchFace> mFaces;

	private EngineAnimator mXOffsetAnimator;

	boolean mWasEnabled;

	/**
	 * Extra outward push applied to the side faces, animated between 0 when the view is enabled
	 * and 160*mGapDP when it is disabled.
	 */
	float mYOffset;

	private EngineAnimator mEditorOffsetAnimator = new EngineAnimator(0.0f, 0.0f, 150, null);

	@Override
	public void draw() {
		// check the State
		if (!mEnableDraw)
			return;
		// Detecting the enabled-state change here, on the render path, starts the spread or
		// collapse animation from the current mYOffset, so a toggle in mid-animation does not
		// jump.
		if (mWasEnabled != mView.isEnabled()) {
			float dest = mView.isEnabled() ? 0 : 320 * mGapDP * 0.5f;
			mEditorOffsetAnimator.start(mYOffset, dest);
			mWasEnabled = mView.isEnabled();
		}
		float[] commonMatrix = mGLHelper.startFrame();
		// have to keep it in step mode here
		if (mXOffsetAnimator != null && mXOffsetAnimator.isRunning()) {
			// step(true) returns 0 on the final frame, which matches the listener resetting
			// mXOffset to 0 once the face index has been rotated.
			mXOffset = mXOffsetAnimator.step(true);
			mView.requestRedraw();
		}
		if (mEditorOffsetAnimator != null) {
			if (mEditorOffsetAnimator.isRunning()) {
				mYOffset = mEditorOffsetAnimator.step(false);
				mView.requestRedraw();
			} else {
				// With no animation running, the offset is pinned to the value for the current
				// enabled state.
				mYOffset = mView.isEnabled() ? 0 : 320 * mGapDP * 0.5f;
			}
		}
		if (!mView.isPreviewOnly()) {

			mLeftVPMatrix = commonMatrix.clone();
			// Neighbours sit two slot widths away. For example, with gap 1.5, width 320, mXOffset
			// 0 and mYOffset 0, the left face is at x = -960.
			float left_translate_x = ((mXOffset - 2
					* (320 * mGapDP)) * 320/ mWidth) - mYOffset;
			Matrix.translateM(mLeftVPMatrix, 0, left_translate_x, 0.0f,
					getTranslateZFromXForZoom(left_translate_x));
			mFaces.get(mLeftFace).draw(mLeftVPMatrix);
			mRightVPMatrix = commonMatrix.clone();
			float right_translate_x = ((mXOffset + 2
					* (320 * mGapDP)) * 320/ mWidth) + mYOffset;
			Matrix.translateM(mRightVPMatrix, 0, right_translate_x, 0.0f,
					getTranslateZFromXForZoom(right_translate_x));
			mFaces.get(mRightFace).draw(mRightVPMatrix);
		}

		float[] vPMatrix = commonMatrix.clone();
		float translate_x = ((mXOffset) ) * 320/ mWidth;
		Matrix.translateM(vPMatrix, 0, translate_x, 0.0f,
				getTranslateZFromXForZoom(translate_x));
		// The active face is drawn after both neighbours.
		mFaces.get(mActiveFace).draw(vPMatrix);

		if (!mView.isPreviewOnly()) {
			// check for wrapping state
			if (mXOffset < -320) {
				vPMatrix = commonMatrix.clone();
				translate_x = ((mXOffset + 4
						* (320 * mGapDP)) * 320/ mWidth);
				Matrix.translateM(vPMatrix, 0, translate_x, 0.0f,
						getTranslateZFromXForZoom(translate_x));
				int face = (mActiveFace + 2) % mFaces.size();
				mFaces.get(face).draw(vPMatrix);
			} else if (mXOffset > 320) {
				vPMatrix = commonMatrix.clone();
				translate_x = ((mXOffset - 4
						* (320 * mGapDP)) * 320/ mWidth);
				Matrix.translateM(vPMatrix, 0, translate_x, 0.0f,
						getTranslateZFromXForZoom(translate_x));
				int face = (mActiveFace - 2 + mFaces.size()) % mFaces.size();
				mFaces.get(face).draw(vPMatrix);
			}

		}
	}

	private float getTranslateZFromXForZoom(float x) {
		// Faces farther from centre are pushed back in depth. For example, x = -960 gives z = 192.
		return -0.2f * Math.abs(x);
	}

	public EditorEngine(Context context) {
		super(context);
	}

	// after init it should either to set the EditableWatchFace to
	// sync or async
	@Override
	public void init(Context context, MyGLSurfaceView view) throws Exception {
		// mInit stays false until the face list is built; both return paths set it to true only at
		// the end.
		mInit = false;
		mIsEditor = true;
		mGLHelper = new GLHelper();
		mTextureHelper = new TextureHelper();
		// Density 2 gives a gap of 1.5, so one slot is 480 pixels and a full neighbour shift is
		// 960.
		this.mGapDP = context.getResources().getDisplayMetrics().density
				* .75f;
		mContext = context;
		mView = view;
		mEventMgr.init(context);
		mSensorEngine = SensorEngine.getInstance(context);
		mFaces = new ArrayList<EditableWatchFace>();
		// In preview mode, only the first stored face directory whose name contains the requested
		// face is loaded and initialized. At least one must match, because get(mActiveFace)
		// follows.
		if (view.isPreviewOnly()) {
			String wf = view.getPreviewOnlyWatchFace();
			File dataPath = mContext.getDir("Faces", Context.MODE_PRIVATE);
			for (File f : dataPath.listFiles()) {
				String face = f.getName();
				face = face.substring(face.lastIndexOf("/") + 1);
				if (face.contains(wf)) {
					EditableWatchFace watchFace = new EditableWatchFace(this,
							mContext, f.getAbsolutePath());
					WatchFaceDescription desc = WatchFaceDescription.loadWatchFaceDescription(mContext, face);
					// If no saved description exists, a default with the light theme is built. In
					// both branches the description is written back as XML, so a later load finds
					// it.
					if(desc == null)
					{
						String ropository = "light";
						desc = new WatchFaceDescription(
								face,
								"1.0", //$NON-NLS-1$
								ropository,
								null,
								null,
								null,
								0,
								0,
								null, Constants.Date.HIDE);
					}
					String xml = WatchFaceDescription
							.createWatchfaceDescriptionXML(desc, null);
					WatchFaceDescription.saveWatchFaceDescription(mContext,
							face, xml);
					watchFace.setDescription(desc);
					watchFace.init(this,desc);
					mFaces.add(watchFace);
					break;
				}
			}
			Log.d(TAG, " Total faces loaded = " + mFaces.size()); //$NON-NLS-1$
			mFaces.get(mActiveFace).broadcastStateChange(State.SHOW);
			callOnWatchFaceEngineCreated();
			mInit = true;
			return;
		}
		// Built-in faces get only a description here. Their init is deferred to updateActiveFace
		// or updateWatchFace, which initialize every face whose mInit is false.
		for (WatchFaceDescription desc : WatchFaceDescription.mPhoneDefaultDescription) {
			// the sport face is only offered on BOWFIN
			if ("sport".equals(desc.watchface)) { //$NON-NLS-1$
				if (CommonConstants.CURRENT_PRODUCT != CommonConstants.Product.BOWFIN) {
					continue;
				}
			}
			// The stored description, loaded by name, replaces the built-in default, and its theme
			// picks the asset root faces/<name>_<theme>.
			desc = WatchFaceDescription.loadWatchFaceDescription(mContext, desc.watchface);
			EditableWatchFace watchFace = new EditableWatchFace(this, mContext,
					"faces/" + desc.watchface + "_" + desc.theme); //$NON-NLS-1$ //$NON-NLS-2$
			watchFace.setDescription(desc);
			mFaces.add(watchFace);
		}
		// first make sure that we have store the zip files in internal
		// directory
		FileUtils.extractZipFiles(context);
		// now if we have files in the download path we can strore them now
		FileUtils.extractZipFiles(context, "download"); //$NON-NLS-1$
		FileUtils.extractAssetZipFiles(context);
		File dataPath = mContext.getDir("Faces", Context.MODE_PRIVATE);
		for (File f : dataPath.listFiles()) {
			String face = f.getName();
			face = face.substring(face.lastIndexOf("/") + 1);
			EditableWatchFace watchFace = new EditableWatchFace(this, mContext,
					f.getAbsolutePath());
			
			
			WatchFaceDescription desc = WatchFaceDescription.loadWatchFaceDescription(mContext, face);
			if(desc == null)
			{
				String ropository = "light";
				desc = new WatchFaceDescription(
						face,
						"1.0", //$NON-NLS-1$
						ropository,
						null,
						null,
						null,
						0,
						0,
						null, Constants.Date.HIDE);
			}
			
			String xml = WatchFaceDescription
					.createWatchfaceDescriptionXML(desc, null);
			WatchFaceDescription.saveWatchFaceDescription(mContext,
					face, xml);
			watchFace.setDescription(desc);
			mFaces.add(watchFace);
		}
		
		// Faces are ordered by their localized display string, not by internal name. The map
		// computes each string once instead of on every comparison.
		final Map<String, String> sortMap = new HashMap<String, String>();
		for (EditableWatchFace wf : mFaces)
		{
			sortMap.put(wf.getDescription().watchface, mContext.getString(Resources.getWatchFaceStringResIdFromText(wf
					.getDescription().watchface)));
		}
		Collections.sort(mFaces, new Comparator<EditableWatchFace>() {

			@Override
			public int compare(EditableWatchFace lhs, EditableWatchFace rhs) {
				return sortMap.get(lhs.getDescription().watchface).compareTo(sortMap.get(rhs.getDescription().watchface));
			}
		});
		
		Log.d(TAG, " Total faces loaded = " + mFaces.size()); //$NON-NLS-1$
		// Adding the size before the modulo wraps index -1. For example, with 5 faces and active
		// 0, left is 4 and right is 1; with one face, all three indices are 0.
		mLeftFace = (mActiveFace - 1 + mFaces.size()) % mFaces.size();
		mRightFace = (mActiveFace + 1) % mFaces.size();
		mFaces.get(mLeftFace).broadcastStateChange(State.SHOW);
		mFaces.get(mRightFace).broadcastStateChange(State.SHOW);
		mFaces.get(mActiveFace).broadcastStateChange(State.SHOW);
		callOnWatchFaceEngineCreated();
		mInit = true;
	}

	/**
	 * Must run on the GL thread because it initializes faces. On the main thread it only logs an
	 * error and carries on.
	 */
	private void updateActiveFace(final int face) {
		if (Log.LOGGABLE && Looper.myLooper() == Looper.getMainLooper()) {
			Log.e(TAG,
					"ERROR! Please only use updateActiveFace() on GL thread"); //$NON-NLS-1$
		}
		int count = mFaces.size();
		// Wraps indices one step outside the list, as produced by the gesture handlers. For
		// example, with 5 faces, -1 becomes 4 and 5 becomes 0.
		mActiveFace = (face + count) % count;
		for (int i = 0; i < count; i++) {
			if (!mFaces.get(i).mInit) {
				mFaces.get(i)
						.init(this,mFaces.get(i).getDescription());
				mFaces.get(i).broadcastStateChange(State.SHOW);
				mView.requestRedraw();

			}
		}
		WatchFaceDescription desc = getWatchFaceDescription();
		if (desc != null) {
			mUpdateWatchFaceName = desc.watchface;
		}
		callOnWatchFaceChanged(desc);
		mRightFace = (mActiveFace + 1) % count;
		mLeftFace = (mActiveFace - 1 + count) % count;
		// Exactly the active face and its two neighbours are shown, and every other face is
		// hidden.
		for (int i = 0; i < count; i++) {
			if (i == mActiveFace || i == mRightFace || i == mLeftFace) {
				mFaces.get(i).broadcastStateChange(State.SHOW);
			} else {
				mFaces.get(i).broadcastStateChange(State.HIDE);
			}
		}
		// Clears the pending-update flag set by setWatchFaceDescription.
		mNeedUpdateWatchFace = false;
	}

	private void callOnWatchFaceChanged(final WatchFaceDescription description) {
		// The handler is posted even without a listener; the listener is read when the runnable
		// runs on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mWatchFaceEventListener != null) {
					mWatchFaceEventListener.OnWatchFaceChanged(description);
				}
			}
		});
	}

	private void callOnWatchFaceEngineCreated() {
		if (mWatchFaceEventListener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// Checked again inside the runnable, because the listener can change between
					// posting and running.
					if (mWatchFaceEventListener != null) {
						mWatchFaceEventListener.OnWatchFaceEngineCreated();
					}
				}
			});
		}
	}
	
	private void callOnWatchFaceEngineUpdated() {
		if (mWatchFaceEventListener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (mWatchFaceEventListener != null) {
						WatchFaceDescription description = getWatchFaceDescription();
						if (description != null) {
							mWatchFaceEventListener.OnWatchFaceEngineUpdated(description);
						}
					}
				}
			});
		}
	}

	private float mWidth;

	private float[] mLeftVPMatrix;

	private float[] mRightVPMatrix;

	@Override
	public void setDisplaySize(int width, int height) {
		mWidth = width;
		mGLHelper.setDisplaySize(width, height);
		super.setDisplaySize(width, height);
	}

	@Override
	public void setWatchFaceDescription(WatchFaceDescription watchFaceDescription) {
		// Holds mLock while flagging the pending update and its face name. When a view exists, the
		// description is also saved as XML so it survives a reload.
		synchronized (mLock) 
		{
			super.setWatchFaceDescription(watchFaceDescription);
			mNeedUpdateWatchFace = true;
			mUpdateWatchFaceName = watchFaceDescription.watchface;
			if (mView != null)
			{
				String xml = WatchFaceDescription.createWatchfaceDescriptionXML(watchFaceDescription, null);
				WatchFaceDescription.saveWatchFaceDescription(mContext, watchFaceDescription.watchface, xml);
				mView.requestRedraw();
			}
		}
	}

	/**
	 * Picks the first face whose internal name matches exactly. An unknown name leaves the
	 * selection unchanged.
	 */
	private void selectActiveFace(String watchFaceName)
	{
		for (int i = 0; i < mFaces.size(); i++)
		{
			WatchFaceDescription desc = mFaces.get(i).getDescription();
			if (desc.watchface.contentEquals(watchFaceName))
			{
				updateActiveFace(i);
				break;
			}
		}
	}

	@Override
	public WatchFaceDescription getWatchFaceDescription() {
		return (mFaces != null && mActiveFace < mFaces.size()) ? mFaces.get(
				mActiveFace).getDescription() : null;
	}

	@Override
	protected void updateWatchFace(final String watchFaceName) {

		// Only logs when called on the UI thread; execution continues anyway.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Log.e(TAG,
					"updateWatchFace: Called on UI, Only GLThread Allowed"); //$NON-NLS-1$
		}
		int count = mFaces.size();
		for (int i = 0; i < count; i++) {
			if (!mFaces.get(i).mInit) {
				mFaces.get(i).init(this,mFaces.get(i).getDescription());
				mFaces.get(i).broadcastStateChange(State.SHOW);
				mView.requestRedraw();
			}
		}

		if(!mFaces.get(mActiveFace).getDescription().watchface.contentEquals(watchFaceName))
		{
			selectActiveFace(watchFaceName);
		}
		WatchFaceDescription desc = WatchFaceDescription.loadWatchFaceDescription(mContext ,watchFaceName);
		String rootDir = watchFaceName;
		// A bare face name is expanded with the theme from its stored description, while a name
		// already containing "_" is used as the directory as given. Charge mode always uses
		// digital_dark.
		if(!watchFaceName.contains("_")){
			rootDir = desc.watchface + "_" + desc.theme;
		}
				
		if(mChargeMode){
			rootDir = "digital_dark"; //$NON-NLS-1$
		}
		// The current face's own root is kept unless the description reports compatibility, in
		// which case the asset path under faces/ is used.
		String root = mFaces.get(mActiveFace).getRootDir();
		if(WatchFaceDescription.isCompatible(mContext, desc.watchface)){
			root = "faces/" + rootDir; //$NON-NLS-1$
		}
		
		if (mFaces.get(mActiveFace) != null)
		{
			// The old face is freed and a newly initialized one is put back at the same index, so
			// the sort order and neighbour indices stay valid.
			mFaces.get(mActiveFace).free();
			mFaces.remove(mActiveFace);
		}
		EditableWatchFace f = new EditableWatchFace(this, mContext, root);
		f.init(this,desc);

		f.broadcastStateChange(State.SHOW);
		mFaces.add(mActiveFace, f);
		mStartTick = System.currentTimeMillis();
		// Resets the tick origin and records the new face's metadata id before listeners hear
		// about the update.
		mActiveID = f.getMetadata().getString("watchface_id"); //$NON-NLS-1$
		callOnWatchFaceEngineUpdated();
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int test = mActiveFace;
		// Taps are ignored while a slide is still running, so the active index can only move one
		// step per animation.
		if (mXOffsetAnimator != null && mXOffsetAnimator.isRunning()) {
			return false;
		}
		// Only the outer quarters navigate. For example, with width 320, x above 240 selects the
		// next face and x below 80 selects the previous one. Sliding to -2 slots brings the right
		// neighbour to centre.
		if (e.getX() > mWidth * 0.75f) {
			test = mActiveFace + 1;
			int fActiveFaceIndex = test;
			mXOffsetAnimator = new EngineAnimator(mXOffset, -2.0f
					* (320 * mGapDP), 150, new EngineListener() {

				@Override
				public void onAnimatorFinish() {
					mXOffset = 0;
					updateActiveFace(fActiveFaceIndex);
				}
			});
			mXOffsetAnimator.start();
			mView.requestRedraw();
		} else if (e.getX() < mWidth * 0.25f) {
			test = mActiveFace - 1;
			int fActiveFaceIndex = test;
			mXOffsetAnimator = new EngineAnimator(mXOffset, 2.0f
					* (320 * mGapDP), 150, new EngineListener() {

				@Override
				public void onAnimatorFinish() {
					mXOffset = 0;
					updateActiveFace(fActiveFaceIndex);
				}
			});
			mXOffsetAnimator.start();
			mView.requestRedraw();
		} else {
			// tap in the middle of the screen
			if (mOnClickListener != null) {
				mOnClickListener.onClick(mView);
			}
			// A centre tap reports false even though it delivered the click.
			return false;
		}
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// distanceX is the previous position minus the current one, so it is negated to follow the
		// finger, and doubled by MULTIPLIER.
		mXOffset += -distanceX * MULTIPLIER;
		if (mXOffset > 320) {
			// Past 320 pixels, the face two steps away becomes visible early, because draw's wrap
			// branch starts rendering it.
			int face = (mActiveFace - 2 + mFaces.size()) % mFaces.size();
			mFaces.get(face).broadcastStateChange(State.SHOW);
		} else if (mXOffset < -320) {
			int face = (mActiveFace + 2) % mFaces.size();
			mFaces.get(face).broadcastStateChange(State.SHOW);
		}
		mView.requestRedraw();
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		if (mXOffsetAnimator != null && mXOffsetAnimator.isRunning()) {
			return false;
		}
		// Dropping a finished animator keeps draw from stepping a stale one during the new drag.
		mXOffsetAnimator = null;
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		int test = mActiveFace;
		// Positive velocity is a rightward fling, which reveals the previous face. Speeds up to
		// 1000 pixels per second in either direction do not switch faces.
		if (velocityX > 1000) {
			test = mActiveFace - 1;
			int fActiveFaceIndex = test;
			mXOffsetAnimator = new EngineAnimator(mXOffset, 2.0f
					* (320 * mGapDP), 150, new EngineListener() {

				@Override
				public void onAnimatorFinish() {
					mXOffset = 0;
					updateActiveFace(fActiveFaceIndex);
				}
			});
			mXOffsetAnimator.start();
			mView.requestRedraw();
		} else if (velocityX < -1000) {
			test = mActiveFace + 1;
			int fActiveFaceIndex = test;
			mXOffsetAnimator = new EngineAnimator(mXOffset, -2.0f
					* (320 * mGapDP), 150, new EngineListener() {

				@Override
				public void onAnimatorFinish() {
					mXOffset = 0;
					updateActiveFace(fActiveFaceIndex);
				}
			});
			mXOffsetAnimator.start();
			mView.requestRedraw();
		} else {
			return false;
		}
		return true;
	}

	@Override
	public boolean onUp(MotionEvent e) {
		int test = mActiveFace;
		float dest = 0.0f;
		// Releasing past 320 pixels commits to that neighbour; otherwise the offset springs back
		// to 0 over 300 ms. For example, with mXOffset 400 and gap 1.5, the face index becomes
		// active-1 and the destination is 960.
		if (mXOffset > 320) {
			test = mActiveFace - 1;
			dest = 2.0f * (320 * mGapDP);
		} else if (mXOffset < -320) {
			test = mActiveFace + 1;
			dest = -2.0f * (320 * mGapDP);
		}
		int fActiveFaceIndex = test;
		mXOffsetAnimator = new EngineAnimator(mXOffset, dest, 300,
				new EngineListener() {

					@Override
					public void onAnimatorFinish() {
						mXOffset = 0;
						// A spring-back keeps the same index, so face states are not reshuffled or
						// reported again.
						if(fActiveFaceIndex != mActiveFace)
						{
							updateActiveFace(fActiveFaceIndex);
						}
					}
				});
		mXOffsetAnimator.start();
		mView.requestRedraw();
		return true;
	}

	// Editor Functions
	@Override
	public String getWatchFacePath() {
		// Like the editor calls below, this guards the index so it works before init and after
		// faces are removed.
		return (mFaces != null && mActiveFace < mFaces.size() && (mFaces
				.get(mActiveFace) != null)) ? mFaces.get(mActiveFace)
				.getRootDir() : null;
	}

	@Override
	public void saveBinaryConfig() {
		if (mFaces != null && mActiveFace < mFaces.size()
				&& (mFaces.get(mActiveFace) != null)) {
			mFaces.get(mActiveFace).saveBinaryConfig();
		}
	}

	@Override
	public void saveXMLConfig() {
		if (mFaces != null && mActiveFace < mFaces.size()
				&& (mFaces.get(mActiveFace) != null)) {
			mFaces.get(mActiveFace).saveXMLConfig();
		}
	}

	@Override
	public void setWatchFaceTexture(final String type, final String fileName,
			final Bitmap bitmap, final Runnable r) {
		if (mFaces != null && mActiveFace < mFaces.size()
				&& (mFaces.get(mActiveFace) != null)) {
			mFaces.get(mActiveFace).setWatchFaceTexture(type, fileName, bitmap);
			if (r != null) {
				// The caller's callback runs on the main thread only after the texture has been
				// handed to the active face; without an active face, it never runs.
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						r.run();
					}
				});
			}
		}
	}

	@Override
	public void setWatchFaceParam(String type, String name, int value,
			int color, boolean visible) {
		if (mFaces != null && mActiveFace < mFaces.size()
				&& (mFaces.get(mActiveFace) != null)) {
			mFaces.get(mActiveFace).setWatchFaceParam(type, name, value,
					color, visible);
		}
	}

	@Override
	public void setWatchFaceParam(String type, String name,
			float[] vector) {
		if (mFaces != null && mActiveFace < mFaces.size()
				&& (mFaces.get(mActiveFace) != null)) {
			mFaces.get(mActiveFace).setWatchFaceParam(type, name,
					vector);
		}
	}

	@Override
	public void setWatchFace(final String wf){
		selectActiveFace(wf);
	}

}
