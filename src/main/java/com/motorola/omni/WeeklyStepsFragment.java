/*
 * Shows the step count for each of the last seven days on a summary card, using the same loader
 * pattern as the weekly distance card. Each resume starts a fresh WeeklySummaryLoader. It shows a
 * loading state, reads seven daily records off the main thread, then passes their "steps" values,
 * the step highlight color and a maximum of 8000 to updateValues. Each pause cancels the pending
 * loader.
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
 * Displays the steps taken on each of the past 7 days.
 */
public class WeeklyStepsFragment extends SummaryCardFragment {

    /**
     * AsyncTask that loads the past week's history.
     */
    private static class WeeklySummaryLoader extends AsyncTask {
        /**
         * Holds the fragment weakly, so a background load cannot keep a finished fragment alive;
         * get() may return null in any callback.
         */
        private WeakReference<WeeklyStepsFragment> mFragmentRef = null;

        private WeeklySummaryLoader(WeeklyStepsFragment fragment) {
            mFragmentRef = new WeakReference<WeeklyStepsFragment>(fragment);
        }

        /**
         * Called on the main thread from executeOnExecutor in onResume, when the view hierarchy
         * already exists; it hides the secondary text, the first label and the rings until data
         * arrives.
         */
        @Override
        protected void onPreExecute() {
            final WeeklyStepsFragment fragment = mFragmentRef.get();
            if (fragment != null) {
                // Set the text to loading.
                ((TextView)fragment.getView().findViewById(R.id.main_text)).setText(R.string.loading);
                ((TextView)fragment.getView().findViewById(R.id.secondary_text)).setVisibility(View.INVISIBLE);
                final TextView firstLabel = (TextView)fragment.getView().findViewById(R.id.first_label);
                firstLabel.setVisibility(View.INVISIBLE);
                // Hide the rings until we have data.
                fragment.hideRings();
            }
        }

        /**
         * The fetch needs the activity as its context, so it returns null when the fragment has
         * already gone.
         */
        @Override
        protected Object doInBackground(Object... params) {
            final WeeklyStepsFragment fragment = mFragmentRef.get();
            return fragment == null ? null :
                Utils.getDailyStepsHistory(fragment.getActivity(), System.currentTimeMillis(), 7);
        }

        /**
         * Not called after cancel(), and it does nothing for a null result, so the card keeps its
         * loading text in that case.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (result != null) {
                final WeeklyStepsFragment fragment = mFragmentRef.get();
                if (fragment != null) {
                    // Dropped here so onPause does not try to cancel a task that has completed.
                    fragment.mLoader = null;
                    final ContentValues[] weeklySteps = (ContentValues[])result;
                    final int[] dailySteps = new int[7];
                    // Reads "steps" from each of the first seven records; each must exist and hold
                    // an integer-convertible value.
                    for(int i = 0; i < dailySteps.length; i++) {
                        dailySteps[i] = weeklySteps[i].getAsInteger("steps");
                    }
                    // The unit argument is null here, unlike the "m" passed by the distance card.
                    fragment.updateValues(dailySteps, mHighlightColor, MAX_VALUE, null);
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
     * Upper value given to updateValues for the step card, twice the distance card's 4000.
     */
    private static int MAX_VALUE = 8000;

    private static int[] VIEWS = {
            R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6, R.id.day7
    };

    /**
     * Static field that the static loader reads; it is assigned in onCreateView, which the
     * lifecycle runs before onResume.
     */
    private static int mHighlightColor;


    private WeeklySummaryLoader mLoader = null;

    public WeeklyStepsFragment() {
        super();
        LAYOUT = R.layout.omni_weeklysummaryfragment;
    }

    /**
     * Picks the label from today's weekday; for example, a Sunday gives Calendar.SUNDAY and so
     * day_label_sun.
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
        ((ImageView)v.findViewById(R.id.icon)).setImageResource(R.drawable.omni_ic_steps);
        mHighlightColor = getResources().getColor(R.color.step_summary_highlight);
        setViews(VIEWS);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // AsyncTask instances are single-use, so each resume creates a new one.
        mLoader = new WeeklySummaryLoader(this);
        mLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPause() {
        // A null field means no load is pending, because it is cleared both here and when a result
        // is delivered.
        if(mLoader != null) {
            mLoader.cancel(false);
            mLoader = null;
        }
        super.onPause();
    }

}
