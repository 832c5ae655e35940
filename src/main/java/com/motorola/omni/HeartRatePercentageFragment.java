/*
 * Shows how today's heart rate samples split across three bpm ranges (Resting, Normal, Active) as
 * three ring progress bars and a center panel that changes as an animation plays. onResume resets
 * the views and starts a DataLoader on a pool thread, whose result is turned into percentages and
 * ring angles on the UI thread. pageNowInView starts an intro delay, after which
 * AnimationSequenceRunnable steps through the states in mCurrentCenter using mHandler. The ring
 * fills start only after both the intro has ended and the data has arrived, whichever comes
 * second. onPause cancels the loader, the fill animator and all pending runnables.
 */
package com.motorola.omni;

import static com.motorola.omni.HeartUtils.HR_ACTIVE_LOWERBOUND;
import static com.motorola.omni.HeartUtils.HR_ACTIVE_UPPERBOUND;
import static com.motorola.omni.HeartUtils.HR_NORMAL_LOWERBOUND;
import static com.motorola.omni.HeartUtils.HR_NORMAL_UPPERBOUND;
import static com.motorola.omni.HeartUtils.HR_RESTING_LOWERBOUND;
import static com.motorola.omni.HeartUtils.HR_RESTING_UPPERBOUND;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.motorola.omni.HeartUtils.HRDataItem;
import com.motorola.targetnotif.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Displays percentages of heart rate values in each range (Resting, Normal, Active).
 */
public class HeartRatePercentageFragment extends Fragment implements PageInViewNotifier {

    /**
     * All delays and durations are in milliseconds; this one is how long the date center shows
     * before the first runnable runs.
     */
    private static final long INTRO_DELAY = 1000;
    /**
     * Gap between ring fill steps; it is longer than LOADING_BAR_DURATION, so each ring finishes
     * filling before the next starts.
     */
    private static final long FILL_DELAY = 1825;
    private static final long LOADING_BAR_DURATION = 750;
    private static final long CROSSFADE_DURATION = 175;
    /**
     * Period at which the two summary panels alternate once all rings are filled.
     */
    private static final long SUMMARY_DELAY = 2825;
    /**
     * Rotation of the resting ring; the other rings are rotated past it by their preceding
     * percentages.
     */
    public static final int START_ANGLE = 270;

    /**
     * Percentages per range, set in updateDataAndUi; they sum to 100 when there is usable data.
     */
    private int mRestingPercent = 0;
    private int mNormalPercent = 0;
    private int mActivePercent = 0;
    /**
     * Rotation at which each ring's arc starts, so the three arcs sit end to end around the
     * circle.
     */
    private float mRestingAngle = 0.f;
    private float mNormalAngle = 0.f;
    private float mActiveAngle = 0.f;

    /**
     * Current step of the animation sequence, which is also the center view on screen;
     * AnimationSequenceRunnable reads and advances it.
     */
    private CURRENT_CENTER mCurrentCenter;

    /**
     * The intro and the data load finish in no fixed order, so these flags let whichever comes
     * second start the fill sequence.
     */
    private boolean mPageSeen;
    private boolean mDataReceived;
    private boolean mIntroCompleted;

    /**
     * Created in onResume and nulled in onPause; the null checks in runnables stop the sequence
     * from reposting after a pause.
     */
    private Handler mHandler;

    /**
     * Only the most recently started fill animator is kept, so cleanupAnimators can cancel only
     * that one.
     */
    private ValueAnimator mLoadingFillAnimator;

    public HeartRatePercentageFragment() {
        super();
    }

    private DataLoader mLoader = null;

