package com.motorola.omni;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.targetnotif.R;

public class AboutFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout root's own layout parameters are not resolved
        // against the container.
        View v = inflater.inflate(R.layout.omni_card, null);
        v.findViewById(R.id.header).setVisibility(View.GONE);
        Context c = v.getContext();
        TextView primary = (TextView)v.findViewById(R.id.primary);
        primary.setText(String.format("%s %s", c.getString(R.string.omni_app_name), c.getString(R.string.omni_app_version)));
        TextView secondary = (TextView)v.findViewById(R.id.secondary);
        secondary.setText(R.string.copyright);
        return v;
    }
}
