/*
 * Shows calories for the last seven days as seven rings on a summary card, with the largest day
 * tinted and the average of the positive days as the main text. Each onResume starts a background
 * load of seven days of history. While it runs, the rings and secondary labels are hidden and a
 * loading string is shown. When it finishes, the values go to updateValues, the views reappear and
 * the label is set to the current weekday. onPause cancels the load.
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

public class WeeklyCalorieFragment extends SummaryCardFragment {

    private WeeklySummaryLoader mLoader;
    /**
     * Static, so it is shared by all instances and readable from the static loader class; it is
     * set again on every onCreateView.
     */
    private static int mHighlightColor;
    /**
     * Full scale for every ring and for the average rotation.
     */
    private static int MAX_VALUE = 8000;
    /**
     * One ring id per history entry, seven in all.
     */
    private static int[] VIEWS = {R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6, R.id.day7};

    public WeeklyCalorieFragment() {
        // Must be set here, before SummaryCardFragment.onCreateView inflates it.
        LAYOUT = R.layout.omni_weeklysummaryfragment;
        mLoader = null;
    }

    private void updateDayLabel() {
        int dayStringId;
        // Takes the weekday from the current time in the default time zone.
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_WEEK);
        switch (day) {
        case Calendar.SUNDAY:
            dayStringId = R.string.day_label_sun;
            break;
        case Calendar.MONDAY:
            dayStringId = R.string.day_label_mon;
            break;
        case Calendar.TUESDAY:
            dayStringId = R.string.day_label_tue;
            break;
        case Calendar.WEDNESDAY:
            dayStringId = R.string.day_label_wed;
            break;
        case Calendar.THURSDAY:
            dayStringId = R.string.day_label_thu;
            break;
        case Calendar.FRIDAY:
            dayStringId = R.string.day_label_fri;
            break;
        case Calendar.SATURDAY:
            dayStringId = R.string.day_label_sat;
            break;
        default:
            // DAY_OF_WEEK always yields one of the seven constants, so this branch is only a
            // fallback.
            dayStringId = R.string.day_label_unknown;
            break;
        }
        setLabel(dayStringId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((ImageView)view.findViewById(R.id.icon)).setImageResource(R.drawable.omni_ic_cal);
        mHighlightColor = getResources().getColor(R.color.calorie_summary_highlight);
        // Called after super.onCreateView, because that call resets the ring ids to an empty
        // array.
        setViews(VIEWS);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mLoader = new WeeklySummaryLoader(this);
        mLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPause() {
        if (mLoader != null) {
            // After cancel(false), onPostExecute does not run for this task, so a result arriving
            // after the pause is dropped.
            mLoader.cancel(false);
            mLoader = null;
        }
        super.onPause();
    }

    /**
     * Static, holding the fragment only through a weak reference so a pending task does not keep
     * it alive; each callback checks for null. The raw AsyncTask passes its result as Object.
     */
    private static class WeeklySummaryLoader extends AsyncTask {

        private WeakReference<WeeklyCalorieFragment> mFragmentRef = null;

        private WeeklySummaryLoader(WeeklyCalorieFragment fragment) {
            super();
            mFragmentRef = new WeakReference<WeeklyCalorieFragment>(fragment);
        }

        @Override
        protected void onPreExecute() {
            WeeklyCalorieFragment fragment = mFragmentRef.get();
            if (fragment != null) {
                ((TextView) fragment.getView().findViewById(R.id.main_text)).setText(R.string.loading);
                TextView textView = (TextView) fragment.getView().findViewById(R.id.secondary_text);
                textView.setVisibility(View.INVISIBLE);
                textView = (TextView) fragment.getView().findViewById(R.id.first_label);
                textView.setVisibility(View.INVISIBLE);
                fragment.hideRings();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            WeeklyCalorieFragment fragment = mFragmentRef.get();
            if (fragment != null) {
                // Requests seven days of history, taken at the current time.
                return Utils.getDailyStepsHistory(fragment.getActivity(),
                        System.currentTimeMillis(), 7);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result != null) {
                WeeklyCalorieFragment fragment = mFragmentRef.get();
                if (fragment != null) {
                    // Cleared so onPause does not cancel a task that has already finished.
                    fragment.mLoader = null;
                    ContentValues[] weekly = (ContentValues[]) result;
                    int[] values = new int[7];
                    for (int i = 0; i < values.length; i++) {
                        // Ring i gets the calories field of history entry i, for the first seven
                        // entries.
                        int entry = weekly[i].getAsInteger("calories");
                        values[i] = entry;
                    }
                    // A null label leaves the average text without a suffix.
                    fragment.updateValues(values, mHighlightColor, MAX_VALUE, null);
                    TextView textView = (TextView) fragment.getView().findViewById(R.id.secondary_text);
                    textView.setVisibility(View.VISIBLE);
                    textView = (TextView) fragment.getView().findViewById(R.id.first_label);
                    textView.setVisibility(View.VISIBLE);
                    fragment.showRings();
                    fragment.updateDayLabel();
                }
            }
        }
    }
}