    /**
     * States run date, resting, normal, active, then summary_labels and summary_ranges alternate
     * until the handler is cleared.
     */
    private enum CURRENT_CENTER {
        date,
        resting,
        normal,
        active,
        summary_labels,
        summary_ranges,
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.omni_heartratepercentages, null);
        // The range bounds are constants, so their texts are set once at inflation rather than on
        // each resume.
        updateRangeTexts(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs before the new load so the flags and views start from the date state on every
        // resume.
        resetUi();
        mHandler = new Handler();

        // A new task is needed on every resume because an AsyncTask can only be executed once.
        mLoader = new DataLoader(this);
        // execute on a thread pool thread
        mLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPause() {
        if(mLoader != null){
            // cancel(false) lets a running background load finish, but AsyncTask then skips
            // onPostExecute, so no data reaches a paused fragment.
            mLoader.cancel(false);
            mLoader = null;
        }
        cleanupAnimators();
        if(mHandler != null){
            // Passing null removes every pending callback, stopping the sequence wherever it was.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        super.onPause();
    }

    // should be run on UI Thread
    private void updateDataAndUi(HRDataItem[] dataItemArray){
        mDataReceived = true;
        int[] percentages = calculatePercentages(dataItemArray);
        mRestingPercent = percentages[0];
        mNormalPercent = percentages[1];
        mActivePercent = percentages[2];
        // Example: resting 30% and normal 50% give angles 270, 378 (equal to 18 degrees) and 558
        // (equal to 198 degrees).
        mRestingAngle = getAngleFromPercent(0);
        mNormalAngle = getAngleFromPercent(percentages[0]);
        mActiveAngle = getAngleFromPercent(percentages[0] + percentages[1]);
        updateProgressTexts(mRestingPercent, mNormalPercent, mActivePercent);
        // If the intro is still running, the date step of AnimationSequenceRunnable starts the
        // fills once it ends.
        if(mIntroCompleted){
            startFillAnimationSequence();
        }
    }

    /**
     * When there is no view yet, nothing is reset, including the three flags.
     */
    private void resetUi() {
        View mainView = getView();
        if(mainView != null){
            mPageSeen = false;
            mDataReceived = false;
            mIntroCompleted = false;

            View dateView = mainView.findViewById(R.id.date_center);
            updateDate(mainView);
            dateView.setAlpha(1.f);
            dateView.setVisibility(View.VISIBLE);

            final View restingCenter = mainView.findViewById(R.id.resting_center);
            restingCenter.setAlpha(1.f);
            restingCenter.setVisibility(View.GONE);
            mainView.findViewById(R.id.normal_center).setVisibility(View.GONE);
            mainView.findViewById(R.id.active_center).setVisibility(View.GONE);
            mainView.findViewById(R.id.summary_labels_center).setVisibility(View.GONE);
            mainView.findViewById(R.id.summary_ranges_center).setVisibility(View.GONE);

            ProgressBar restingFill = (ProgressBar) mainView.findViewById(R.id.fill_percentage_resting);
            // Empties each ring and sets its rotation to 0 until its fill animation applies the
            // real angle.
            updateProgressBar(restingFill, 0, 0);
            ProgressBar normalFill = (ProgressBar) mainView.findViewById(R.id.fill_percentage_normal);
            updateProgressBar(normalFill, 0, 0);
            ProgressBar activeFill = (ProgressBar) mainView.findViewById(R.id.fill_percentage_active);
            updateProgressBar(activeFill, 0, 0);
            updateProgressTexts(0,0,0);
            mCurrentCenter = CURRENT_CENTER.date;
        }
    }

    private static void updateProgressBar(ProgressBar progressBar, float progressPercentage, float startAngle){
        if(progressBar != null) {
            // Progress is kept in tenths of a percent on a max of 1000, so fractional animated
            // values such as 37.5 (375) still move the ring.
            int value = (int)(progressPercentage * 10.f);
            progressBar.setMax(1000);
            progressBar.setProgress(value);
            progressBar.setRotation(startAngle);
        }
    }

    private void setProgressText(int textViewId, float labelPercentage){
        TextView percentageText = (TextView) getView().findViewById(textViewId);
        if(percentageText != null) {
            // The cast truncates, so an animated or passed value of 37.9 shows as "37%".
            percentageText.setText(String.valueOf((int) labelPercentage) + "%");
        }
    }

    /**
     * Each range's percentage goes into its ring label and into both summary panels, so all three
     * views agree.
     */
    private void updateProgressTexts(int rPercent, int nPercent, int aPercent){
        setProgressText(R.id.resting_main_text, rPercent);
        setProgressText(R.id.summary_resting_percentage, rPercent);
        setProgressText(R.id.summary_resting_ranges_percent, rPercent);

        setProgressText(R.id.normal_main_text, nPercent);
        setProgressText(R.id.summary_normal_percentage, nPercent);
        setProgressText(R.id.summary_normal_ranges_percent, nPercent);

        setProgressText(R.id.active_main_text, aPercent);
        setProgressText(R.id.summary_active_percentage, aPercent);
        setProgressText(R.id.summary_active_ranges_percent, aPercent);
    }

    private void setRangeText(View v, int textViewId, int lowerBound, int upperBound) {
        TextView rangeText = (TextView) v.findViewById(textViewId);
        // Produces text of the form "lower-upper" followed by the bpm string resource.
        String rangeString = String.valueOf(lowerBound)
                + "-"
                + String.valueOf(upperBound)
                + " "
                + getResources().getString(R.string.hr_bpm);
        rangeText.setText(rangeString);
    }

    private void updateRangeTexts(View view){
        // The bounds are cast to int, which drops any fractional part before display.
        setRangeText(view, R.id.summary_ranges_resting, (int) HR_RESTING_LOWERBOUND, (int) HR_RESTING_UPPERBOUND);
        setRangeText(view, R.id.summary_ranges_normal, (int) HR_NORMAL_LOWERBOUND, (int) HR_NORMAL_UPPERBOUND);
        setRangeText(view, R.id.summary_ranges_active, (int) HR_ACTIVE_LOWERBOUND, (int) HR_ACTIVE_UPPERBOUND);
    }

    private void updateDate(View mainView) {
        if(mainView != null) {
            TextView dateText = (TextView) mainView.findViewById(R.id.current_day_date);
            dateText.setText(Utils.getUserReadableCurrentDate(mainView.getContext()));
        }
    }

    private float getAngleFromPercent(int percent){
        return 360.f * percent / 100.f + START_ANGLE;
    }

    /**
     * Calculates percentages for each HR range.
     *
     * @param dataItemArray array of HR data items
     * @return int array with 3 values (percentages for Resting, Normal, and Active)
     * If there is usable data the sum is 100; missing percentages lost to rounding are added
     * to the ranges in turn. Without usable data all values are 0.
     * Returned in order from lowest BPM range to highest, and each percentage is an integer
     * value between 0 and 100.
     */
    private static int[] calculatePercentages(HRDataItem[] dataItemArray) {
        // Index 0 counts Resting, 1 Normal and 2 Active samples.
        int[] dataEntries = new int[3];
        Arrays.fill(dataEntries, 0);

        int totalEventCount = 0;
        for (HRDataItem item : dataItemArray) {
            int data = item.getData();

            // only count HR values in our recording range
            if (data >= 40.0F && data <= HR_ACTIVE_UPPERBOUND) {

                if (data >= HR_ACTIVE_LOWERBOUND) {        //upper range: Active
                    dataEntries[2]++;
                    totalEventCount++;
                } else if (data >= HR_NORMAL_LOWERBOUND) { //middle range: Normal
                    dataEntries[1]++;
                    totalEventCount++;
                } else if (data >= HR_RESTING_LOWERBOUND) {//lower range: Resting
                    dataEntries[0]++;
                    totalEventCount++;
                }
            }
        }

        int[] percentages;
        if (totalEventCount == 0) {
            // no usable data; return 0%s
            percentages = new int[] {0, 0, 0};
        } else {
            // Integer division truncates. Example: counts 1, 1, 1 out of 3 give 33, 33, 33, which
            // sum to 99.
            int rPercent = (dataEntries[0]*100/totalEventCount);
            int nPercent = (dataEntries[1]*100/totalEventCount);
            int aPercent = (dataEntries[2]*100/totalEventCount);

            // Ensure percentages add to 100
            int percentSum = rPercent+nPercent+aPercent;
            // Each of the three truncations loses less than 1, so the difference is always 0, 1 or
            // 2 and never negative.
            int percentDiff = 100-percentSum;
            if(percentDiff > 0) {
                // Missing points go to Resting first, then Normal. In the 33, 33, 33 example,
                // Resting becomes 34.
                for(int i = 0; i < percentDiff; i++){
                    // not trying for mathematical correctness, just to add missing percentages
                    if(i%3 == 0) rPercent++;
                    else if(i%3 == 1) nPercent++;
                    else aPercent++;
                }
            }
            percentages = new int[] {rPercent, nPercent, aPercent};
        }

        return percentages;
    }

    /**
     * Fades one center view out and another in at the same time; the outgoing view is set to GONE
     * once its fade ends.
     */
    private void crossfadeCenter(int currentCenterViewId, int nextCenterViewId) {
        final View masterView = getView();
        if (masterView != null) {
            // crossfade current center: Animates alpha property to alpha 0
            final View currentCenterView = masterView.findViewById(currentCenterViewId);
            // crossfade next center: Animates alpha property to alpha 1
            final View nextCenterView = masterView.findViewById(nextCenterViewId);
            if (currentCenterView != null && nextCenterView != null) {

                // Starting alphas are set explicitly so the fade runs fully even if an earlier
                // crossfade was cut short.
                currentCenterView.setAlpha(1.f);
                nextCenterView.setAlpha(0.f);

                // View to fade out should be visible before animating alpha
                currentCenterView.setVisibility(View.VISIBLE);
                // View to fade in should be visible before animating alpha
                nextCenterView.setVisibility(View.VISIBLE);

                currentCenterView.animate().alpha(0)
                        .setDuration(CROSSFADE_DURATION)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // after animation complete hide the faded-out view
                                currentCenterView.setVisibility(View.GONE);
                            }
                        });
                // A view's animate() returns the same animator each time, so clearing the listener
                // stops an earlier fade-out listener from hiding this view once it has faded in.
                nextCenterView.animate().alpha(1)
                        .setDuration(CROSSFADE_DURATION)
                        .setListener(null);

            }
        }
    }

    private void startAnimations() {
        // Does nothing while paused; otherwise drops any pending step and schedules the date step
        // after the intro delay.
        if(mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new AnimationSequenceRunnable(), INTRO_DELAY);
        }
    }

    private void startFillAnimationSequence() {
        // Moves from the date center to the resting ring, fills it, and schedules the step that
        // moves on to Normal.
        mCurrentCenter = CURRENT_CENTER.resting;
        crossfadeCenter(R.id.date_center, R.id.resting_center);

        animatedCurrentFill(mCurrentCenter);
        mHandler.postDelayed(new AnimationSequenceRunnable(), FILL_DELAY);
    }

    /**
     * Only the three ring states have a fill; any other state returns without animating.
     */
    private void animatedCurrentFill(CURRENT_CENTER centerState) {
        View mainView = getView();
        if (mainView != null) {
            int fillViewId;
            int percent;
            float angle;
            switch (centerState) {
                case resting:
                    fillViewId = R.id.fill_percentage_resting;
                    percent = mRestingPercent;
                    angle = mRestingAngle;
                    break;
                case normal:
                    fillViewId = R.id.fill_percentage_normal;
                    percent = mNormalPercent;
                    angle = mNormalAngle;
                    break;
                case active:
                    fillViewId = R.id.fill_percentage_active;
                    percent = mActivePercent;
                    angle = mActiveAngle;
                    break;
                default:
                    return;
            }
            startLoadingFillAnimation(fillViewId, percent, angle);
        }
    }

    private void startLoadingFillAnimation(int fillViewId, int percent, float angle) {
        ProgressBar progressBar = (ProgressBar) getView().findViewById(fillViewId);

        // Animates from 0 to the range's percentage over LOADING_BAR_DURATION, rotating the ring
        // to its angle on every frame.
        mLoadingFillAnimator = ValueAnimator.ofFloat(0, percent);
        mLoadingFillAnimator.addUpdateListener(new LoadingFillAnimatorUpdateListener(progressBar, angle));
        mLoadingFillAnimator.setDuration(LOADING_BAR_DURATION);
        mLoadingFillAnimator.start();
    }

    /**
     * Holds the ring only weakly, so a running animator does not keep a removed view in memory.
     */
    private static class LoadingFillAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        WeakReference<ProgressBar> mProgressBarReference = null;
        float mStartAngle;

        LoadingFillAnimatorUpdateListener(ProgressBar progressBar, float startAngle) {
            super();
            mProgressBarReference = new WeakReference<>(progressBar);
            mStartAngle = startAngle;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            ProgressBar progressBar = mProgressBarReference.get();
            if(progressBar != null) {
                // The value is a Float because the animator was built with ofFloat.
                float percentage = (Float) animation.getAnimatedValue();
                updateProgressBar(progressBar, percentage, mStartAngle);
            }
        }
    }

    /**
     * Each run clears pending callbacks before posting its next step, so only one chain of steps
     * is ever queued.
     */
    private class AnimationSequenceRunnable implements Runnable {

        AnimationSequenceRunnable() {
            super();
        }

        @Override
        public void run() {
            if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
            switch (mCurrentCenter) {
                case date:
                    // Marks the intro done; if the data is not here yet, updateDataAndUi starts
                    // the fills when it arrives.
                    mIntroCompleted = true;
                    if(mDataReceived) {
                        startFillAnimationSequence();
                    }
                    break;
                case resting:
                    crossfadeCenter(R.id.resting_center, R.id.normal_center);
                    mCurrentCenter = CURRENT_CENTER.normal;
                    animatedCurrentFill(mCurrentCenter);
                    if (mHandler != null)
                        mHandler.postDelayed(new AnimationSequenceRunnable(), FILL_DELAY);
                    break;
                case normal:
                    crossfadeCenter(R.id.normal_center, R.id.active_center);
                    mCurrentCenter = CURRENT_CENTER.active;
                    animatedCurrentFill(mCurrentCenter);
                    if (mHandler != null)
                        mHandler.postDelayed(new AnimationSequenceRunnable(), FILL_DELAY);
                    break;
                case active:
                    // No ring fills from here on; the sequence switches to the summary panels and
                    // loops at SUMMARY_DELAY.
                    crossfadeCenter(R.id.active_center, R.id.summary_labels_center);
                    mCurrentCenter = CURRENT_CENTER.summary_labels;
                    mHandler.postDelayed(new AnimationSequenceRunnable(), SUMMARY_DELAY);
                    break;
                case summary_labels:
                    crossfadeCenter(R.id.summary_labels_center, R.id.summary_ranges_center);
                    mCurrentCenter = CURRENT_CENTER.summary_ranges;
                    mHandler.postDelayed(new AnimationSequenceRunnable(), SUMMARY_DELAY);
                    break;
                case summary_ranges:
                    // Switching back to the labels makes the two summary panels alternate until
                    // onPause clears the handler.
                    crossfadeCenter(R.id.summary_ranges_center, R.id.summary_labels_center);
                    mCurrentCenter = CURRENT_CENTER.summary_labels;
                    mHandler.postDelayed(new AnimationSequenceRunnable(), SUMMARY_DELAY);
                    break;
            }
        }
    }

    /**
     * Loads the day's heart rate data off the UI thread; the weak reference keeps a pending task
     * from holding the fragment.
     */
    public static class DataLoader extends AsyncTask<Object, Object, HRDataItem[]> {
        private WeakReference<HeartRatePercentageFragment> mFragmentRef = null;

        private DataLoader(HeartRatePercentageFragment  fragment){
            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            HeartRatePercentageFragment fragment = mFragmentRef.get();
            if(fragment != null){
                // Runs on the UI thread before the load, so the flag is false while data is
                // pending.
                fragment.mDataReceived = false;
            }
        }

        @Override
        protected HRDataItem[] doInBackground(Object ... params){
            HeartRatePercentageFragment fragment = mFragmentRef.get();
            if(fragment == null){
                return null;
            } else {
                // Runs on a pool thread and asks for the data of the day that holds the current
                // time.
                return Utils.getDailyHeartRateData(fragment.getActivity(), System.currentTimeMillis());
            }
        }

        @Override
        protected void onPostExecute(HRDataItem[] data) {
            HeartRatePercentageFragment fragment = mFragmentRef.get();
            if(fragment != null) {
                // Clears the loader first so a later onPause does not cancel a task that has
                // already finished.
                fragment.mLoader = null;
                fragment.updateDataAndUi(data);
            }
        }
    }

    @Override
    public void pageNowInView() {
        // Only the first call after a reset starts the intro; later calls while the page stays
        // visible do nothing.
        if (!mPageSeen) {
            startAnimations();
        }
        mPageSeen = true;
    }

    private void cleanupAnimators() {
        if (mLoadingFillAnimator != null) {
            // Stops the fill at its current frame so it does not keep updating the ring after a
            // pause.
            mLoadingFillAnimator.cancel();
            mLoadingFillAnimator = null;
        }
    }
}
