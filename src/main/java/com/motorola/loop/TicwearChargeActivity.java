/*
 * Shows a full-screen charging display while the device is docked: battery percentage, a
 * ring-shaped ProgressView, a clock and, after a delay, a weather readout that replaces the
 * percentage text. Battery level is read from the sticky battery broadcast on each resume, and
 * dock broadcasts either schedule the weather view or finish the activity, both through one
 * Handler whose delayed messages are cancelled and reposted as state changes. Taps, flings and
 * long presses hide the weather and restart its delay, while a directional swipe, judged against
 * the container's current rotation, advances the ring color. A new color is saved to shared
 * preferences and sent through TransportHandler on a background task, and color changes arriving
 * from preferences redraw the views with a flip animation.
 */
package com.motorola.loop;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.motorola.loop.data.complications.WeatherComplicationData;
import com.motorola.loop.utils.DockModeUtils;
import com.motorola.loop.utils.Log;
import com.motorola.loop.weather.ChargeWeatherHandler;
import com.motorola.targetnotif.R;
import com.motorola.transport.TransportHandler;

import java.lang.reflect.Field;

/**
 * Acts as its own Handler callback, weather listener, gesture listener and preference listener, so
 * all these callbacks share the fields below; only SaveColorTask runs on another thread, and it
 * coordinates with onResume and onPause through the lock on this instance.
 */
