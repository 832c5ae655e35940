/*
 * Shows heart-rate samples from the last hours as coloured ticks around a circle, with the share
 * of time spent in each zone. On resume, a DataLoader task fetches the day's samples on the thread
 * pool. Its onPostExecute keeps the newest 144 entries and passes them to updateDataCircle, which
 * starts an UpdateDataCircle task on Utils.SERIAL_EXECUTOR. That task draws the ticks into a
 * bitmap and computes zone percentages, and its onPostExecute puts them into the primary_arc image
 * and the three labels. Both tasks hold the fragment only weakly, and onPause cancels them and
 * recycles the shown bitmap.
 */
package com.motorola.omni;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.targetnotif.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Displays the summary of HR for previous 12 hrs
 */
public class HeartRateSummaryFragment extends Fragment {

    private static final float HOURS_TO_SHOW = 12f;

    /**
     * Each tick sweeps this many degrees. Half of it is subtracted from a sample's start angle so
     * the tick is centred on the sample's time.
     */
    private static float TICK_DEGREE = .7f;
    private static float ROTATION_OFFSET = TICK_DEGREE / 2.0f;

     /**
      * A tick's stroke width is this padding plus up to TICK_SIZE_RANGE scaled by the value, so
      * widths run from 28 to 132.
      */
     private static int TICK_SIZE_PADDING = 28;
     private static int TICK_SIZE_RANGE = 104;
     private static int TICK_SIZE_FULL_BAR = TICK_SIZE_PADDING +
     TICK_SIZE_RANGE;

    /**
     * Bitmap behind the drawable now shown in primary_arc. The fragment owns it and recycles it
     * when a new result replaces it or on pause.
     */
    private Bitmap mWorkingBitmap;

    /**
     * Zone colours are static and filled in onCreateView. getColor reads them from the drawing
     * thread, so they stay 0 until a view has been created.
     */
    private static int RESTING_COLOR;
    private static int NORMAL_COLOR;
    private static int ACTIVE_COLOR;

