/*
 * Shows today's calories against an 8000-calorie scale on the main bar and yesterday's on the
 * secondary bar, with today's count as text. onStart begins a background load that reads the daily
 * history and opens a cursor on the newest steps row. onPostExecute stores the numbers, registers
 * an observer on that cursor and redraws. When the data changes, the observer drops the cursor and
 * loads again; onStop cancels any load and releases the cursor.
 */
package com.motorola.omni;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.motorola.targetnotif.R;

public class CaloriesFragment extends DailyCounterCardFragment {
    /**
     * Full scale of both bars: 2000 calories fills 25 percent, and 8000 or more fills the whole
     * bar.
     */
    private static final int MAX_CALORIES = 8000;

    /**
     * Held only so that an observer can be registered on it; its rows are never read here.
     */
    private Cursor mCursor = null;
    private int mTodayCalories = 0;
    private int mYesterdayCalories = 0;
    private Database.Observer mCursorObserver = null;
    private AsyncTask mCursorLoader = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        ImageView image = (ImageView)v.findViewById(R.id.icon);
        image.setImageResource(R.drawable.omni_ic_cal);
        ProgressBar mainProgressBar = (ProgressBar)v.findViewById(R.id.main_progress);
        mainProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.omni_progressbar_calorie_mainbar));
        ProgressBar secondaryProgressBar = (ProgressBar)v.findViewById(R.id.secondary_progress);
        secondaryProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.omni_progressbar_previousday));
        TextView textView = (TextView)v.findViewById(R.id.label);
        textView.setText(R.string.label_calories);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        loadCursor(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the current fields, which may still hold earlier values while the load
        // started in onStart is running.
        refreshUi();
    }

    @Override
    public void onStop() {
        // cancel(false) does not interrupt doInBackground; if that still returns a cursor,
        // onCancelled closes it.
        if (mCursorLoader != null) {
            mCursorLoader.cancel(false);
            mCursorLoader = null;
        }
        releaseCursor();
        super.onStop();
    }

    private void releaseCursor() {
        if (mCursor != null) {
            // The observer is unregistered and stopped before the cursor closes, and both fields
            // are nulled, so a second call does nothing.
            if (mCursorObserver != null) {
                mCursor.unregisterContentObserver(mCursorObserver);
                mCursorObserver.stop();
                mCursorObserver = null;
            }
            mCursor.close();
            mCursor = null;
        }
    }

    private void loadCursor(final boolean reload) {
        // A superseded task is cancelled, so its result goes to onCancelled, which closes the
        // cursor, and not to onPostExecute.
        if (mCursorLoader != null) {
            mCursorLoader.cancel(false);
        }
        mCursorLoader = new AsyncTask<Context,Object,Cursor>() {
            private int today = 0;
            private int yesterday = 0;

            @Override
            protected Cursor doInBackground(Context... p) {
                Context c = p[0];
                long time = System.currentTimeMillis();
                // A reload asks for one day and a first load for two; entry 0 is taken as today
                // and entry 1 as yesterday, each staying 0 when missing.
                ContentValues[] accu = Utils.getDailyStepsHistory(c, time, reload ? 1 : 2);
                if (accu.length > 0) {
                    today = accu[0].getAsInteger("calories");
                }
                if (accu.length > 1) {
                    yesterday = accu[1].getAsInteger("calories");
                }
                Database db = Database.getInstance(c);
                return db.query("steps", new String[]{"calories"},"timestamp <= "+Long.toString(time)+" ORDER BY timestamp DESC LIMIT 1");
            }

            @Override
            protected void onCancelled(Cursor result) {
                if (result != null) {
                    result.close();
                }
            }

            @Override
            protected void onPostExecute(Cursor result) {
                // Cleared first so that onStop does not cancel a task that has already finished.
                mCursorLoader = null;
                // A reload fetched no yesterday entry, so the yesterday value from the first load
                // is kept.
                if (!reload) {
                    mYesterdayCalories = yesterday;
                }
                mTodayCalories = today;
                mCursor = result;
                if (mCursor != null) {
                    mCursorObserver = new CursorObserver();
                    mCursor.registerContentObserver(mCursorObserver);
                }
                refreshUi();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
    }

    private void refreshUi() {
        ProgressBar mainProgressBar = (ProgressBar)getView().findViewById(R.id.main_progress);
        setAdjustedValues(mainProgressBar, mTodayCalories, MAX_CALORIES);
        ProgressBar secondaryProgressBar = (ProgressBar)getView().findViewById(R.id.secondary_progress);
        setAdjustedValues(secondaryProgressBar, mYesterdayCalories, MAX_CALORIES);

        TextView textView = (TextView)getView().findViewById(R.id.main_text);
        // Zero calories shows the not-available string instead of a number.
        textView.setText(mTodayCalories > 0 ? Utils.commaFormatNumber(mTodayCalories) : getString(R.string.na));
    }

    private class CursorObserver extends Database.Observer {
        @Override
        public void onContentChange(boolean selfChange) {
            // Releasing first takes this observer off the old cursor before the reload registers a
            // new observer on the fresh one.
            releaseCursor();
            loadCursor(true);
        }
    }
}
