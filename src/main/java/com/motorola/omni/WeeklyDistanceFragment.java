/*
 * Shows the distance for each of the last seven days on a summary card, loading the data off the
 * main thread each time the fragment resumes. onResume starts a WeeklySummaryLoader that holds the
 * fragment only weakly. The loader shows a loading state, fetches seven daily history records in
 * the background, then pushes their "distance" values into the card and labels the current
 * weekday. onPause cancels any pending loader so a stale result is not applied to a paused
 * fragment.
 */
package com.motorola.omni;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.targetnotif.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * Displays the distance covered on each of the past 7 days.
 */
public class WeeklyDistanceFragment extends SummaryCardFragment {

    /**
     * AsyncTask that loads the past week's history.
     */
    private static class WeeklySummaryLoader extends AsyncTask {
        /**
         * Weak reference, so a slow background load does not keep a destroyed fragment in memory;
         * every callback must null-check the result of get().
         */
        private WeakReference<WeeklyDistanceFragment> mFragmentRef = null;

        private WeeklySummaryLoader(WeeklyDistanceFragment fragment) {
            mFragmentRef = new WeakReference<WeeklyDistanceFragment>(fragment);
        }

        /**
         * Runs on the main thread inside executeOnExecutor, which is called from onResume, after
         * onCreateView, so getView() already returns the inflated card.
         */
        @Override
        protected void onPreExecute() {
            final WeeklyDistanceFragment fragment = mFragmentRef.get();
            if (fragment != null) {
                // Set the text to loading.
                ((TextView)fragment.getView().findViewById(R.id.main_text)).setText(R.string.loading);
                final TextView secondaryText = (TextView)fragment.getView().findViewById(R.id.secondary_text);
                secondaryText.setVisibility(View.INVISIBLE);
                final TextView firstLabel = (TextView)fragment.getView().findViewById(R.id.first_label);
                firstLabel.setVisibility(View.INVISIBLE);
                // Hide the rings until we have data.
                fragment.hideRings();
            }
        }

        /**
         * Runs on a pool thread and only reads the fragment's activity; a null result means the
         * fragment was already collected, and onPostExecute then skips every update.
         */
        @Override
        protected Object doInBackground(Object... params) {
            final WeeklyDistanceFragment fragment = mFragmentRef.get();
            return fragment == null ? null :
                Utils.getDailyStepsHistory(fragment.getActivity(), System.currentTimeMillis(), 7);
        }

        /**
         * AsyncTask skips this callback once cancel() has been called, so a load stopped by
         * onPause leaves the card untouched.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (result != null) {
                final WeeklyDistanceFragment fragment = mFragmentRef.get();
                if (fragment != null) {
                    // Clearing the field before the UI work means a later onPause does not cancel
                    // a task that has already delivered its result.
                    fragment.mLoader = null;
                    final ContentValues[] weeklyDistances = (ContentValues[])result;
                    final int[] dailyDistances = new int[7];
                    // Needs at least seven records, each holding an integer-convertible "distance"
                    // value; index 0 of the result goes to index 0 of the array, and so on.
                    for(int i= 0; i < dailyDistances.length; i++) {
                        dailyDistances[i] = weeklyDistances[i].getAsInteger("distance");
                    }
                    fragment.updateValues(dailyDistances, mHighlightColor, MAX_VALUE, "m");
                    final TextView secondaryText = (TextView)fragment.getView().findViewById(R.id.secondary_text);
                    secondaryText.setVisibility(View.VISIBLE);
                    final TextView firstLabel = (TextView)fragment.getView().findViewById(R.id.first_label);
                    firstLabel.setVisibility(View.VISIBLE);
                    // Show the rings now that we know there is data.
                    fragment.showRings();
                    fragment.updateDayLabel();
                }
            }
        }

    }

    /**
     * Passed to updateValues as the upper value for this card, together with the unit "m".
     */
    private static int MAX_VALUE = 4000;

    /**
     * Seven view ids, one for each entry of the seven-value array given to updateValues.
     */
    private static int[] VIEWS = {
            R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6, R.id.day7
    };

    /**
     * Static so the static loader can read it; it is set in onCreateView, which runs before
     * onResume starts any loader.
     */
    private static int mHighlightColor;


    private WeeklySummaryLoader mLoader = null;

    /**
     * LAYOUT is an inherited field, assigned here before any lifecycle callback runs.
     */
    public WeeklyDistanceFragment() {
        super();
        LAYOUT = R.layout.omni_weeklysummaryfragment;
    }

    /**
     * Uses the device's current weekday, not a date from the loaded data; for example, on a
     * Wednesday Calendar returns WEDNESDAY and the label becomes day_label_wed.
     */
    private void updateDayLabel() {
        int labelId;
        switch(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                labelId = R.string.day_label_mon;
                break;
            case Calendar.TUESDAY:
                labelId = R.string.day_label_tue;
                break;
            case Calendar.WEDNESDAY:
                labelId = R.string.day_label_wed;
                break;
            case Calendar.THURSDAY:
                labelId = R.string.day_label_thu;
                break;
            case Calendar.FRIDAY:
                labelId = R.string.day_label_fri;
                break;
            case Calendar.SATURDAY:
                labelId = R.string.day_label_sat;
                break;
            case Calendar.SUNDAY:
                labelId = R.string.day_label_sun;
                break;
            default:
                labelId = R.string.day_label_unknown;
                break;
        }
        setLabel(labelId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);
        ((ImageView)v.findViewById(R.id.icon)).setImageResource(R.drawable.omni_ic_distance);
        mHighlightColor = getResources().getColor(R.color.distance_summary_highlight);
        setViews(VIEWS);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new task is needed on every resume because an AsyncTask instance can run only once.
        mLoader = new WeeklySummaryLoader(this);
        mLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPause() {
        // cancel(false) lets a background query that is already running finish, but its result is
        // then discarded.
        if(mLoader != null) {
            mLoader.cancel(false);
            mLoader = null;
        }
        super.onPause();
    }

}