    private DataLoader mLoader = null;
    private UpdateDataCircle mUpdateDataCircle = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.omni_heartratesummary, null);
        // Labels read 0% until the first drawing task delivers its percentages.
        setPercentageTextValues(view, new int[] { 0, 0, 0 });
        RESTING_COLOR = getResources().getColor(R.color.heartrate_resting);

        NORMAL_COLOR = getResources().getColor(R.color.heartrate_normal);
        ACTIVE_COLOR = getResources().getColor(R.color.heartrate_active);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new loader starts on every resume, so the circle is rebuilt each time the fragment
        // returns to the foreground.
        mLoader = new DataLoader(this);
        mLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPause() {
        if (mLoader != null) {
            // cancel(false) lets a running load finish but suppresses onPostExecute, so no drawing
            // is started after the pause.
            mLoader.cancel(false);
            mLoader = null;
        }

        if (mUpdateDataCircle != null) {
            // Interrupting the drawing task also suppresses its onPostExecute, so its bitmap never
            // reaches the view.
            mUpdateDataCircle.cancel(true);
            mUpdateDataCircle = null;
        }
        // The image is cleared before recycling so the ImageView never draws a recycled bitmap.
        if (mWorkingBitmap != null) {
            ((ImageView) getView().findViewById(R.id.primary_arc)).setImageDrawable(null);
            mWorkingBitmap.recycle();
            mWorkingBitmap = null;
        }

        super.onPause();
    }

    private void updateDataCircle(HeartUtils.HRDataItem[] data) {
        // With nothing to draw, the previous circle and labels stay as they are.
        if (data == null || data.length <= 0) {
            return;
        }

        // Cancelling the older task means only the newest data set reaches the view.
        if (mUpdateDataCircle != null) {
            mUpdateDataCircle.cancel(true);
        }

        mUpdateDataCircle = new UpdateDataCircle(this);
        mUpdateDataCircle.executeOnExecutor(Utils.SERIAL_EXECUTOR, data);
    }

    /**
     * Both bounds are inclusive. With the default age of 35, valid values run from 40 to 185.
     */
    private boolean isDataValid(int data) {
        boolean retVal = true;

        if (data < HeartUtils.HR_RESTING_LOWERBOUND || data > HeartUtils.HR_ACTIVE_UPPERBOUND) {
            retVal = false;
        }

        return retVal;
    }

    public static class DataLoader extends AsyncTask<Object, Object, HeartUtils.HRDataItem[]> {
        private WeakReference<HeartRateSummaryFragment> mFragmentRef = null;

        private DataLoader(HeartRateSummaryFragment fragment) {
            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            HeartRateSummaryFragment fragment = mFragmentRef.get();
        }

        @Override
        protected HeartUtils.HRDataItem[] doInBackground(Object... args) {
            HeartUtils.HRDataItem[] retVal = null;
            HeartRateSummaryFragment fragment = mFragmentRef.get();
            if (null != fragment) {
                Activity context = fragment.getActivity();
                retVal = Utils.getDailyHeartRateData(context, System.currentTimeMillis());
            }
            return retVal;
        }

        @Override
        protected void onPostExecute(HeartUtils.HRDataItem[] result) {
            HeartRateSummaryFragment fragment = mFragmentRef.get();
            if (null != fragment) {
                // Clearing the field once the loader finishes stops onPause from cancelling a task
                // that is already done.
                fragment.mLoader = null;
                HeartUtils.HRDataItem[] data = stripToShowableDataSet(result);
                fragment.updateDataCircle(data);
            }
        }
    }

    private static class UpdateDataCircle extends AsyncTask<HeartUtils.HRDataItem[], Object, Object[]> {
        private WeakReference<HeartRateSummaryFragment> mFragmentRef = null;

        private UpdateDataCircle(HeartRateSummaryFragment fragment) {
            mFragmentRef = new WeakReference<>(fragment);
        }

        /**
         *
         * @param params Array of HRDataItem[] containing the data for the wrapping arc
         * @return Object[] containing
         *      [0] Bitmap - result bitmap
         *      [1] ArcMaskDrawable - arc containing bitmap
         *      [2] int[] - percentages
         *
         */
        @Override
        protected Object[] doInBackground(HeartUtils.HRDataItem[]... params) {
            Object[] retVal = null;
            HeartRateSummaryFragment fragment = mFragmentRef.get();
            if (null == fragment) {
                return null;
            }

            HeartUtils.HRDataItem[] data = params[0];
            // The bitmap is a square the size of the watch screen. The arc oval fills it, so each
            // stroke is centred on the edge, and only its inner half is visible, growing inward.
            int diameter = (int) fragment.getResources().getDimension(R.dimen.watch_screen_dimension_pixel);
            Bitmap bm = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            Paint p = new Paint();
            p.setAntiAlias(true);
            // BUTT caps end each tick exactly at its sweep, so neighbouring ticks do not bulge
            // into each other.
            p.setStrokeCap(Paint.Cap.BUTT);
            p.setStyle(Paint.Style.STROKE);

            RectF rect = new RectF(0, 0, diameter, diameter);
            float startAngle;
            for (HeartUtils.HRDataItem item : data) {
                // The start angle comes from the sample's time on a 12-hour dial. For 3:30 it is
                // (3*60+30)/720*360 = 105 degrees; minus 0.35 gives a tick from 104.65 to 105.35.
                startAngle = HeartUtils.getStartAngleFromTime(item.getTimestamp());
                startAngle -= ROTATION_OFFSET;

                // Samples outside the valid range draw nothing and leave a gap in the circle.
                if (fragment.isDataValid(item.getData())) {
                    p.setColor(fragment.getColor(item.getData()));
                    // For 92 bpm: 92/220 = 0.418, times 104 is 43.5, truncated to 43, plus 28
                    // gives a stroke width of 71.
                    int value = convertDataToScale(item.getData());
                    p.setStrokeWidth(value);
                    canvas.drawArc(rect, startAngle, TICK_DEGREE, false, p);
                }
            }

            ArcMaskDrawable d = new ArcMaskDrawable(bm);
            d.setArcValues(0, 360);

            int[] percentages = calculatePercentages(data);
            // onPostExecute reads this array by position, so the order bitmap, drawable,
            // percentages must be kept.
            retVal = new Object[]{
              bm,
                d,
                percentages
            };

            return retVal;
        }

        @Override
        protected void onPostExecute(Object[] result) {
            // The result is null when the fragment was gone as the task started.
            if (null != result) {
                HeartRateSummaryFragment fragment = mFragmentRef.get();
                // The view check covers a fragment whose view was destroyed while the task ran.
                if (null != fragment && fragment.getView() != null) {
                    fragment.mUpdateDataCircle = null;
                    if (fragment.mWorkingBitmap != null) {
                        fragment.mWorkingBitmap.recycle();
                    }
                    // The fragment now owns the new bitmap, so the next result or onPause can
                    // recycle it.
                    fragment.mWorkingBitmap = (Bitmap) result[0];
                    ImageView imageView = (ImageView)fragment.getView().findViewById(R.id.primary_arc);
                    imageView.setImageDrawable((Drawable)result[1]);
                    setPercentageTextValues(fragment.getView(), (int[])result[2]);
                }
            }
        }
    }

    /**
     * Takes a supersize data set and only returns the most recent 12 hours
     */
    private static HeartUtils.HRDataItem[] stripToShowableDataSet(HeartUtils.HRDataItem[] input) {
        // The tail of the input is kept, which assumes samples run oldest first. With 288 samples,
        // lengthDiff is 144 and input[144..287] is copied. With 144 or fewer, the input array
        // itself is returned.
        final int SHOW_DATA_SIZE = 12 * 12; // hours * num_samples_per_hour
        HeartUtils.HRDataItem[] retVal = new HeartUtils.HRDataItem[SHOW_DATA_SIZE];
        final int lengthDiff = input.length - retVal.length;
        if (lengthDiff > 0) {
            for (int i = 0; i < retVal.length; i++) {
                retVal[i] = new HeartUtils.HRDataItem(input[lengthDiff+i].getData(), input[lengthDiff+i].getTimestamp());
            }
        } else {
            retVal = input;
        }

        return retVal;
    }

    /**
     * The value is clamped to 0..220 and mapped linearly onto the stroke width: 0 gives 28 and 220
     * gives 132.
     */
    private static int convertDataToScale(final int data) {
        float workingData = data;

        if (workingData < 0) {
            workingData = 0;
        }

        if (workingData > 220) {
            workingData = 220;
        }

        float percentage = workingData / 220f;

        if(percentage > 1) {
            percentage = 1;
        }

        float growth = percentage * TICK_SIZE_RANGE;
        int retVal = TICK_SIZE_PADDING+(int)growth;
        return retVal;
    }

    /**
     * The zone bounds come from HeartUtils and depend on age. At 35 they are about 92.5 (normal)
     * and 129.5 (active), so 100 bpm gets NORMAL_COLOR.
     */
    private int getColor(int data) {
        int color;

        if (data < 0) {
            color = 0xFF000000;
        } else if (data < HeartUtils.HR_NORMAL_LOWERBOUND) {
            color = RESTING_COLOR;
        } else if (data < HeartUtils.HR_ACTIVE_LOWERBOUND) {
            color = NORMAL_COLOR;
        } else if (data < HeartUtils.HR_ACTIVE_UPPERBOUND) {
            color = ACTIVE_COLOR;
        } else {
            color = 0xFFFF00FF;
        }

        return color;
    }

    /**
     * The divisor is fixed at 144 whatever the array length, so missing or skipped samples lower
     * all three shares. Integer division truncates: 36 resting samples give 36*100/144 = 25, and
     * the three may sum below 100.
     */
    private static int[] calculatePercentages(HeartUtils.HRDataItem[] dataItemArray) {
        final int NUM_COLLECTORS = 3;
        final int TOTAL_SAMPLES = 12 * 12; // hours * num_samples_per_hour
        final int GARBAGE_IN = 40;
        final int REST_COLLECTOR = 0;
        final int NORMAL_COLLECTOR = 1;
        final int ACTIVE_COLLECTOR = 2;

        int[] dataValues = new int[NUM_COLLECTORS];
        Arrays.fill(dataValues, 0);

        for (int i = 0; i < dataItemArray.length; i++) {
            int data = dataItemArray[i].getData();
            // Values below 40 or above the active upper bound are not counted in any zone.
            if (data < GARBAGE_IN || data > HeartUtils.HR_ACTIVE_UPPERBOUND) {
                continue;
            }

            if (data >= HeartUtils.HR_ACTIVE_LOWERBOUND) {
                dataValues[ACTIVE_COLLECTOR]++;
            } else if(data >= HeartUtils.HR_NORMAL_LOWERBOUND) {
                dataValues[NORMAL_COLLECTOR]++;
            } else if (data >= HeartUtils.HR_RESTING_LOWERBOUND) {
                dataValues[REST_COLLECTOR]++;
            }
        }

        int restingPercent = dataValues[REST_COLLECTOR] * 100 / TOTAL_SAMPLES;
        int normalPercent = dataValues[NORMAL_COLLECTOR] * 100 / TOTAL_SAMPLES;
        int activePercent = dataValues[ACTIVE_COLLECTOR] * 100 / TOTAL_SAMPLES;

        int[] retVal = new int[] {
                restingPercent,
                normalPercent,
                activePercent
        };

        return retVal;
    }

    /**
     * The array must hold at least three entries, in the order resting, normal, active.
     */
    private static void setPercentageTextValues(View view, final int[] textData) {
        TextView restingText = (TextView) view.findViewById(R.id.resting_rate_text);
        restingText.setText(""+textData[0]+"%");

        TextView normalText = (TextView) view.findViewById(R.id.normal_rate_text);
        normalText.setText(""+textData[1]+"%");

        TextView activeText = (TextView) view.findViewById(R.id.active_rate_text);
        activeText.setText(""+textData[2]+"%");
    }
}
