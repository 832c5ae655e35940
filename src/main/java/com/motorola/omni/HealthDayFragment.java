/*
 * Shows today's healthy minutes against a 30-minute goal as a ring and a countdown. onResume
 * starts DataLoader, which reads today's healthy_minutes off the main thread and passes them to
 * updateUi. The value is also kept in the static sLastData, so a newly created view starts from
 * the last known figure. updateUi sets the text at once and hands the ring to UpdateVisuals, which
 * draws an arc into a bitmap on Utils.SERIAL_EXECUTOR. Both tasks hold the fragment through weak
 * references, and onPause cancels them and frees the bitmap.
 */
package com.motorola.omni;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.targetnotif.R;

import java.lang.ref.WeakReference;

public class HealthDayFragment extends Fragment {
    /**
     * Ten minutes per segment, so three segments make up the 30-minute goal.
     */
    private static final int MAX_SEGMENTS = 3;
    private static final float FILL_BLOCK_THICKNESS = 85f;
    /**
     * Static and set in onCreateView before updateUi starts the first UpdateVisuals task, which
     * reads it on a background thread.
     */
    private static int FILL_COLOR;
    /**
     * Owned by the fragment once UpdateVisuals delivers it; recycled when it is replaced or on
     * pause.
     */
    private Bitmap mFillBitmap;


    private DataLoader mLoader = null;
    private UpdateVisuals mUpdateVisuals = null;


    /**
     * Shared by every instance of this fragment; it stays 0 until a DataLoader finishes.
     */
    private static int sLastData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.omni_healthday, null);
        FILL_COLOR = getResources().getColor(R.color.hearthealth_success);
        updateUi(v, sLastData);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        mLoader = new DataLoader(this);
        mLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPause() {
        if (mLoader != null) {
            mLoader.cancel(false);
            mLoader = null;
        }
        if (mUpdateVisuals != null) {
            mUpdateVisuals.cancel(true);
            mUpdateVisuals = null;
        }
        // The drawable is cleared from the ImageView first so that it no longer refers to the
        // bitmap being recycled.
        if (mFillBitmap != null) {
            ((ImageView) getView().findViewById(R.id.fill)).setImageDrawable(null);
            mFillBitmap.recycle();
            mFillBitmap = null;
        }
        super.onPause();
    }

    private void updateUi(View v, int minutes) {
        updateDataVisuals(minutes);
        updateText(v, minutes);

    }

    private void updateText(View v, int minutes) {

        // For 12 minutes this gives 1 segment and a difference of 2, so the text shows 18 minutes
        // remaining; at 30 or more minutes the difference is 0 or less and the done strings
        // appear.
        int segments = minutes / 10;
        int segmentDiff = MAX_SEGMENTS - segments;

        Resources res = getResources();
        if (segmentDiff <= 0) {//done
            TextView mainText = (TextView) v.findViewById(R.id.main_text);
            mainText.setText(res.getString(R.string.done));
            TextView remainingText = (TextView) v.findViewById(R.id.remaining_text);
            remainingText.setText(res.getString(R.string.mins_remaining_done));
        } else {
            int timeDiff = 30 - minutes;
            TextView mainText = (TextView) v.findViewById(R.id.main_text);
            mainText.setText(String.valueOf(timeDiff));
            TextView remainingText = (TextView) v.findViewById(R.id.remaining_text);
            remainingText.setText(res.getString(R.string.mins_remaining));
        }
    }

    private void updateDataVisuals(int minutes) {
        // cancel(true) may interrupt an earlier render; a cancelled task skips onPostExecute, so
        // only the newest task updates the view.
        if (mUpdateVisuals != null) {
            mUpdateVisuals.cancel(true);
        }
        mUpdateVisuals = new UpdateVisuals(this);
        mUpdateVisuals.executeOnExecutor(Utils.SERIAL_EXECUTOR, minutes);
    }

    private void drawSegments(int diameter, Paint p, Canvas canvas, int minutes) {
        // Values above 30 are clamped so that the sweep never exceeds a full circle.
        if (minutes >= 30) {
            minutes = 30;
        }
        // For 15 minutes the sweep is 15/30 × 360 = 180 degrees, drawn clockwise from the 3
        // o'clock position.
        float fillValue = ((float) minutes / 30) * 360;
        RectF rect = new RectF(0, 0, diameter, diameter);
        canvas.drawArc(rect, 0, fillValue, false, p);
    }


    private static class UpdateVisuals extends AsyncTask<Integer, Object, Pair<Bitmap, Drawable>> {
        private WeakReference<HealthDayFragment> mFragmentRef = null;

        private UpdateVisuals(HealthDayFragment fragment) {
            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Pair<Bitmap, Drawable> doInBackground(Integer... p) {
            HealthDayFragment fragment = mFragmentRef.get();
            if (fragment == null) {
                return null;
            }

            final int minutes = p[0];
            final int diameter =  (int) fragment.getResources().getDimension
                    (R.dimen.watch_screen_dimension_pixel);
            // Create a square bitmap the size of the watch screen.
            Bitmap bm = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            // Setup paint for the progress arc
            Paint p1 = new Paint();
            p1.setAntiAlias(true);
            p1.setStrokeCap(Paint.Cap.BUTT);
            p1.setStyle(Paint.Style.STROKE);
            p1.setStrokeWidth(FILL_BLOCK_THICKNESS);
            p1.setColor(FILL_COLOR);
            fragment.drawSegments(diameter, p1, canvas, minutes);

            // Create ArcMaskDrawable from bitmap.
            ArcMaskDrawable drawable = new ArcMaskDrawable(bm);
            drawable.setArcValues(0, 360);
            // The bitmap travels with the drawable so the fragment can recycle it later.
            return new Pair<>(bm, (Drawable) drawable);
        }
        @Override
        protected void onPostExecute(Pair<Bitmap, Drawable> result) {
            // A null result means the fragment was gone before drawing began.
            if (result == null) {
                return;
            }

            HealthDayFragment fragment = mFragmentRef.get();
            if (fragment == null || fragment.getView() == null) {
                return;
            }

            fragment.mUpdateVisuals = null;
            // The previous ring bitmap is recycled before the new one takes its place.
            if (fragment.mFillBitmap != null) {
                fragment.mFillBitmap.recycle();
            }
            fragment.mFillBitmap = result.first;
            ImageView view = (ImageView) fragment.getView().findViewById(R.id.fill);
            view.setImageDrawable(result.second);
        }
    }

    private static class DataLoader extends AsyncTask<Object, Object, Integer> {
        private WeakReference<HealthDayFragment> mFragmentRef = null;

        private DataLoader(HealthDayFragment fragment) {
            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Integer doInBackground(Object... p) {
            HealthDayFragment fragment = mFragmentRef.get();
            if (fragment == null) {
                return null;
            }
            // Requests one day of history; entry 0 supplies the minutes, and an empty history
            // leaves 0.
            ContentValues[] accu = Utils.getDailyStepsHistory(fragment
                    .getActivity(), System.currentTimeMillis(), 1);
            int val = 0;
            if (accu.length > 0) {
                val = accu[0].getAsInteger("healthy_minutes");
            }
            return val;
        }

        @Override
        protected void onPostExecute(Integer result) {
            HealthDayFragment fragment = mFragmentRef.get();
            if (fragment != null) {
                fragment.mLoader = null;
                fragment.updateUi(fragment.getView(), result);
                // Stored so that the next onCreateView can show this figure before its own load
                // completes.
                sLastData = result;
            }
        }
    }

}
