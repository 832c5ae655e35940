// Stand-in for the Wear support library's android.support.wearable.activity.WearableActivity
// (not served by any registry): an Activity that, once ambient is enabled, is told by the system
// when the watch enters or leaves ambient mode (a broadcast carrying "ambient_mode") and gets an
// update each minute while ambient. Only the members this program calls.
package android.support.wearable.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class WearableActivity extends Activity {
    public static final String ACTION_AMBIENT =
            "com.google.android.wearable.action.AMBIENT_MODE";

    private boolean mAmbientEnabled;
    private boolean mAmbient;
    private boolean mRegistered;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
                if (mAmbient) {
                    onUpdateAmbient();
                }
                return;
            }
            boolean ambient = intent.getBooleanExtra("ambient_mode", false);
            if (ambient && !mAmbient) {
                mAmbient = true;
                onEnterAmbient(intent.getExtras());
            } else if (!ambient && mAmbient) {
                mAmbient = false;
                onExitAmbient();
            }
        }
    };

    public final void setAmbientEnabled() {
        mAmbientEnabled = true;
        if (!mRegistered) {
            IntentFilter filter = new IntentFilter(ACTION_AMBIENT);
            filter.addAction(Intent.ACTION_TIME_TICK);
            registerReceiver(mReceiver, filter);
            mRegistered = true;
        }
    }

    public final boolean isAmbient() {
        return mAmbientEnabled && mAmbient;
    }

    @Override
    protected void onDestroy() {
        if (mRegistered) {
            unregisterReceiver(mReceiver);
            mRegistered = false;
        }
        super.onDestroy();
    }

    public void onEnterAmbient(Bundle ambientDetails) {
    }

    public void onUpdateAmbient() {
    }

    public void onExitAmbient() {
    }
}
