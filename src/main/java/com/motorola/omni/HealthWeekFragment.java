/*
 * Shows a week of health stats as a ring of seven day arcs, with a highlighted arc for today and a
 * count of days still needed. onCreateView draws at once from the static sLastData left by an
 * earlier load, and onResume starts DataLoader to read fresh stats. DataLoader's result goes
 * through updateUi to UpdateVisuals and UpdateDayFill, which render bitmaps off the main thread
 * and install them in the fill and day_fill views. Each task holds the fragment through a
 * WeakReference and writes back into its task and bitmap fields. onPause cancels any pending tasks
 * and recycles the bitmaps.
 */
package com.motorola.omni;

import android.app.Fragment;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class HealthWeekFragment extends Fragment {

    /**
     * Each day's slot spans about 51.4 degrees, so seven slots cover 7 × 51.4 = 359.8 degrees; the
     * 0.7 offset and the 50-degree fill leave a 1.4-degree gap between neighbouring arcs.
     */
    private static final float START_ANGLE_MULTIPLIER = 51.399998f;
    private static final float START_ANGLE_OFFSET = 0.7f;
    private static final float DAY_START_ANGLE_MULTIPLIER = 51.4f;
    private static final float FILL_BLOCK_DAY = 50.0f;

    private static final float FILL_BLOCK_DEGREE = 16.4f;
    private static final float FILL_BLOCK_GAP = 0.4f;
    private static final float FILL_BLOCK_THICKNESS = 87f;

    private static final float FILL_BLOCK_DAY_GAP = 1.4f;
    private static final float FILL_BLOCK_DAY_THICKNESS = 42f;

    /**
     * Read by drawDay and UpdateDayFill on background threads, so they have to be set before any
     * drawing task starts; onCreateView sets them before it calls updateUi.
     */
    private static int COLOR_SUCCESS;
    private static int COLOR_FAIL;
    private static int COLOR_DAY;

    /**
     * The last stats delivered by DataLoader, shared across instances so a recreated view starts
     * from the previous map instead of blank; onCreateView puts an empty map here when it is null.
     */
    private static Map<Integer, Integer> sLastData;

    private Bitmap mFillBitmap;
    private Bitmap mDayFillBitmap;

    private DataLoader mLoader = null;
    private UpdateVisuals mUpdateVisuals = null;
    private UpdateDayFill mUpdateDayFill = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.omni_healthweek, null);
        final Resources res = getResources();

        COLOR_SUCCESS = res.getColor(R.color.hearthealth_success);
        COLOR_FAIL = res.getColor(R.color.hearthealth_fail);
        COLOR_DAY = res.getColor(R.color.hearthealth_currentday);

        if (sLastData == null) {
            sLastData = new HashMap<Integer, Integer>();
        }

        // With an empty map the text shows 5 days remaining and the ring draws no arcs until
        // DataLoader returns.
        updateUi(view, sLastData);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new loader is started on each resume; THREAD_POOL_EXECUTOR lets the read run alongside
        // the serial executor that the drawing tasks share.
        mLoader = new DataLoader(this);
        mLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPause() {
        if (mLoader != null) {
            // cancel(false) lets a running read finish, but AsyncTask then skips onPostExecute, so
            // no result reaches the paused view.
            mLoader.cancel(false);
            mLoader = null;
        }
        if (mUpdateVisuals != null) {
            mUpdateVisuals.cancel(true);
            mUpdateVisuals = null;
        }
        if (mUpdateDayFill != null) {
            mUpdateDayFill.cancel(true);
            mUpdateDayFill = null;
        }
        // The ImageView is cleared before the recycle so it never draws a recycled bitmap.
        if (mFillBitmap != null) {
            ((ImageView) getView().findViewById(R.id.fill)).setImageDrawable(null);
            mFillBitmap.recycle();
            mFillBitmap = null;
        }
        if (mDayFillBitmap != null) {
            ((ImageView) getView().findViewById(R.id.day_fill)).setImageDrawable(null);
            mDayFillBitmap.recycle();
            mDayFillBitmap = null;
        }
        super.onPause();
    }

    /**
     * A null map, which DataLoader returns when its fragment is gone, skips the ring and text but
     * still refreshes today's highlight.
     */
    private void updateUi(View v, Map<Integer, Integer> healthData) {
        if (healthData != null) {
            updateDataVisuals(v, healthData);
        }
        updateDayLabel();
    }

    /**
     * Counts days with 30 or more minutes: values 30, 29 and 60 give 2, and null gives 0.
     */
    private int getCompletionCount(Map<Integer, Integer> healthData) {
        int count = 0;
        if (healthData != null) {
            for (Integer value : healthData.values()) {
                if (value >= 30) {
                    count++;
                }
            }
        }
        return count;
    }

    private void updateDataVisuals(View v, Map<Integer, Integer> healthData) {

        int completionCount = getCompletionCount(healthData);
        updateText(v, completionCount);

        // Cancelling the previous render keeps an older map from replacing the ring after this
        // newer one.
        if (mUpdateVisuals != null) {
            mUpdateVisuals.cancel(true);
        }
        mUpdateVisuals = new UpdateVisuals(this);
        mUpdateVisuals.executeOnExecutor(Utils.SERIAL_EXECUTOR, healthData);


    }

    /**
     * With 5 as the target, 3 successes show "2" with the days_remaining label; 5 or more switch
     * to the done text, with the count (for example 6) formatted into days_remaining_done.
     */
    private void updateText(View v, int completionCount) {
        int daysRemaining = 5 - completionCount;
        final Resources res = getResources();
        if (daysRemaining <= 0) {
            ((TextView) v.findViewById(R.id.main_text)).setText(res.getString(R.string.done));
            ((TextView) v.findViewById(R.id.remaining_text)).setText(res.
                    getString(R.string.days_remaining_done, completionCount));
        } else {
            ((TextView) v.findViewById(R.id.main_text)).
                    setText(String.valueOf(daysRemaining));
            ((TextView) v.findViewById(R.id.remaining_text)).setText(res.
                    getString(R.string.days_remaining));
        }
    }

    /**
     * Draws one day's arc into the shared canvas; day is a Calendar DAY_OF_WEEK constant, mapped
     * so Monday takes the first slot and Sunday the last, and an unknown value falls back to
     * Monday's slot.
     */
    private void drawDay(int screenSize, Paint p, Canvas canvas, int day, int value) {
        int dayPos;
        switch (day) {
            case Calendar.MONDAY:
                dayPos = 0;
                break;
            case Calendar.TUESDAY:
                dayPos = 1;
                break;
            case Calendar.WEDNESDAY:
                dayPos = 2;
                break;
            case Calendar.THURSDAY:
                dayPos = 3;
                break;
            case Calendar.FRIDAY:
                dayPos = 4;
                break;
            case Calendar.SATURDAY:
                dayPos = 5;
                break;
            case Calendar.SUNDAY:
                dayPos = 6;
                break;
            default:
                dayPos = 0;
                break;
        }

        // For Wednesday, 51.399998 × 2 + 0.7 ≈ 103.5 degrees, measured clockwise from the 3
        // o'clock position as Canvas.drawArc does.
        float startAngle = (START_ANGLE_MULTIPLIER * dayPos) + START_ANGLE_OFFSET;

        int valueToDraw = value;
        // Minutes are capped at 30 so a full day never sweeps past its 50-degree slot; below 30,
        // today's partial arc still uses the success color, while every other day uses the fail
        // color.
        if (value >= 30) {
            valueToDraw = 30;
            p.setColor(COLOR_SUCCESS);
        } else {
            int numDateDay = getCurrentDay();
            if (day == numDateDay) {
                p.setColor(COLOR_SUCCESS);
            } else {
                p.setColor(COLOR_FAIL);
            }
        }

        // 15 minutes gives 50 × 15 / 30 = 25 degrees, and 0 minutes draws an empty arc.
        float sweep = FILL_BLOCK_DAY * ((float) valueToDraw / 30.0f);
        canvas.drawArc(new RectF(0f, 0f, screenSize, screenSize), startAngle,
                sweep, false, p);

    }

    /**
     * Loads the week map on a pool thread and passes it to updateUi and sLastData; the fragment is
     * read again from the reference in onPostExecute because it may have been collected in the
     * meantime.
     */
    private static class DataLoader extends AsyncTask<Object, Object, Map<Integer, Integer>> {
        // using weakreference to avoid memory leak warning
        private WeakReference<HealthWeekFragment> mFragmentRef = null;

        private DataLoader(HealthWeekFragment fragment) {
            mFragmentRef = new WeakReference<HealthWeekFragment>(fragment);
        }

        @Override
        protected Map<Integer, Integer> doInBackground(Object[] params) {
            HealthWeekFragment fragment = mFragmentRef.get();
            if (fragment == null) return null;
            long time = System.currentTimeMillis();

            return Utils.getWeeklyHealthStats(fragment.getActivity(), time);
        }

        @Override
        protected void onPostExecute(Map<Integer, Integer> result) {
            HealthWeekFragment fragment = mFragmentRef.get();
            if (fragment == null) {
                return;
            }
            // Clearing mLoader before updateUi marks the load as finished, so onPause has nothing
            // left to cancel.
            fragment.mLoader = null;
            fragment.updateUi(fragment.getView(), result);
            // Stored after the update so the next created view starts from this result; a null
            // result is stored as null and replaced by an empty map in onCreateView.
            sLastData = result;
        }
    }

    private static class UpdateVisuals extends
            AsyncTask<Map<Integer, Integer>, Object, Pair<Bitmap, Drawable>> {
        // using weakreference to avoid memory leak warning
        private WeakReference<HealthWeekFragment> mFragmentRef = null;

        private UpdateVisuals(HealthWeekFragment fragment) {
            mFragmentRef = new WeakReference<HealthWeekFragment>(fragment);
        }

        @Override
        protected Pair<Bitmap, Drawable> doInBackground(Map<Integer, Integer>... params) {
            HealthWeekFragment fragment = mFragmentRef.get();
            if (fragment == null) return null;

            Map<Integer, Integer> healthData = params[0];

            final Resources res = fragment.getResources();
            int size = (int) res.getDimension(R.dimen.watch_screen_dimension_pixel);

            Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);

            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setStrokeCap(Paint.Cap.BUTT);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(FILL_BLOCK_THICKNESS);

            for (Map.Entry<Integer, Integer> day : healthData.entrySet()) {
                fragment.drawDay(size, p, canvas, day.getKey(), day.getValue());
            }

            ArcMaskDrawable dd = new ArcMaskDrawable(bm);
            dd.setArcValues(0, 360);
            return Pair.create(bm, (Drawable) dd);
        }

        @Override
        protected void onPostExecute(Pair<Bitmap, Drawable> visuals) {
            // A null result comes from a fragment that was collected during doInBackground.
            if (visuals == null) return;
            HealthWeekFragment fragment = mFragmentRef.get();
            if (fragment == null || fragment.getView() == null) {
                return;
            }
            fragment.mUpdateVisuals = null;
            // Recycles the previous ring bitmap before the new one takes its place in mFillBitmap
            // and in the fill view.
            if (fragment.mFillBitmap != null) {
                fragment.mFillBitmap.recycle();
            }
            fragment.mFillBitmap = visuals.first;
            ImageView imageView =
                    (ImageView) fragment.getView().findViewById(R.id.fill);
            imageView.setImageDrawable(visuals.second);
        }
    }

    /**
     * Draws today's highlight as a 50-degree arc at the slot given by dayPos, on a bitmap sized by
     * day_ring_size_pixel, with a 42-pixel stroke in COLOR_DAY.
     */
    private static class UpdateDayFill extends AsyncTask<Integer, Object, Pair<Bitmap, Drawable>> {
        // using weakreference to avoid memory leak warning
        private WeakReference<HealthWeekFragment> mFragmentRef = null;

        private UpdateDayFill(HealthWeekFragment fragment) {
            mFragmentRef = new WeakReference<HealthWeekFragment>(fragment);
        }

        @Override
        protected Pair<Bitmap, Drawable> doInBackground(Integer... dayPos) {
            HealthWeekFragment fragment = mFragmentRef.get();
            if (fragment == null) return null;

            // For Friday (dayPos 4), 51.4 × 4 + 0.7 = 206.3 degrees, within a small fraction of
            // drawDay's start angle for that day.
            float startAngle = (DAY_START_ANGLE_MULTIPLIER * dayPos[0]) + START_ANGLE_OFFSET;

            final Resources res = fragment.getResources();
            int size = (int) res.getDimension(R.dimen.day_ring_size_pixel);

            Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);

            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setStrokeCap(Paint.Cap.BUTT);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(FILL_BLOCK_DAY_THICKNESS);
            p.setColor(COLOR_DAY);

            float sweep = FILL_BLOCK_DAY;
            canvas.drawArc(new RectF(0f, 0f, size, size), startAngle,
                    sweep, false, p);

            ArcMaskDrawable dd = new ArcMaskDrawable(bm);
            dd.setArcValues(0, 360);

            return Pair.create(bm, (Drawable) dd);
        }

        @Override
        protected void onPostExecute(Pair<Bitmap, Drawable> visuals) {
            if (visuals == null) return;
            HealthWeekFragment fragment = mFragmentRef.get();
            if (fragment == null || fragment.getView() == null) {
                return;
            }
            // The same hand-off as UpdateVisuals: the finished task clears itself, and its bitmap
            // replaces and recycles the previous day fill.
            fragment.mUpdateDayFill = null;
            if (fragment.mDayFillBitmap != null) {
                fragment.mDayFillBitmap.recycle();
            }
            fragment.mDayFillBitmap = visuals.first;
            ImageView imageView =
                    (ImageView) fragment.getView().findViewById(R.id.day_fill);
            imageView.setImageDrawable(visuals.second);

        }

    }

    /**
     * Maps today to slot 0 (Monday) through 6 (Sunday) and restarts UpdateDayFill with it,
     * cancelling any render still pending; an unmatched value gives -1 and no render.
     */
    private void updateDayLabel() {
        int dayPos;
        switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                dayPos = 0;
                break;
            case Calendar.TUESDAY:
                dayPos = 1;
                break;
            case Calendar.WEDNESDAY:
                dayPos = 2;
                break;
            case Calendar.THURSDAY:
                dayPos = 3;
                break;
            case Calendar.FRIDAY:
                dayPos = 4;
                break;
            case Calendar.SATURDAY:
                dayPos = 5;
                break;
            case Calendar.SUNDAY:
                dayPos = 6;
                break;
            default:
                dayPos = -1;
                break;
        }

        if (dayPos >= 0) {
            if (mUpdateDayFill != null) {
                mUpdateDayFill.cancel(true);
            }
            mUpdateDayFill = new UpdateDayFill(this);
            mUpdateDayFill.executeOnExecutor(Utils.SERIAL_EXECUTOR, dayPos);
        }
    }

    /**
     * Returns a Calendar DAY_OF_WEEK constant, the same form as the stats map keys, so drawDay can
     * compare it with day directly.
     */
    private int getCurrentDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }
}
