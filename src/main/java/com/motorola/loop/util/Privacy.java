/*
 * Opens the privacy policy or the terms of service and logs each request through CheckinManager.
 * For privacy, it first looks for an installed activity that handles the policy action. If none is
 * found, privacy and terms both fall back to the in-app WebViewActivity when a network is up, or
 * to a no-data dialog that shows a plain web address.
 */
package com.motorola.loop.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.motorola.loop.R;
import com.motorola.loop.checkin.CheckinManager;

import java.util.List;

public class Privacy {

    public static void startPrivacyActivity(Context ctx) {
        Intent privacyIntent = new Intent("com.motorola.intent.action.MOTOROLA_FULL_PRIVACY_POLICY");
        privacyIntent.putExtra("topic_id", "connect");
        // Resolving the intent first avoids an ActivityNotFoundException; an empty list sends the
        // request down the web or dialog path instead.
        List<ResolveInfo> activitiesMatched = ctx.getPackageManager()
                .queryIntentActivities(privacyIntent, 0);
        if (activitiesMatched.size() > 0) {
            ctx.startActivity(privacyIntent);
            CheckinManager.getInstance(ctx).logDeviceOp("PRIVACY_MOTO", null, "SUCCESS", 0);
        } else {
            CheckinManager.getInstance(ctx).logDeviceOp("PRIVACY_NON_MOTO", null, "SUCCESS", 0);
            if (WebViewActivity.isNetworkAvailable(ctx)) {
                WebViewActivity.startPrivacyActivity(ctx, "https://help.vendor.example/hc/apps/settings/index.php?type=privacy&topic=connect");
            } else {
                // The one-argument overload gives the dialog the privacy title.
                WebViewActivity.showNoDataDialog(ctx, "www.vendor.example/device-privacy");
            }
        }

    }

    public static void startTOSActivity(Context ctx) {
        CheckinManager.getInstance(ctx).logDeviceOp("TOS", null, "SUCCESS", 0);
        if (WebViewActivity.isNetworkAvailable(ctx)) {
            WebViewActivity.startTOSActivity(ctx, "https://help.vendor.example/hc/apps/settings/index.php?type=terms");
        } else {
            WebViewActivity.showNoDataDialog(ctx, "www.vendor.example/terms", R.string.dialog_title_moto_connect_tos);
        }
    }
}
