/*
 * Shows a live heart rate reading on a rotating gauge. onStart registers the fragment for heart
 * rate sensor events, starts a looping loading swing on the gauge and resets the state. onResume
 * arms a timeout whose handler moves through two 10-second stages: first it shows a "still
 * loading" label, then it shows the rescan screen. The first non-zero reading that differs from
 * the previous one cancels all of this, marks the state LOADED, prints the value and animates the
 * needle to the matching rotation. The retry button hides the rescan screen and re-arms the
 * timeout through resume().
 */
package com.motorola.omni;

import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.motorola.targetnotif.R;

import java.lang.ref.WeakReference;

public class HeartRateFragment extends Fragment implements SensorEventListener,
        View.OnClickListener {
    /**
     * INITIAL_LOADING moves to DELAYED_LOADING on the first timeout. pause() moves DELAYED_LOADING
     * back to INITIAL_LOADING. A sensor reading moves any state to LOADED, and onStart sets it
     * back to INITIAL_LOADING.
     */
    private enum LoadingState {
        INITIAL_LOADING, DELAYED_LOADING, LOADED
    }

    /**
     * Read and written by the lifecycle callbacks, the timeout handler and onSensorChanged; all of
     * them run on the main thread through the default Handler looper and sensor delivery.
     */
    private LoadingState mLoadingState = LoadingState.INITIAL_LOADING;

    /**
     * Each stage uses this delay, so the rescan screen appears after about 20 seconds of resumed
     * time with no usable reading.
     */
    private static final long HR_TIMEOUT = 10000L; // 10 seconds

    private boolean mAnimatingLoading;

    private ValueAnimator mLoadingAnimator;
    private ValueAnimator mUpdateValueAnimator;
    private TimeOutHandler mTimeOutHandler = null;

    private static final int UPDATE_ANIM_DURATION = 500; // update
                                                         // animation
                                                         // duration
    private static final int LOADING_ANIM_DURATION = 1000;// loading animation
                                                          // duration
    private static final int LOADING_ANIM_START_ROTATION = 270;
    /**
     * The loading swing goes from 270 to 450 degrees and back, a 180-degree sweep.
     */
    private static final int LOADING_ANIM_END_ROTATION = 450;
    private static final int MSG_HR_TIMEOUT_EXPIRED = 1001;

    private static final int GAUGE_BASE_ROTATION = 225; // rotation of heart
                                                        // rate gauge at 40 BPM
    private static final int ARC_BASE_ROTATION = 135; // rotation of heart rate
                                                      // gauge's color arcs at
                                                      // 40 BPM


    private static int sLastHeartRate;

    /**
     * Holds the gauge view weakly so that a running animator does not keep a detached view alive.
     * On each frame it applies the animated float as the view's rotation.
     */
    private static class RotationAnimationUpdateListener implements
            ValueAnimator.AnimatorUpdateListener {
        WeakReference<View> mGaugeViewRef = null;

        RotationAnimationUpdateListener(View v) {
            mGaugeViewRef = new WeakReference<View>(v);
        }

        public void onAnimationUpdate(ValueAnimator animation) {
            View v = mGaugeViewRef.get();

            if (v != null) {
                float value = ((Float) animation.getAnimatedValue())
                        .floatValue();
                v.setRotation(value);
            }
        }
    }

    /**
     * Holds the fragment weakly so that a delayed message does not keep a destroyed fragment
     * alive. It reacts only to MSG_HR_TIMEOUT_EXPIRED, and its action depends on the fragment's
     * current loading state.
     */
    private static class TimeOutHandler extends Handler {
        WeakReference<HeartRateFragment> mFragmentRef = null;

        private TimeOutHandler(HeartRateFragment fragment) {
            mFragmentRef = new WeakReference<HeartRateFragment>(fragment);
        }

        @Override
        public void handleMessage(final Message msg) {
            HeartRateFragment fragment = mFragmentRef.get();

            if (fragment != null) {
                switch (msg.what) {
                case MSG_HR_TIMEOUT_EXPIRED:
                    switch (fragment.mLoadingState) {
                    case INITIAL_LOADING:
                        // First expiry: switch to the "still loading" label and re-arm the same
                        // message for the second stage.
                        fragment.mLoadingState = LoadingState.DELAYED_LOADING;
                        fragment.showStillLoadingText();
                        fragment.mTimeOutHandler.sendEmptyMessageDelayed(
                                MSG_HR_TIMEOUT_EXPIRED, HR_TIMEOUT);
                        break;
                    case DELAYED_LOADING:
                        Utils.LogD(
                                "Failed to detect heart rate on time,clearing screen on flag",
                                null);
                        // Second expiry: pause() removes pending timeouts, drops the
                        // keep-screen-on flag and resets the state to INITIAL_LOADING, so a retry
                        // starts the two-stage cycle from the beginning.
                        fragment.pause();

                        fragment.showRescanScreen(true);
                        break;
                    // In LOADED a reading has already arrived, so a late timeout is ignored.
                    default:
                        /* Do nothing */
                        break;
                    }
                    break;
                default:
                    /* Do nothing */
                    break;
                }
            }
        }
    }

    public HeartRateFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.omni_heartrateondemand, null);

        // The loading label starts visible; showLiveDataText or showStillLoadingText later toggles
        // it against the live data label.
        view.findViewById(R.id.loading_text).setVisibility(View.VISIBLE);

        setProgressRanges(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        /* Register rescan button */
        getView().findViewById(R.id.retry_btn).setOnClickListener(this);

        // Created here and set to null in onStop, so resume(), pause() and the retry button depend
        // on onStart having run.
        mTimeOutHandler = new TimeOutHandler(this);

        SensorManager sm = (SensorManager) getActivity().getSystemService(
                Context.SENSOR_SERVICE);
        boolean status = sm.registerListener(this,
                sm.getDefaultSensor(Sensor.TYPE_HEART_RATE),
                SensorManager.SENSOR_DELAY_UI);

        // Resetting sLastHeartRate to 0 makes the first non-zero reading after a restart count as
        // a change.
        mLoadingState = LoadingState.INITIAL_LOADING;
        sLastHeartRate = 0;

        startLoadingAnimation();

        Utils.LogD(
                "Heart rate fragment started, registering heart rate listener, status: "
                        + status, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        resume();
    }

    private void resume() {
        // Nothing is armed once a value has loaded. INITIAL_LOADING shows the "detecting" text
        // with the live data label, and DELAYED_LOADING keeps the "still loading" label.
        if (mLoadingState != LoadingState.LOADED) {
            if (mLoadingState == LoadingState.INITIAL_LOADING) {
                String display = getResources().getString(R.string.detecting);
                TextView mainText = (TextView) getView().findViewById(
                        R.id.main_text);
                mainText.setText(display);
                showLiveDataText();
            } else if (mLoadingState == LoadingState.DELAYED_LOADING) {
                showStillLoadingText();
            }

            // The screen is kept on only while waiting for a reading; a reading, pause() or the
            // second timeout clears the flag.
            getActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Called from both onResume and onClick; either path arms a new timeout message.
            mTimeOutHandler.sendEmptyMessageDelayed(MSG_HR_TIMEOUT_EXPIRED,
                    HR_TIMEOUT);
        }
    }

    private void pause() {

        // Removing the pending message stops the timeout from firing while the fragment is not
        // resumed.
        mTimeOutHandler.removeMessages(MSG_HR_TIMEOUT_EXPIRED);

        getActivity().getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (LoadingState.DELAYED_LOADING == mLoadingState) {
            // revert back to initial loading when going out of resumed state if
            // delayed loading was reached
            mLoadingState = LoadingState.INITIAL_LOADING;
        }
    }

    @Override
    public void onPause() {

        pause();

        // pause() runs before super.onPause(), so the pending timeout is removed and the
        // keep-screen-on flag cleared first.
        super.onPause();
    }

    @Override
    public void onStop() {
        Utils.LogD(
                "Stopping heart rate fragment, unregistering heart rate listener",
                null);

        // Both animators are cancelled before the listener is removed, so no gauge animation keeps
        // running after stop.
        stopLoadingAnimation();
        stopUpdateValueAnimation();

        SensorManager sm = (SensorManager) getActivity().getSystemService(
                Context.SENSOR_SERVICE);
        sm.unregisterListener(this);

        mTimeOutHandler = null;

        super.onStop();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The sensor reports beats per minute as a float; truncating it to int makes the change
        // check below compare whole beats.
        int heartRate = (int) event.values[0];

        // A value of 0 is treated as no reading, and a repeat of the last value is skipped.
        // sLastHeartRate is still updated below in either case.
        if (heartRate != 0 && sLastHeartRate != heartRate) {
            stopLoadingAnimation();
            mLoadingState = LoadingState.LOADED;

            // The handler is null after onStop, so it is checked before removing the timeout.
            if (mTimeOutHandler != null) {
                mTimeOutHandler.removeMessages(MSG_HR_TIMEOUT_EXPIRED);
            }
            getActivity().getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Cancelling any running needle animation first lets the new one start from the
            // gauge's current rotation.
            stopUpdateValueAnimation();

            String display = String.valueOf(heartRate);
            TextView mainText = (TextView) getView().findViewById(
                    R.id.main_text);
            mainText.setText(display);
            showLiveDataText();

            updateGauge(heartRate);
        }

        sLastHeartRate = heartRate;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Clamps the value to 40..220 and animates from the current rotation to the target. Example:
     * 100 bpm gives 225 + (60 / 240) * 360 = 315 degrees; 250 bpm clamps to 220 and gives 495.
     */
    private void updateGauge(int heartRate) {
        // Clamp to the displayable range of the gauge
        heartRate = (heartRate < 40.0f ? 40 : heartRate);
        heartRate = (heartRate > 220.0f ? 220 : heartRate);

        View hrGauge = getView().findViewById(R.id.hr_gauge);
        // When this is the first reading, the start angle is wherever the cancelled loading swing
        // left the gauge.
        float oldRotation = hrGauge.getRotation();
        float targetRotation = calculateHrRotation(GAUGE_BASE_ROTATION,
                heartRate);

        startUpdateValueAnimation(oldRotation, targetRotation);
    }

    /**
     * Each colored arc is rotated so that it starts at its zone's lower bound, using the arc base
     * angle. Max is 240, so each progress unit is one bpm on the same 1.5 degrees per bpm scale as
     * the needle. The resting and normal arcs add 1 to their range length; the active arc does
     * not.
     */
    private void setProgressRanges(View view) {
        // Resting rotation
        ProgressBar pb = (ProgressBar) view.findViewById(R.id.hr_area_resting);
        pb.setRotation(calculateHrRotation(ARC_BASE_ROTATION,
                HeartUtils.HR_RESTING_LOWERBOUND));
        pb.setMax(240);
        pb.setProgress((int) HeartUtils.HR_RESTING_RANGE + 1);

        // Normal rotation
        ProgressBar pbNormal = (ProgressBar) view
                .findViewById(R.id.hr_area_normal);
        pbNormal.setRotation(calculateHrRotation(ARC_BASE_ROTATION,
                HeartUtils.HR_NORMAL_LOWERBOUND));
        pbNormal.setMax(240);
        pbNormal.setProgress((int) HeartUtils.HR_NORMAL_RANGE + 1);

        // Active rotation
        ProgressBar pbActive = (ProgressBar) view
                .findViewById(R.id.hr_area_active);
        pbActive.setRotation(calculateHrRotation(ARC_BASE_ROTATION,
                HeartUtils.HR_ACTIVE_LOWERBOUND));
        pbActive.setMax(240);
        pbActive.setProgress((int) HeartUtils.HR_ACTIVE_RANGE);
    }

    /**
     * 240 bpm maps to one full turn, 1.5 degrees per bpm above 40. Example: base 135 and 70 bpm
     * give 135 + 30 * 1.5 = 180.
     */
    private float calculateHrRotation(float baseRotation, float heartRate) {
        return baseRotation + (heartRate - 40.0f)
                / 240.0f * 360;
    }

    /**
     * Swings the gauge endlessly, 1 second each way, reversing at the ends until
     * stopLoadingAnimation cancels it.
     */
    private void startLoadingAnimation() {
        mAnimatingLoading = true;
        View hrGauge = getView().findViewById(R.id.hr_gauge);

        mLoadingAnimator = ValueAnimator.ofFloat(LOADING_ANIM_START_ROTATION,
                LOADING_ANIM_END_ROTATION);
        mLoadingAnimator.addUpdateListener(new RotationAnimationUpdateListener(
                hrGauge));
        mLoadingAnimator.setDuration(LOADING_ANIM_DURATION);
        mLoadingAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mLoadingAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mLoadingAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mLoadingAnimator.start();
    }

    /**
     * The flag makes repeated calls harmless; only the first call after a start cancels the
     * animator.
     */
    private void stopLoadingAnimation() {
        if (mAnimatingLoading) {
            if (mLoadingAnimator != null) {
                mLoadingAnimator.cancel();
                mLoadingAnimator = null;
            }
            mAnimatingLoading = false;
        }
    }

    /**
     * A single 500 ms animation from the old angle to the new one, driven through the same
     * rotation listener as the loading swing.
     */
    private void startUpdateValueAnimation(float oldValue, float newValue) {
        View hrGauge = getView().findViewById(R.id.hr_gauge);
        // Set up starting and ending values
        mUpdateValueAnimator = ValueAnimator.ofFloat(oldValue, newValue);
        mUpdateValueAnimator
                .addUpdateListener(new RotationAnimationUpdateListener(hrGauge));
        mUpdateValueAnimator.setDuration(UPDATE_ANIM_DURATION);
        mUpdateValueAnimator
                .setInterpolator(new AccelerateDecelerateInterpolator());
        mUpdateValueAnimator.start();
    }

    private void stopUpdateValueAnimation() {
        if (mUpdateValueAnimator != null) {
            mUpdateValueAnimator.cancel();
            mUpdateValueAnimator = null;
        }
    }

    /**
     * Shows the loading label and hides the live data label; showLiveDataText below does the
     * reverse.
     */
    private void showStillLoadingText() {
        getView().findViewById(R.id.loading_text).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.live_data_text).setVisibility(View.GONE);
    }

    private void showLiveDataText() {
        getView().findViewById(R.id.live_data_text).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.loading_text).setVisibility(View.GONE);
    }

    /**
     * Only the retry button is registered. pause() has already reset the state to INITIAL_LOADING,
     * so resume() shows "detecting" again and re-arms the first stage.
     */
    @Override
    public void onClick(View v) {
        showRescanScreen(false);

        resume();
    }

    /**
     * Fades the rescan view in or out and sets the main view to the opposite visibility, so only
     * one of them is shown at a time.
     */
    private void showRescanScreen(boolean show) {
        Animation animation = AnimationUtils.loadAnimation(getActivity(),
                show ? android.R.anim.fade_in : android.R.anim.fade_out);

        View rescanScreen =  getView().findViewById(R.id.retry_view);
        rescanScreen.startAnimation(animation);
        rescanScreen.setVisibility(show ? View.VISIBLE : View.GONE);

        getView().findViewById(R.id.main_view).setVisibility(show ? View.GONE
                : View.VISIBLE);
    }
}
