/*
 * Shows a four-week calorie summary card: on each resume it starts a background loader that
 * fetches weekly history and shows a loading state. It then fills the four week views with each
 * week's calorie value and restores the hidden labels and rings. The loader holds the fragment
 * only weakly and is cancelled in onPause, so a paused or discarded fragment never receives
 * results. The highlight color lives in a static field that onCreateView sets and the static
 * loader reads.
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

public class MonthlyCalorieFragment extends SummaryCardFragment {
    /**
     * Upper bound handed to updateValues alongside the four weekly calorie numbers.
     */
    private static int MAX_VALUE = 56000;

    private static int mHighlightColor;
    /**
     * Week view ids in display order; entry i shows data[i] from the loader.
     */
    private static int[] VIEWS = {R.id.week1, R.id.week2, R.id.week3, R.id.week4};
    private WeeklySummaryLoader mLoader = null;

    public MonthlyCalorieFragment() {
        super();
        LAYOUT = R.layout.omni_monthlysummaryfragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        ((ImageView)v.findViewById(R.id.icon)).setImageResource(R.drawable.omni_ic_cal);
        // Static so the static loader can read it; it is set here before onResume can start a
        // loader.
        mHighlightColor = getResources().getColor(R.color.calorie_summary_highlight);
        setViews(VIEWS);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh task on each resume; the thread-pool executor lets it run alongside other
        // AsyncTasks instead of queueing on the default serial one.
        mLoader = new WeeklySummaryLoader(this);
        mLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPause() {
        if (mLoader != null) {
            // cancel(false) lets running background work finish, but AsyncTask then skips
            // onPostExecute, so no late update reaches a paused fragment.
            mLoader.cancel(false);
            mLoader = null;
        }
        super.onPause();
    }

    private static class WeeklySummaryLoader extends AsyncTask {
        private WeakReference<MonthlyCalorieFragment> mFragmentRef = null;

        private WeeklySummaryLoader(MonthlyCalorieFragment fragment) {
            super();
            mFragmentRef  = new WeakReference<MonthlyCalorieFragment>(fragment);
        }

        @Override
        protected void onPreExecute() {
            MonthlyCalorieFragment fragment = mFragmentRef.get();

            if (fragment != null) {
                ((TextView)fragment.getView().findViewById(R.id.main_text)).setText(R.string.loading);
                TextView v = (TextView)fragment.getView().findViewById(R.id.secondary_text);
                v.setVisibility(View.INVISIBLE);
                v = (TextView)fragment.getView().findViewById(R.id.first_label);
                v.setVisibility(View.INVISIBLE);
                fragment.hideRings();
            }
        }
        @Override
        protected Object doInBackground(Object... params) {
            MonthlyCalorieFragment fragment = mFragmentRef.get();

            return (fragment == null) ? null : Utils.getWeeklyStepsHistory(fragment.getActivity(), System.currentTimeMillis(), 5);
        }
        @Override
        protected void onPostExecute(Object ret) {
            if (ret != null) {
                MonthlyCalorieFragment fragment = mFragmentRef.get();
                if (fragment != null) {
                    fragment.mLoader = null;
                    ContentValues[] results = (ContentValues[])ret;
                    int[] data = new int[4];
                    for (int i = 0; i < data.length; ++i) {
                        // The results must hold at least four entries, each with a "calories"
                        // integer, or indexing or unboxing fails.
                        data[i] = results[i].getAsInteger("calories");
                    }

                    fragment.updateValues(data, mHighlightColor, MAX_VALUE, null);
                    TextView v = (TextView)fragment.getView().findViewById(R.id.secondary_text);
                    v.setVisibility(View.VISIBLE);
                    v = (TextView)fragment.getView().findViewById(R.id.first_label);
                    v.setVisibility(View.VISIBLE);
                    fragment.showRings();
                }
            }
        }
    }
}
