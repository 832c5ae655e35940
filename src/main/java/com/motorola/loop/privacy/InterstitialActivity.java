/*
 * Shows a setup-wizard step with an accept button that launches the next wizard step and passes
 * that step's result back as its own. A battery-change receiver is registered in onCreate and
 * unregistered in onDestroy. While the device reports AC or wireless power, it removes the
 * confirmation area's bottom margin and frees the orientation; otherwise it restores both.
 * Ambient-mode callbacks turn the root view black and hide the confirmation area, then restore the
 * themed background and show the area again. No other state is shared between these paths.
 */
package com.motorola.loop.privacy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.setupwizardlib.util.WizardManagerHelper;
import com.motorola.loop.utils.DockModeUtils;
import com.motorola.loop.utils.Log;
import com.motorola.targetnotif.R;

/**
 * EULA and Privacy Activity shown while the user
 * is setting up the wearable.
 */
public class InterstitialActivity extends WearableActivity {

    private static final String TAG = InterstitialActivity.class.getSimpleName();
    /**
     * Only a result carrying this code is relayed and ends the activity in onActivityResult.
     */
    private static final int NEXT_STEP_REQUEST_CODE = 11;
    private ScrollView scrollView;
    private TextView tvPrivacy;
    private TextView tvHeader;
    private LinearLayout view;
    private BroadcastReceiver mReceiver;
    private int retractedDialogTop;
    private ImageButton acceptButton;
    private View dialogView;
    private int dialogTopMargin;
    private RelativeLayout confirmView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        // Without this call the activity does not receive the onEnterAmbient and onExitAmbient
        // callbacks below.
        setAmbientEnabled();

        DockModeUtils.init(getApplicationContext());
        dialogTopMargin = DockModeUtils.dpToPixel(8);
        dialogView = findViewById(R.id.view_confirmation_bg);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        tvPrivacy = (TextView) findViewById(R.id.tv_privacy_url);
        tvHeader = (TextView) findViewById(R.id.tv_privacy_header);
        view = (LinearLayout) findViewById(R.id.root_view);
        confirmView = (RelativeLayout) findViewById(R.id.view_confirmation_bg);
        acceptButton = (ImageButton) findViewById(R.id.btn_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next intent is derived from the intent that launched this step, marked
                // RESULT_OK. It is started for a result so the wizard's outcome returns through
                // onActivityResult.
                Intent nextIntent = WizardManagerHelper.getNextIntent(getIntent(), Activity.RESULT_OK, null);
                startActivityForResult(nextIntent, NEXT_STEP_REQUEST_CODE);
            }
        });

        // This is read once here and captured by the receiver, which restores this margin whenever
        // power is not AC or wireless.
        final int bottomMargin = getResources().getDimensionPixelSize(R.dimen.eula_bottom_margin);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A value of 0 means running on battery. 1 and 4 are BatteryManager's AC and
                // wireless plug values. USB (2) and any other value take the else branch.
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) confirmView.getLayoutParams();
                Log.d(TAG, "battery plugged-" + plugged);
                if (plugged == 4 || plugged == 1) {
                    // On AC or wireless power the screen may follow the sensor in every direction,
                    // and the confirmation area sits flush with the bottom.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, 0);
                    confirmView.setLayoutParams(lp);
                } else {
                    lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, bottomMargin);
                    confirmView.setLayoutParams(lp);
                    // The bottom margin comes back and the orientation choice returns to the
                    // system default.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            }
        };
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver runs right after
        // registration with the current state and the layout is correct from the start.
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == NEXT_STEP_REQUEST_CODE) {
            // The next step's result code and data are forwarded unchanged, so the wizard sees
            // them as this step's outcome.
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
        view.setBackgroundColor(Color.BLACK);
        // The confirmation area is hidden rather than removed, so the layout does not shift when
        // ambient mode ends.
        confirmView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onExitAmbient() {
        super.onExitAmbient();
        view.setBackgroundColor(getResources().getColor(R.color.background_color));
        confirmView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // This matches the registration in onCreate. It runs before super.onDestroy, while the
        // receiver is still attached to this context.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
