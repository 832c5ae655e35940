/*
 * Shows today's and yesterday's step counts as two progress bars on a daily counter card, each
 * scaled to MAX_STEPS. onStart launches a background load that reads the daily step history and
 * opens a cursor over the newest steps row; when it finishes, the counts are stored, the cursor is
 * watched for content changes, and the bars are redrawn. A content change closes the cursor and
 * reloads only today's count, keeping yesterday's. onStop cancels any pending load and releases
 * the cursor and observer, so this cycle restarts on every start.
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

public class StepCountFragment extends DailyCounterCardFragment {
    /**
     * Full-scale value shared by both bars.
     */
    private static final int MAX_STEPS = 8000;

    /**
     * Held only so its content observer can report changes to the steps table; its rows are never
     * read here.
     */
    private Cursor mCursor = null;
    private int mTodaySteps = 0;
    private int mYesterdaySteps = 0;
    private Database.Observer mCursorObserver = null;
    private AsyncTask mCursorLoader = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((ImageView)view.findViewById(R.id.icon)).setImageResource(R.drawable.omni_ic_steps);
        ProgressBar pb = (ProgressBar)view.findViewById(R.id.main_progress);
        pb.setProgressDrawable(getResources().getDrawable(R.drawable.omni_progressbar_step_mainbar));
        pb = (ProgressBar)view.findViewById(R.id.secondary_progress);
        pb.setProgressDrawable(getResources().getDrawable(R.drawable.omni_progressbar_previousday));
        ((TextView)view.findViewById(R.id.label)).setText(R.string.label_steps);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        loadCursor(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws with the counts currently held, which are the last loaded values or zero before
        // any load has finished.
        refreshUi();
    }

    @Override
    public void onStop() {
        // With cancel(false) a running doInBackground still finishes, but its cursor goes to
        // onCancelled, which closes it, instead of onPostExecute.
        if (mCursorLoader != null) {
            mCursorLoader.cancel(false);
            mCursorLoader = null;
        }
        releaseCursor();
        super.onStop();
    }

    private void releaseCursor() {
        if (mCursor != null) {
            // The observer is detached and stopped before the cursor closes, so no further change
            // callback can start another reload after the cursor is gone.
            if (mCursorObserver != null) {
                mCursor.unregisterContentObserver(mCursorObserver);
                mCursorObserver.stop();
                mCursorObserver = null;
            }
            mCursor.close();
            mCursor = null;
        }
    }

    /**
     * reload true fetches only one day of history and leaves mYesterdaySteps untouched; false
     * fetches two days and sets both counts.
     */
    private void loadCursor(final boolean reload) {
        if (mCursorLoader != null) {
            // Cancelling the earlier task sends its cursor to onCancelled for closing, so it
            // cannot overwrite the newer result.
            mCursorLoader.cancel(false);
        }
        mCursorLoader = new AsyncTask<Context, Object, Cursor>() {
            private int today = 0;
            private int yesterday = 0;

            @Override
            protected Cursor doInBackground(Context... params) {
                Context context = params[0];
                long now = System.currentTimeMillis();
                // Entry 0 is taken as today and entry 1 as yesterday; if the history has fewer
                // entries, the missing count stays 0.
                ContentValues[] data = Utils.getDailyStepsHistory(context, now, reload ? 1 : 2);
                if (data.length > 0) {
                    today = data[0].getAsInteger("steps");
                }
                if (data.length > 1) {
                    yesterday = data[1].getAsInteger("steps");
                }
                Database db = Database.getInstance(context);
                // Returns at most one row, the newest at or before now; it is used only as an
                // observation point for changes.
                return db.query("steps", new String[] { "steps" },
                        "timestamp <= " + Long.toString(now) + " ORDER BY timestamp DESC LIMIT 1");
            }

            @Override
            protected void onCancelled(Cursor result) {
                if (result != null) {
                    result.close();
                }
            }

            @Override
            protected void onPostExecute(Cursor result) {
                // Cleared first so a later onStop does not try to cancel a task that has already
                // finished.
                mCursorLoader = null;
                if (!reload) {
                    mYesterdaySteps = yesterday;
                }
                mTodaySteps = today;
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
        ProgressBar pb = (ProgressBar)getView().findViewById(R.id.main_progress);
        setAdjustedValues(pb, mTodaySteps, MAX_STEPS);
        pb = (ProgressBar)getView().findViewById(R.id.secondary_progress);
        setAdjustedValues(pb, mYesterdaySteps, MAX_STEPS);
        TextView txt = (TextView)getView().findViewById(R.id.main_text);
        // A count of 0 shows the "na" string instead of a number; other counts go through
        // Utils.commaFormatNumber.
        txt.setText(mTodaySteps > 0 ? Utils.commaFormatNumber(mTodaySteps) : getString(R.string.na));
    }

    private class CursorObserver extends Database.Observer {
        @Override
        public void onContentChange(boolean selfChange) {
            // Releasing first drops the old cursor and observer; reloading with reload true then
            // refreshes only today's count.
            releaseCursor();
            loadCursor(true);
        }
    }
}