public class TicwearChargeActivity extends Activity implements Handler.Callback, ChargeWeatherHandler.WeatherListener,
        GestureDetector.OnGestureListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "TicChargeAct";
    /**
     * Message codes handled in handleMessage; FINISH_DELAY and the two weather delays are
     * milliseconds passed to sendEmptyMessageDelayed, and SCROLL_THRESHOLD is compared against the
     * pixel distance covered by a whole gesture.
     */
    private static final int MSG_FINISH = 0;
    private static final int MSG_SHOW_WEATHER = 1;
    private static final int FINISH_DELAY = 500;
    private static final int WEATHER_LAUNCH_DELAY = 3000;
    private static final int WEATHER_ON_DOCK_LAUNCH_DELAY = 3000;
    private static final int SCROLL_THRESHOLD = 35;
    private static final int DIM_TIMEOUT = 5000;

    private TextView mChargeText;
    private ProgressView mProgressView;
    /**
     * Last whole percentage computed by getBatteryLevel; pushed to both the text and the
     * ProgressView.
     */
    private int mChargeLevel = 0;
    /**
     * Suffix appended after the number, loaded from resources in onCreate.
     */
    private String PERCENT;
    private View mContainer;
    private Handler mHandler;
    private ImageView mWeatherImageView;
    private View mWeatherContainer;
    private TextView mWeatherText;
    private TextClock mTextClock;
    private ChargeWeatherHandler mWeatherHandler;
    private ImageView mWeatherErrorView;
    /**
     * Starts true so weather updates from ChargeWeatherHandler are ignored until the first
     * MSG_SHOW_WEATHER clears it; nothing in this class sets it back to true.
     */
    private boolean mHoldWeatherUpdate = true;
    /**
     * Mirrors the container rotation (0, 90, 180 or 270); onScroll uses it to pick the swipe
     * direction and the flip animation uses it to pick the axis and direction.
     */
    private int mCurrentOrientation = 0;
    private GestureDetectorCompat mGestureDetector;
    /**
     * Set by onScroll once a swipe qualifies and consumed by onTouchEvent on the up or cancel
     * event, so one gesture changes the color at most once.
     */
    private boolean mScrollDetected;
    private ImageView mBrandIconView;
    private OrientationEventListener mOrientationListener;
    private float mDisplayDensity;
    /**
     * Index into DockModeUtils.ringColors; a value read from preferences may exceed the array,
     * which refreshViewsWithColorAtIndex wraps with a modulo.
     */
    private int mColorIndex;
    /**
     * Guarded by the lock on this activity together with preference listener registration, so
     * SaveColorTask re-registers the listener only while the activity is resumed.
     */
    private boolean mResumed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set the hidden userActivityTimeout field of the window attributes via reflection
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Exceptions are only printed and the attributes are reapplied below either way, so where
        // the field is missing the window keeps its default timeout.
        try {
            Field field = params.getClass().getDeclaredField("userActivityTimeout");
            field.setAccessible(true);
            field.set(params, DIM_TIMEOUT);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        getWindow().setAttributes(params);

        setContentView(R.layout.charge);
        mContainer = findViewById(R.id.frame);
        mChargeText = (TextView) findViewById(R.id.textLow);
        mProgressView = (ProgressView) findViewById(R.id.progressView);
        mWeatherContainer = findViewById(R.id.weatherContainer);
        mWeatherText = (TextView) findViewById(R.id.weatherText);
        mWeatherImageView = (ImageView) findViewById(R.id.weatherImageView);
        mTextClock = (TextClock) findViewById(R.id.textClock);
        mWeatherErrorView = (ImageView) findViewById(R.id.weatherErrorImageView);
        mGestureDetector = new GestureDetectorCompat(getApplicationContext(), this);
        mBrandIconView = (ImageView) findViewById(R.id.bgImageView);

        // Dock events drive finishing and weather display; time ticks matter only on API 21, see
        // the receiver.
        IntentFilter filter = new IntentFilter(Intent.ACTION_DOCK_EVENT);
        filter.addAction(Intent.ACTION_TIME_TICK);
        registerReceiver(mActionReceiver, filter);

        PERCENT = getString(R.string.percent);

        // Defaults to 90 degrees until the orientation listener reports its first known reading.
        mContainer.setRotation(90);
        mCurrentOrientation = 90;

        mOrientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                Log.i(TAG, "Orientation: " + orientation);
                // rotate once to the first known orientation, then stop listening
                if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                    // Example: a reading of 100 degrees falls into 30..150 and rotates the
                    // container to 270; 151..209 gives 180, 210..330 gives 90, and anything above
                    // 330 or below 30 gives 0, with mCurrentOrientation kept in step each time.
                    if (orientation > 330 || orientation < 30) {
                        mContainer.setRotation(0);
                        mCurrentOrientation = 0;
                    } else if (orientation >= 30 && orientation <= 150) {
                        mContainer.setRotation(270);
                        mCurrentOrientation = 270;
                    } else if (orientation > 150 && orientation < 210) {
                        mContainer.setRotation(180);
                        mCurrentOrientation = 180;
                    } else if (orientation >= 210 && orientation <= 330) {
                        mContainer.setRotation(90);
                        mCurrentOrientation = 90;
                    }
                    disable();
                }
            }
        };
        mOrientationListener.enable();

        mHandler = new Handler(this);
        mWeatherHandler = new ChargeWeatherHandler(this, this);
        final Resources resources = getApplicationContext().getResources();
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        mDisplayDensity = displayMetrics.density;
        // Example: at density 2.0 the factor is 0.75, so a 40 px text size becomes 30 px;
        // densities up to 1.51 keep the layout values unchanged.
        if (mDisplayDensity > 1.51) {
            // scale padding and text sizes by 1.5 / density on high density displays

            int chargeTextPaddingBottom = (int)(mChargeText.getPaddingBottom()*1.5/mDisplayDensity);
            mChargeText.setPadding(mChargeText.getPaddingLeft(), mChargeText.getPaddingTop(),
                    mChargeText.getPaddingRight(), chargeTextPaddingBottom);
            float chargeTextSize = (float) (mChargeText.getTextSize()*1.5/mDisplayDensity);
            mChargeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, chargeTextSize);
            float textClockSize = (float) (mTextClock.getTextSize()*1.5/mDisplayDensity);
            mTextClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, textClockSize);
            int brandIconViewPaddingTop = (int)(mBrandIconView.getPaddingTop()*1.5/mDisplayDensity);
            mBrandIconView.setPadding(mBrandIconView.getPaddingLeft(), brandIconViewPaddingTop,
                    mBrandIconView.getPaddingRight(), mBrandIconView.getPaddingBottom());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "OnResume");
        // Passing null reads the sticky battery broadcast, so the percentage is refreshed every
        // time the activity returns.
        checkChargeStatus(null);
        // The first flag is cleared only here, so the screen is woken only on the first resume and
        // not after later pause/resume cycles.
        if (first) {
            first = false;
            PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // briefly acquire a bright wake lock to turn the screen on
            PowerManager.WakeLock wakeLock = mPowerManager.newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE
                            | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "TicChargeAct");
            // Releasing at once still works because ON_AFTER_RELEASE keeps the screen on for a
            // while after release instead of letting it blank immediately.
            wakeLock.acquire();
            wakeLock.release();
        }
        mWeatherHandler.onResume();
        // Reloads the saved color index on each resume, since it may have changed while paused,
        // when no preference listener was registered.
        mColorIndex = DockModeUtils.getDockRingColorIndex(this);
        mProgressView.resetAnimantion();
        refreshViewsWithColorAtIndex(mColorIndex);
        // Setting mResumed and registering the listener under one lock pairs with SaveColorTask,
        // which re-registers only if mResumed is still true.
        synchronized (this) {
            mResumed = true;
            PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing mResumed under the same lock keeps a running SaveColorTask from registering the
        // listener again after this unregistration.
        synchronized (this) {
            mResumed = false;
            PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        }
        mWeatherHandler.onPause();
        // Returns to the percentage view; the weather view comes back only through showWeather.
        toggleWeatherVisibility(false);
        mProgressView.onPause();
        Log.i(TAG, "OnPause");
    }

    @Override
    protected void onDestroy() {
        // Balances the registerReceiver in onCreate; disabling the orientation listener covers the
        // case where no known reading ever arrived.
        unregisterReceiver(mActionReceiver);
        mOrientationListener.disable();
        super.onDestroy();
        Log.i(TAG, "OnDestroy");
    }

    private final BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_DOCK_EVENT)) {
                // -1 is the default when the extra is missing; any state other than UNDOCKED is
                // treated as docked.
                int dockState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
                Log.i(TAG, "ACTION_DOCK_EVENT " + dockState);
                if (dockState == Intent.EXTRA_DOCK_STATE_UNDOCKED) {
                    Log.i(TAG, "finish");
                    // Delayed so that a new dock event within 500 ms can remove MSG_FINISH before
                    // it runs.
                    mHandler.sendEmptyMessageDelayed(MSG_FINISH, FINISH_DELAY);
                } else {
                    mHandler.removeMessages(MSG_FINISH);
                    // Docking cancels any pending finish and shows weather after three seconds.
                    mHandler.sendEmptyMessageDelayed(MSG_SHOW_WEATHER, WEATHER_ON_DOCK_LAUNCH_DELAY);
                }
            } else if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                // refresh the charge level every minute on API 21
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                    checkChargeStatus(null);
                }
            }
        }
    };

    private void checkChargeStatus(Intent chargeIntent) {
        Intent intent = chargeIntent;
        // A null argument means fetch the current sticky ACTION_BATTERY_CHANGED intent;
        // registerReceiver with a null receiver registers nothing and just returns it.
        if (intent == null) {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            intent = registerReceiver(null, ifilter);
        }
        // status and plugged are only logged; the display uses the level alone.
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        int level = getBatteryLevel(intent);

        Log.i(TAG, "status: " + status + " plugged: " + plugged + " level: " + level);
        mChargeLevel = level;
        mChargeText.setText(Integer.toString(mChargeLevel) + PERCENT);
        mProgressView.setChargeLevel(mChargeLevel);
        mContainer.invalidate();
    }

    /**
     * Converts the raw level to a whole percentage, truncating: level 45 with scale 100 gives 45,
     * and level 3 with scale 4 gives 0.75, which becomes 75.
     */
    private static int getBatteryLevel(Intent batteryChangedIntent) {
        int level = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        float batteryLevelFract = level / (float)scale;

        return (int)(batteryLevelFract * 100.0f);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_FINISH:
                // Dropping pending weather first keeps showWeather from running after finish has
                // been requested.
                mHandler.removeMessages(MSG_SHOW_WEATHER);
                finish();
                return true;
            case MSG_SHOW_WEATHER:
                // Clears the hold so later onUpdateWeather callbacks may show weather too.
                mHoldWeatherUpdate = false;
                showWeather();
                return true;
        }
        return false;
    }

    private void showWeather() {
        if (DockModeUtils.IS_WEATHER_ENABLED) {
            // Nothing happens until the weather handler has data and the hold is cleared;
            // onUpdateWeather calls this again when data arrives.
            if (mWeatherHandler.isReady() && !mHoldWeatherUpdate) {
                int weatherError = mWeatherHandler.getWeatherError();

                Bitmap weatherIcon = null;
                Bitmap weatherErrorBitmap = null;
                weatherIcon = mWeatherHandler.getBitmap();
                if (weatherIcon != null) {
                    mWeatherImageView.setImageBitmap(weatherIcon);
                }

                String temperature = mWeatherHandler.getTemperature();
                mWeatherText.setText(temperature);

                // On success the error overlay is hidden; for codes 2 and 3 a matching bitmap is
                // fetched, and for any other code, or a null bitmap, the overlay keeps whatever
                // visibility it had.
                if (weatherError == WeatherComplicationData.STATUS_SUCCESS) {
                    mWeatherErrorView.setVisibility(View.GONE);
                } else if (weatherError == 3) {
                    weatherErrorBitmap = mWeatherHandler.getLocationFailBitmap();
                } else if (weatherError == 2) {
                    weatherErrorBitmap = mWeatherHandler.getWeatherErrorBitmap();
                }

                if (weatherErrorBitmap != null) {
                    mWeatherErrorView.setImageBitmap(weatherErrorBitmap);
                    mWeatherErrorView.setVisibility(View.VISIBLE);
                }
                toggleWeatherVisibility(true);
            } else {
                Log.d(TAG, "Weather is Not Ready");
            }
        }
    }

    /**
     * Keeps the percentage text and the weather container mutually exclusive: true shows weather,
     * false shows the charge text.
     */
    private void toggleWeatherVisibility(boolean flag) {
        if (flag) {
            mWeatherContainer.setVisibility(View.VISIBLE);
            mChargeText.setVisibility(View.GONE);
        } else {
            mWeatherContainer.setVisibility(View.GONE);
            mChargeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onUpdateWeather() {
        showWeather();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs first so onScroll can set mScrollDetected before the up event is
        // checked below.
        boolean isHandled = mGestureDetector.onTouchEvent(event);
        if (mScrollDetected && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
            switchToNextColor();
            // Persisting and syncing run on a background thread; the views were already recolored
            // by switchToNextColor.
            new SaveColorTask().execute(mColorIndex);
            mScrollDetected = false;
        }

        // Events the detector does not claim, such as the down event because onDown returns false,
        // go to the default Activity handling.
        if (!isHandled) {
            return super.onTouchEvent(event);
        } else {
            return true;
        }
    }

    /**
     * Any tap, fling or long press returns to the charge text and restarts the three-second
     * countdown, replacing any pending weather message.
     */
    private void toggleAndPostDelayWeatherMessage() {
        if (DockModeUtils.IS_WEATHER_ENABLED) {
            toggleWeatherVisibility(false);
            mHandler.removeMessages(MSG_SHOW_WEATHER);
            mHandler.sendEmptyMessageDelayed(MSG_SHOW_WEATHER, WEATHER_LAUNCH_DELAY);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Resets the swipe flag at the start of every gesture; returning false leaves the down
        // event unclaimed.
        mScrollDetected = false;
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        toggleAndPostDelayWeatherMessage();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        toggleAndPostDelayWeatherMessage();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // deltaX and deltaY span the whole gesture from the down event, while distanceX and
        // distanceY are the step since the previous scroll callback, positive when the finger
        // moves left or up.
        int deltaX = (int) (e1.getX() - e2.getX());
        int deltaY = (int) (e1.getY() - e2.getY());

        // Example for 90: down at x=200, now x=150 after a step from 155, gives distanceX 5 and
        // deltaX 50 > 35, so the swipe counts if that step moved more horizontally than
        // vertically.
        if (mCurrentOrientation == 90) {
            // right to left swipe with inverted landscape orientation
            if ((distanceX > 0) && (Math.abs(deltaX) > SCROLL_THRESHOLD) &&
                (Math.abs(distanceX) > Math.abs(distanceY))) {
                    mScrollDetected = true;
            }
        } else if (mCurrentOrientation == 270) {
            // left to right swipe with landscape orientation
            if ((distanceX < 0) && (Math.abs(deltaX) > SCROLL_THRESHOLD) &&
                (Math.abs(distanceX) > Math.abs(distanceY))) {
                    mScrollDetected = true;
            }
        } else if (mCurrentOrientation == 0) {
            // portrait
            if ((distanceY < 0) && (Math.abs(deltaY) > SCROLL_THRESHOLD) &&
                (Math.abs(distanceY) > Math.abs(distanceX))) {
                    mScrollDetected = true;
            }
        } else if (mCurrentOrientation == 180) {
            // inverted portrait
            if ((distanceY > 0) && (Math.abs(deltaY) > SCROLL_THRESHOLD) &&
                (Math.abs(distanceY) > Math.abs(distanceX))) {
                    mScrollDetected = true;
            }
        }
        // Always returns true, so scroll moves are reported as handled even when no swipe
        // qualified.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        toggleAndPostDelayWeatherMessage();
        return true;
    }

    /**
     * Cleared after the first onResume so the screen wake-up runs once per activity instance.
     */
    private boolean first = true;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the ring color key matters, and writing the same index again does not animate.
        if (key.equals("dock_mode_ring_color")) {
            int colorIndex = sharedPreferences.getInt(key, 0);
            if (mColorIndex != colorIndex) {
                Log.i(TAG, "Color changed in Prefs: " + colorIndex);
                mColorIndex = colorIndex;
                // Writes made by this activity's own SaveColorTask do not arrive here because that
                // task unregisters the listener while writing.
                refreshViewsWithColorAtIndex(mColorIndex, true);
            }
        }
    }

    private void switchToNextColor() {
        // Wraps to zero after the last color: with N colors, index N-1 becomes N and then N % N =
        // 0.
        mColorIndex++;
        if (mColorIndex >= DockModeUtils.ringColors.length) {
            mColorIndex = mColorIndex % DockModeUtils.ringColors.length;
        }

        refreshViewsWithColorAtIndex(mColorIndex, true);
    }

    private void refreshViewsWithColorAtIndex(int index) {
        // The modulo guard covers indices read from preferences that exceed the current color
        // table.
        if (index >= DockModeUtils.ringColors.length) {
            index = index % DockModeUtils.ringColors.length;
        }
        int color = DockModeUtils.ringColors[index];
        mProgressView.updateRingColor(color);
        mTextClock.setTextColor(color);
        mProgressView.invalidate();
    }

    /**
     * Runs on a background thread: stores the index, then sends the color value, not the index, as
     * a DataMap entry through TransportHandler.
     */
    private class SaveColorTask extends AsyncTask<Integer, Void, Void> {
        @Override
        public Void doInBackground(Integer... colorIndex) {
            final int index = colorIndex[0];
            Log.i(TAG, "Syncing color : " + index);
            // Unregistering during the write keeps this activity from reacting to its own change
            // with a second animation.
            PreferenceManager.getDefaultSharedPreferences(TicwearChargeActivity.this)
                    .unregisterOnSharedPreferenceChangeListener(TicwearChargeActivity.this);
            DockModeUtils.saveDocRingColorIndex(index, TicwearChargeActivity.this);
            // Re-registers only while resumed, under the lock shared with onResume and onPause, so
            // a pause during the save leaves no listener behind.
            synchronized (TicwearChargeActivity.this) {
                if (mResumed) {
                    PreferenceManager.getDefaultSharedPreferences(TicwearChargeActivity.this)
                            .registerOnSharedPreferenceChangeListener(TicwearChargeActivity.this);
                }
            }
            try {
                // The action string becomes the single path segment of the data item that carries
                // the color.
                Uri.Builder builder = new Uri.Builder();
                builder.appendPath("com.motorola.loop.ACTION_DOCK_COLOR_UPDATE");
                PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(builder.build().getPath());
                DataMap dm = putDataMapRequest.getDataMap();
                dm.putInt("DOCK_COLOR", DockModeUtils.ringColors[index]);
                PutDataRequest request = putDataMapRequest.asPutDataRequest();
                TransportHandler.getInstance(getApplicationContext()).sendMessageAsync(request, null);
            } catch (Exception e) {
                Log.d(TAG, "ERROR: sync Dock Color to phone failed " + e);
            }
            return null;
        }
    }

    /**
     * With animate false this only recolors; otherwise it turns the frame edge-on, recolors while
     * it is hidden, then turns it back.
     */
    private void refreshViewsWithColorAtIndex(final int index, boolean animate) {
        if (!animate) {
            refreshViewsWithColorAtIndex(index);
        } else {
            // If the layout has no frame view, nothing is recolored.
            final View v = findViewById(R.id.frame);
            if (v != null) {
                Log.d(TAG, "Orientation: " + mCurrentOrientation);
                // Frames at 0 or 180 flip about the X axis and those at 90 or 270 about the Y
                // axis; orientations 0 and 90 turn to -90 degrees, 180 and 270 to +90.
                final String axis = (mCurrentOrientation % 180 == 0) ? "rotationX" : "rotationY";
                final float destValue = (mCurrentOrientation < 180) ? -90f : 90f;
                final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
                Animator animation = ObjectAnimator.ofFloat(v, axis, 0f, destValue);
                animation.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // swapping views
                        refreshViewsWithColorAtIndex(index);
                        // The second half starts from the opposite edge, -destValue, so the frame
                        // seems to continue its turn back to 0; each half lasts 250 ms, 500 ms in
                        // all.
                        Animator reverse = ObjectAnimator.ofFloat(v, axis, -destValue, 0f);
                        reverse.setDuration(250);
                        reverse.setInterpolator(interpolator);
                        reverse.start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                animation.setDuration(250);
                animation.setInterpolator(interpolator);
                animation.start();
            }
        }
    }
}
