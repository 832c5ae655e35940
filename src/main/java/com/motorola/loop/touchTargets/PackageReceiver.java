package com.motorola.loop.touchTargets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * An app was installed, removed or changed while the editor is open: the list of installed
 * complication apps is dropped, and the next TouchTargetManager.getInstance builds it again.
 */
public class PackageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TouchTargetManager.destroy();
    }
}
