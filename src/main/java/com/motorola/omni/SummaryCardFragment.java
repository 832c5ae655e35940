/*
 * Base for cards that draw a set of values as progress rings together with their average. A
 * subclass sets LAYOUT before onCreateView inflates it, then calls setViews with one ring view id
 * per value. updateValues fills each ring, tints the largest one, and shows the average of the
 * positive values both as text and as the rotation of avg_progress. hideRings and showRings toggle
 * those same views while data loads.
 */
package com.motorola.omni;

import android.app.Fragment;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.motorola.targetnotif.R;

public class SummaryCardFragment extends Fragment {

    private static final String TAG = SummaryCardFragment.class.toString();

    /**
     * Layout resource id; a subclass must assign it, for example in its constructor, before
     * onCreateView runs.
     */
    protected int LAYOUT;
    private int[] mViews;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT, null);
        // Reset to empty so the ring methods do nothing until setViews is called after inflation.
        mViews = new int[0];
        return view;
    }

    protected void setViews(int[] views) {
        mViews = views;
    }

    /**
     * values needs at least as many entries as mViews, because ring i reads values[i]. Only the
     * ring at maxIndex is tinted; for example {0, 3000, 5000, 5000} tints ring 2.
     */
    protected void updateValues(int[] values, int highlightColor, int maxValue, String label) {
        int avg = calculateAverage(values);
        int maxIndex = findMaxIndex(values);
        for (int i = 0; i < mViews.length; i++) {
            if (maxIndex == i) {
                updateArc(values[i], mViews[i], true, maxValue, highlightColor);
            } else {
                updateArc(values[i], mViews[i], false, maxValue, highlightColor);
            }
        }
        updateAverage(avg, maxValue, label);
    }

    protected void hideRings() {
        for (int i = 0; i < mViews.length; i++) {
            getView().findViewById(mViews[i]).setVisibility(View.INVISIBLE);
        }
        getView().findViewById(R.id.avg_progress).setVisibility(View.INVISIBLE);
    }

    protected void showRings() {
        for (int i = 0; i < mViews.length; i++) {
            getView().findViewById(mViews[i]).setVisibility(View.VISIBLE);
        }
        getView().findViewById(R.id.avg_progress).setVisibility(View.VISIBLE);
    }

    /**
     * Non-positive values are left out of both the sum and the count, so empty days do not lower
     * the average: {0, 4000, 6000} gives 10000 / 2 = 5000. If every value is non-positive the
     * result is 0, and integer division truncates.
     */
    private int calculateAverage(int[] values) {
        int total = 0;
        int sampleSize = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] > 0) {
                total += values[i];
                sampleSize++;
            }
        }
        int average = 0;
        if (sampleSize > 0) {
            average = total / sampleSize;
        }
        return average;
    }

    private void updateArc(int value, int viewId, boolean isMax, int maxValue, int highlightColor) {
        ProgressBar pb = (ProgressBar) getView().findViewById(viewId);
        if (pb != null) {
            pb.setMax(maxValue);
            pb.setProgress(value);
            if (isMax) {
                // mutate() gives this bar its own drawable state, so the tint does not spread to
                // other bars that share the same drawable resource.
                pb.getProgressDrawable().mutate().setColorFilter(
                        new PorterDuffColorFilter(highlightColor, PorterDuff.Mode.SRC_IN));
            } else {
                // Clearing the filter removes a highlight left from an earlier update after the
                // maximum has moved to another ring.
                pb.getProgressDrawable().mutate().setColorFilter(null);
            }
        } else {
            Log.w(TAG, "could not find progress bar during update!");
        }
    }

    /**
     * Strict less-than keeps the first index on ties, and if no value is above 0 it returns index
     * 0, so ring 0 is tinted even when every value is zero.
     */
    private int findMaxIndex(int[] values) {
        int currentMax = 0;
        int maxIndex = 0;
        for (int i = 0; i < values.length; i++) {
            if (currentMax < values[i]) {
                currentMax = values[i];
                maxIndex = i;
            }
        }
        return maxIndex;
    }

    private void updateAverage(int avg, int max, String label) {
        ProgressBar pb = (ProgressBar) getView().findViewById(R.id.avg_progress);
        // Maps the average onto the circle starting at 270 degrees: an average of 2000 with a max
        // of 8000 gives 270 + 90 = 360, which wraps to 0.
        pb.setRotation((270f + ((float) avg / max * 360f)) % 360f);
        TextView textView = (TextView) getView().findViewById(R.id.main_text);
        String text = Utils.commaFormatNumber(avg);
        if (label != null) {
            text += label;
        }
        textView.setText(text);
    }

    /**
     * id is a string resource; a layout that has no first_label view is simply skipped.
     */
    public void setLabel(int id) {
        TextView textView = (TextView) getView().findViewById(R.id.first_label);
        if (textView != null) {
            textView.setText(id);
        }
    }
}
