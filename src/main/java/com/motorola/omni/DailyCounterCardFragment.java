/*
 * Base card that inflates the shared daily-counter layout; subclasses set icons, labels and text,
 * and scale their bars through setAdjustedValues.
 */
package com.motorola.omni;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.motorola.targetnotif.R;

public class DailyCounterCardFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.omni_dailycounterfragment, null);
        return view;
    }

    protected void setAdjustedValues(ProgressBar pb, int value, int maxValue) {
        // Truncates to a whole percent and caps it at 100: for example, 9000 of 8000 gives 112,
        // which is shown as 100.
        int adjustedValue = (int)(100f * (float)value / maxValue);
        if (adjustedValue > 100) {
            adjustedValue = 100;
        }
        pb.setMax(100);
        pb.setProgress(adjustedValue);
    }
}
