/*
 * Shows a speed card whose primary text is rewritten on each reading from a vendor-specific
 * sensor. The listener is registered in onStart and removed in onStop, so readings arrive only
 * while the fragment is started, and each one overwrites the same primary TextView built in
 * onCreateView.
 */
package com.motorola.omni;

import android.app.Fragment;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.targetnotif.R;

public class SpeedFragment extends Fragment implements SensorEventListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so no layout params from the container are applied; the
        // secondary view is hidden and the primary text shows "0" until the first sensor event
        // arrives.
        View view = inflater.inflate(R.layout.omni_card, null);
        ((TextView)view.findViewById(R.id.header)).setText(R.string.speed);
        ((ImageView)view.findViewById(R.id.progress)).setImageResource(R.drawable.omni_blue_ring);
        view.findViewById(R.id.secondary).setVisibility(View.GONE);
        ((TextView)view.findViewById(R.id.primary)).setText("0");
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        SensorManager sm = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
        // 65537 is a vendor-specific sensor type
        boolean status = sm.registerListener(this, sm.getDefaultSensor(65537), SensorManager.SENSOR_DELAY_UI);
        Utils.LogD("Speed fragment started, registering step sensor listener, status: "+status, null);
    }

    @Override
    public void onStop() {
        Utils.LogD("Stopping speed fragment, unregistering step sensor listener", null);
        SensorManager sm = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
        // Passing only the listener removes it from every sensor it was registered with.
        sm.unregisterListener(this);
        super.onStop();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The third value of the event is divided by 100 before formatting, so a raw 250 is shown
        // as 2.5 through the speed_ms string.
        float speed = event.values[2] / 100f;
        TextView speedView = (TextView)getView().findViewById(R.id.primary);
        // getView() is non-null here because events only arrive between onStart and onStop, which
        // fall inside the lifetime of the view created in onCreateView.
        speedView.setText(getActivity().getString(R.string.speed_ms, speed));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
