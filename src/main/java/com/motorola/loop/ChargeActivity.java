/*
 * Shows a dock screen while charging, with the battery percentage as a ring, a clock and a weather
 * panel. A broadcast receiver feeds battery changes into the text and ring. Dock events drive a
 * Handler whose delayed messages finish the screen, bring it back to the front or reveal the
 * weather. On its first reading, an orientation listener rotates the layout to one of four angles
 * and then switches itself off; gestures read that angle. A sideways swipe cycles the ring color.
 * The color is saved to shared preferences and sent to the phone, and a preference listener picks
 * up colors changed elsewhere.
 */
package com.motorola.loop;

import android.animation.Animator;
import android.animation.ObjectAnimator;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.GestureDetectorCompat;
import android.support.wearable.activity.WearableActivity;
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

public class ChargeActivity extends WearableActivity implements Handler.Callback,
        ChargeWeatherHandler.WeatherListener, GestureDetector.OnGestureListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "ChargeActivity";
    /**
     * Handler message codes handled in handleMessage.
     */
    private static final int MSG_FINISH = 0;
    private static final int MSG_SHOW_WEATHER = 1;
    private static final int MSG_RELAUNCH = 2;
    /**
     * Delays in milliseconds. FINISH_DELAY gives a re-dock a short window to cancel the pending
     * finish.
     */
    private static final int FINISH_DELAY = 500;
    private static final int RELAUNCH_DELAY = 2000;
    /**
     * Written into the window's hidden userActivityTimeout field in onCreate.
     */
    private static final int DIM_TIMEOUT = 5000;
    private static final int WEATHER_LAUNCH_DELAY = 3000;
    private static final int WEATHER_ON_DOCK_LAUNCH_DELAY  = 3000;
    /**
     * Distance in pixels a scroll must cover from its first touch before it counts as a color
     * switch or a dismiss.
     */
    private static final int SCROLL_THRESHOLD = 35;
    private int mChargeLevel = 0;
    /**
     * Keeps weather hidden until the first MSG_SHOW_WEATHER arrives. Before that, showWeather
     * returns early even if onUpdateWeather calls it.
     */
    private boolean mHoldWeatherUpdate = true;
    private View mContainer, mWeatherContainer;
    private GestureDetectorCompat mGestureDetector;
    private TextView mChargeText, mWeatherText;
    private Handler mHandler;
    private ProgressView mProgressView;
    private TextClock mTextClock;
    private ImageView mWeatherImageView, mWeatherErrorView, mBrandIconView;
    private String PERCENT;
    private OrientationEventListener mOrientationListener;
    /**
     * Always one of 0, 90, 180 or 270, matching mContainer's rotation. onScroll and the flip
     * animation both read it.
     */
    private int mCurrentOrientation = 0;
    private ChargeWeatherHandler mWeatherHandler;
    /**
     * Index into DockModeUtils.ringColors, and also into ambientRingColors while ambient.
     */
    private int mColorIndex;
    private float mDisplayDensity;
    /**
     * Static, so every instance shares it. onStart clears it and onStop sets it, and relaunch
     * reads it.
     */
    private static boolean mPaused = false;

    private final BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A dock event other than undocked, followed by battery updates, are the two actions
            // registered in onCreate.
            if (intent.getAction().equals(Intent.ACTION_DOCK_EVENT)) {
                int dockState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
                Log.i(TAG, "ACTION_DOCK_EVENT " + dockState);

                if (dockState == Intent.EXTRA_DOCK_STATE_UNDOCKED) {
                    Log.i(TAG, "finish");
                    // The finish is delayed so that a re-dock arriving within FINISH_DELAY can
                    // remove it in the else branch.
                    mHandler.sendEmptyMessageDelayed(MSG_FINISH, FINISH_DELAY);
                } else {
                    // A re-dock cancels any pending finish, schedules relaunch after 2 s in case
                    // the screen went to the background, and schedules the weather after 3 s.
                    mHandler.removeMessages(MSG_FINISH);
                    mHandler.sendEmptyMessageDelayed(MSG_RELAUNCH, RELAUNCH_DELAY);
                    mHandler.sendEmptyMessageDelayed(MSG_SHOW_WEATHER, WEATHER_ON_DOCK_LAUNCH_DELAY);
                }
            } else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                checkChargeStatus(intent);
            }
        }
    };

    //Gesture related
    private boolean mScrolltoSwitchColorDetected = false;
    private boolean mScrollToDismissDetected = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Changing user_activity_timeout value using reflection as WindowManager.LayoutParams
        // variable "userActivityTimeout" is hidden.
        Field userActivityTimeout = null;
        // The field is hidden, so it is reached by reflection. If the field is missing or cannot
        // be set, the stack trace is printed and the default timeout stays.
        try {
            userActivityTimeout = lp.getClass().getDeclaredField("userActivityTimeout");
            userActivityTimeout.setAccessible(true);
            userActivityTimeout.set(lp, DIM_TIMEOUT);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Changes to the attributes object take effect only once it is set back on the window.
        getWindow().setAttributes(lp);
        setContentView(R.layout.charge);
        mContainer = findViewById(R.id.frame);
        mChargeText = (TextView)findViewById(R.id.textLow);
        mProgressView = (ProgressView) findViewById(R.id.progressView);
        mWeatherContainer = findViewById(R.id.weatherContainer);
        mWeatherText = (TextView) findViewById(R.id.weatherText);
        mWeatherImageView = (ImageView) findViewById(R.id.weatherImageView);
        mTextClock = (TextClock) findViewById(R.id.textClock);
        mWeatherErrorView = (ImageView) findViewById(R.id.weatherErrorImageView);
        mGestureDetector = new GestureDetectorCompat(getApplicationContext(),this);
        mBrandIconView = (ImageView)findViewById(R.id.bgImageView);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_DOCK_EVENT);
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mActionReceiver, intentFilter);

        PERCENT = getString(R.string.percent);
        // Passing null makes checkChargeStatus read the sticky battery broadcast, so the
        // percentage shows before any update arrives.
        checkChargeStatus(null);
        // The layout starts at 90 degrees until the orientation listener reports a known angle.
        mContainer.setRotation(90f);
        mCurrentOrientation = 90;

        mOrientationListener = new OrientationEventListener(this) {

            @Override
            public void onOrientationChanged(int orientation) {
                Log.i(TAG, "Orientation: " + orientation);
                // Mapping: 30 to 150 gives 270, above 150 and below 210 gives 180, 210 to 330
                // gives 90, and anything else gives 0. For example, a reading of 100 rotates to
                // 270 and a reading of 345 rotates to 0.
                if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN){
                    if(orientation <= 330 && orientation >= 30) {
                        if(orientation >= 30 && orientation <= 150) {
                            mContainer.setRotation(270);
                            mCurrentOrientation = 270;
                        }
                        else if(orientation > 150 && orientation < 210){
                            mContainer.setRotation(180);
                            mCurrentOrientation = 180;
                        }
                        else if(orientation >= 210 && orientation <= 330) {
                            mContainer.setRotation(90);
                            mCurrentOrientation = 90;
                        }
                    }
                    else {
                        mContainer.setRotation(0);
                        mCurrentOrientation = 0;
                    }
                    // The listener stops after its first known reading, so the rotation stays
                    // fixed for the rest of this activity's life.
                    disable();
                }
            }
        };

        mOrientationListener.enable();

        mHandler = new Handler(this);

        setAmbientEnabled();
        mWeatherHandler = new ChargeWeatherHandler(this,this);

        //Scale down paddings and font sizes on high density displays
        Resources api_resources = getApplicationContext().getResources();
        DisplayMetrics dMetrics = api_resources.getDisplayMetrics();
        mDisplayDensity = dMetrics.density;
        // Above a density of 1.51, sizes are scaled by 1.5 / density. For example, at density 2.0
        // a 40 px bottom padding becomes 30 px and a 32 px text becomes 24 px. The brand icon's
        // top padding is scaled the same way.
        if(mDisplayDensity > 1.51){
            int paddingBottom = (int)((mChargeText.getPaddingBottom() * 1.5)/mDisplayDensity);
            mChargeText.setPadding(mChargeText.getPaddingLeft(), mChargeText.getPaddingTop(),
                    mChargeText.getPaddingRight(), paddingBottom);
            float textSize = (float)((mChargeText.getTextSize() * 1.5)/mDisplayDensity);
            mChargeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textSize = (float)((mTextClock.getTextSize() * 1.5)/mDisplayDensity);
            mTextClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            paddingBottom= (int)((mBrandIconView.getPaddingTop() * 1.5)/mDisplayDensity);
            mBrandIconView.setPadding(mBrandIconView.getPaddingLeft(), paddingBottom,
                    mBrandIconView.getPaddingRight(), mBrandIconView.getPaddingBottom());
        }
        Log.i(TAG, "ChargeActivity onCreate ambient " + isAmbient());
    }

    @Override
    protected void onResume(){
        super.onResume();
        Log.i(TAG, "OnResume");
        mWeatherHandler.onResume();
        // The color is read again on each resume, so a change saved while the screen was away
        // shows on return.
        mColorIndex = DockModeUtils.getDockRingColorIndex(this);
        // The ring animation is reset before the color is applied.
        mProgressView.resetAnimantion();
        refreshViewsWithColorAtIndex(mColorIndex);

        //Listen for preference change
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    protected void onPause() {

        super.onPause();
        mWeatherHandler.onPause();
        // Leaving the screen hides the weather and shows the charge text again, so it starts from
        // the percentage next time.
        toggleWeatherVisibility(false);
        mProgressView.onPause();
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
        Log.i(TAG, "OnPause");
    }

    @Override
    protected void onDestroy() {

        // The receiver and preference listener registered in onCreate and onResume are released
        // here, and the orientation listener is disabled in case it never got a known reading.
        unregisterReceiver(mActionReceiver);
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
        mOrientationListener.disable();
        super.onDestroy();
        Log.i(TAG, "OnDestroy");
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        Log.i(TAG, "onEnterAmbient");
        super.onEnterAmbient(ambientDetails);
        // Ambient mode switches the ring and clock to the ambient palette at the same index.
        // onExitAmbient restores the normal palette.
        mProgressView.updateRingColor(DockModeUtils.ambientRingColors[mColorIndex]);
        mProgressView.invalidate();
        mTextClock.setTextColor(DockModeUtils.ambientRingColors[mColorIndex]);
    }

    @Override
    public void onExitAmbient() {
        Log.i(TAG, "onExitAmbient");
        super.onExitAmbient();
        mProgressView.updateRingColor(DockModeUtils.ringColors[mColorIndex]);
        mProgressView.invalidate();
        mTextClock.setTextColor(DockModeUtils.ringColors[mColorIndex]);
    }

    @Override
    public void onUpdateAmbient() {

    }

    private void checkChargeStatus(Intent intent){

        // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
        // intent without subscribing.
        if (intent == null) {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            intent = registerReceiver(null, ifilter);
        }

        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        int chargeLevel = getBatteryLevel(intent);
        Log.i(TAG, "status: " + status + " plugged: " + plugged + " level: " + chargeLevel);
        // Both the text and the ring get the same percentage. For example, 45 becomes "45"
        // followed by the PERCENT string.
        mChargeLevel = chargeLevel;
        mChargeText.setText(Integer.toString(mChargeLevel)+ PERCENT);
        mProgressView.setChargeLevel(mChargeLevel);
        mContainer.invalidate();
    }

    private int getBatteryLevel(Intent batteryIntent) {
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // The level is divided by the scale and truncated to a whole percent. For example, level
        // 45 and scale 100 give 45, and level 2 and scale 3 give 66.
        float batteryPct = ((float)level / (float)scale);

        return (int)(batteryPct * 100);  // Returns the battery charge in a 0 to 100 number
    }

    @Override
    public boolean handleMessage(Message msg) {

        boolean handled = true;
        switch (msg.what) {
            // The finish clears pending work first.
            case MSG_FINISH:
                // Drops any pending weather display or relaunch so neither can act on the
                // finishing activity.
                mHandler.removeMessages(MSG_SHOW_WEATHER);
                mHandler.removeMessages(MSG_RELAUNCH);
                finish();
                break;
            case MSG_SHOW_WEATHER:
                // The first scheduled weather message releases the hold, so later onUpdateWeather
                // callbacks can also show weather.
                mHoldWeatherUpdate = false;
                showWeather();
                break;
            case MSG_RELAUNCH:
                relaunch();
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mPaused = false;
    }

    @Override
    protected void onStop() {
        mPaused = true;
        super.onStop();
    }

    private void relaunch(){
        // The screen is restarted only when it is stopped. If it is already visible, nothing
        // happens.
        if(mPaused) {
            Intent i = new Intent(this, ChargeActivity.class);
            startActivity(i);
            Log.d(TAG, "Charge activity is in background. bring back to front");
        } else {
            Log.d(TAG, "Charge activity is  top activity. Dont do anything");
        }
    }

    private void showWeather(){
        // Returns early when the weather feature is off, when the handler has no data yet, or when
        // the hold is still set.
        if(!DockModeUtils.IS_WEATHER_ENABLED){
            return;
        }

        if(!mWeatherHandler.isReady() || mHoldWeatherUpdate){
            Log.d(TAG, "Weather is Not Ready");
            return;
        }

        int errorPresent = mWeatherHandler.getWeatherError();
        Bitmap errorBmp = null;
        Bitmap bmp = mWeatherHandler.getBitmap();

        // A null bitmap leaves the previous image in place. The temperature text is always
        // replaced.
        if(bmp != null){
            mWeatherImageView.setImageBitmap(bmp);
        }
        String temperature = mWeatherHandler.getTemperature();
        mWeatherText.setText(temperature);

        // On success the error icon is hidden. Status 3 shows the location-fail bitmap and 2 the
        // weather-error bitmap. Any other status leaves the error icon's visibility as it was.
        if (errorPresent == WeatherComplicationData.STATUS_SUCCESS)
            mWeatherErrorView.setVisibility(View.GONE);
        else if (errorPresent == 3)
            errorBmp = mWeatherHandler.getLocationFailBitmap();
        else if (errorPresent == 2)
            errorBmp = mWeatherHandler.getWeatherErrorBitmap();
        if(errorBmp != null){
            mWeatherErrorView.setImageBitmap(errorBmp);
            mWeatherErrorView.setVisibility(View.VISIBLE);
        }

        toggleWeatherVisibility(true);
    }

    /**
     * The weather panel and the charge text are never shown together; one is always visible and
     * the other gone.
     */
    private void toggleWeatherVisibility(boolean show){

        if(show){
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
        // The detector runs first, so onDown and onScroll have set the gesture flags before the
        // end of the gesture is checked below.
        boolean eventConsumed = mGestureDetector.onTouchEvent(event);

        //Execute appropriate action only at the end of sequence on UP or cancel
        if(event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_CANCEL) {
            // While charging, a color swipe takes priority over a dismiss. A sideways swipe past
            // the threshold sets both flags, so only the color changes. When not charging, colors
            // cannot change and any long enough scroll closes the screen.
            if(ChargeActivity.isCharging(ChargeActivity.this)) {
                if(mScrolltoSwitchColorDetected) {
                    Log.d(TAG, " device is charging and scroll to switch color detected");
                    switchToNextColor();
                    // The save runs off the main thread because it writes preferences and sends
                    // the color to the phone.
                    SaveColorTask task = new SaveColorTask();
                    task.execute(mColorIndex);
                }else if(mScrollToDismissDetected) {
                    Log.d(TAG, " device is charging, scroll to dismiss detected");
                    finish();
                }
            }else {//not charging
                if (mScrollToDismissDetected) {
                    Log.d(TAG, " device is not charging, scroll to dismiss detected");
                    finish();
                }
            }
            // The flags are cleared on every up or cancel, so the next gesture starts fresh even
            // if onDown is not reached.
            mScrolltoSwitchColorDetected = false;
            mScrollToDismissDetected = false;
        }
        // Falls back to the activity's own handling only when the detector did not consume the
        // event.
        return !eventConsumed ? super.onTouchEvent(event): eventConsumed;
    }

    /**
     * Shows the charge text and restarts the weather countdown. Removing the pending message first
     * keeps only one scheduled show, so repeated taps keep pushing it back 3 s.
     */
    private void toggleAndPostDelayWeatherMessage(){
        if(DockModeUtils.IS_WEATHER_ENABLED) {
            toggleWeatherVisibility(false);
            mHandler.removeMessages(MSG_SHOW_WEATHER);
            mHandler.sendEmptyMessageDelayed(MSG_SHOW_WEATHER, WEATHER_LAUNCH_DELAY);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Every new touch clears both gesture flags.
        mScrolltoSwitchColorDetected = false;
        mScrollToDismissDetected = false;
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
        // The detector can pass a null start event, in which case no direction can be measured.
        if(e1 == null || e2 == null) return false;

        // Deltas are measured from the first touch to the current one and are positive when the
        // finger moved left or up. distanceX and distanceY cover only the last step.
        int deltaX = (int)(e1.getX() - e2.getX());
        int deltaY = (int)(e1.getY() - e2.getY());

        //detect scroll to switch color
        if(mCurrentOrientation == 90) {
            if(distanceX > 0 && Math.abs(deltaX) > SCROLL_THRESHOLD &&
                    Math.abs(distanceX) > Math.abs(distanceY)) {
                mScrolltoSwitchColorDetected = true;
            }
        } else if(mCurrentOrientation == 270) {
            if(distanceX < 0 && Math.abs(deltaX) > SCROLL_THRESHOLD &&
                    Math.abs(distanceX) > Math.abs(distanceY)) {
                mScrolltoSwitchColorDetected = true;
            }
        } else if(mCurrentOrientation == 0){
            if(distanceY < 0 && Math.abs(deltaY) > SCROLL_THRESHOLD &&
                    Math.abs(distanceY) > Math.abs(distanceX)) {
                mScrolltoSwitchColorDetected = true;
            }
        } else if(mCurrentOrientation == 180) {
            if(distanceY > 0 && Math.abs(deltaY) > SCROLL_THRESHOLD &&
                    Math.abs(distanceY) > Math.abs(distanceX)) {
                mScrolltoSwitchColorDetected = true;
            }
        }

        //detect scroll to dismiss
        if(Math.abs(deltaX) > SCROLL_THRESHOLD || Math.abs(deltaY) > SCROLL_THRESHOLD) {
            mScrollToDismissDetected = true;
        }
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

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the ring color key matters. An unchanged value is ignored, so a repeat write does
        // not replay the flip.
        if (key.equals("dock_mode_ring_color")) {
            int color = sharedPreferences.getInt(key, 0);
            if (mColorIndex != color) {
                Log.i(TAG, "Color changed in Prefs: " + color);
                mColorIndex = color;
                refreshViewsWithColorAtIndex(mColorIndex, true);
            }
        }
    }

    private void switchToNextColor() {
        // The index steps forward and wraps. For example, with four colors, index 3 becomes 4 and
        // then 0.
        mColorIndex = ++mColorIndex;
        if(mColorIndex >= DockModeUtils.ringColors.length) {
            mColorIndex = mColorIndex % DockModeUtils.ringColors.length;
        }
        refreshViewsWithColorAtIndex(mColorIndex, true);
    }

    private void refreshViewsWithColorAtIndex(final int index) {
        //Normalize index
        int colorIndex = index;
        // Only indexes at or past the palette length are wrapped with modulo.
        if(index >= DockModeUtils.ringColors.length) {
            colorIndex = index % DockModeUtils.ringColors.length;
        }

        int color = DockModeUtils.ringColors[colorIndex];
        mProgressView.updateRingColor(color);
        mTextClock.setTextColor(color);
        mProgressView.invalidate();
    }

    /**
     * Without animation the color changes at once. Otherwise the frame flips edge-on in 250 ms,
     * the color is applied while it is edge-on, and it flips back in another 250 ms.
     */
    private void refreshViewsWithColorAtIndex(final int index, boolean animate) {

        if(!animate) {
            refreshViewsWithColorAtIndex(index);
        } else {
            final View v = findViewById(R.id.frame);
            if(v == null) {
                return;
            }
            Log.d(TAG, "Orientation: " + mCurrentOrientation);
            final String axis;

            // At 0 or 180 degrees the frame flips about X, and at 90 or 270 about Y. Below 180 it
            // turns to -90, otherwise to 90. For example, at 90 rotationY goes from 0 to -90 and
            // then from 90 back to 0.
            if(mCurrentOrientation % 180 == 0) {
                axis = "rotationX";
            } else {
                axis = "rotationY";
            }

            final float destValue;
            if(mCurrentOrientation < 180) {
                destValue = -90f;
            } else {
                destValue = 90f;
            }
            final AccelerateDecelerateInterpolator interpolator =
                    new AccelerateDecelerateInterpolator();

            ObjectAnimator flip =  ObjectAnimator.ofFloat(v, axis, 0, destValue);
            flip.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    refreshViewsWithColorAtIndex(index);
                    Animator flipToCorrectAxis = ObjectAnimator
                            .ofFloat(v, axis, -destValue, 0);
                    flipToCorrectAxis.setDuration(250);
                    flipToCorrectAxis.setInterpolator(interpolator);
                    flipToCorrectAxis.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            flip.setDuration(250);
            flip.setInterpolator(interpolator);
            flip.start();
        }
    }

    private class SaveColorTask extends AsyncTask<Integer, Void, Void> {
        @Override
        public Void doInBackground(Integer... colorIndex) {
            int index = colorIndex[0];
            Log.i(TAG, "Syncing color : " + index);
            // The listener is removed around this write, so the activity's own save does not
            // trigger onSharedPreferenceChanged.
            PreferenceManager.getDefaultSharedPreferences(ChargeActivity.this)
                    .unregisterOnSharedPreferenceChangeListener(ChargeActivity.this);
            //update the preference here
            DockModeUtils.saveDocRingColorIndex(index, ChargeActivity.this);
            PreferenceManager.getDefaultSharedPreferences(ChargeActivity.this)
                    .registerOnSharedPreferenceChangeListener(ChargeActivity.this);

            //now send it to phone
            try {
                // The data path is built from one segment, giving a path with a leading slash. The
                // palette color value, not the index, is put under DOCK_COLOR.
                Uri.Builder builder = new Uri.Builder();
                builder.appendPath("com.motorola.loop.ACTION_DOCK_COLOR_UPDATE");
                PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(
                        builder.build().getPath());
                DataMap dm = putDataMapRequest.getDataMap();
                dm.putInt("DOCK_COLOR", DockModeUtils.ringColors[index]);
                PutDataRequest putDataRequest = putDataMapRequest.asPutDataRequest();

                TransportHandler transportHandler = TransportHandler.getInstance(
                        ChargeActivity.this.getApplicationContext());
                transportHandler.sendMessageAsync(putDataRequest, null);
            } catch (Exception e) {
                Log.d(TAG, "ERROR: sync Dock Color to phone failed " + e);
            }
            return null;
        }
    }

    /**
     * Reads the sticky battery broadcast. Only a wireless plug counts as charging, so USB or AC
     * power returns false.
     */
    public static boolean isCharging(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        Log.e(TAG," chargePlug = " + chargePlug);
        return chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
    }

    public static boolean isSetupRun(Context context) {
        int setupHasRun = 0;

        // A missing setting leaves the value at 0, so the method returns false.
        try {
            setupHasRun = Settings.System.getInt(context.getContentResolver(),
                    "setup_wizard_has_run");
            Log.d(TAG, " setupHasRun = " + setupHasRun);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return setupHasRun > 0;
    }
}
