package com.motorola.loop;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.motorola.loop.utils.CustomizationParser;
import com.motorola.loop.utils.Log;
import com.motorola.loop.utils.Resources;

/**
 * Fills the result extras of the broadcast it receives with OEM defaults for setup: companion app,
 * watch faces, product images and slides.
 */
public class SetupDefaultsReceiver extends BroadcastReceiver {

    private static final String FEATURE_GOOGLE_CHINA = "cn.google";

    private static final String TAG = "SetupDefaultsReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive");
        // Passing true makes getResultExtras create an empty bundle when none exists, so the puts
        // below always have a bundle.
        Bundle results = getResultExtras(true);

        String defaultWatchFace = CustomizationParser.parseConfigJSON(context);
        // The class name from the config is resolved inside this app's package, because the
        // context's package is used.
        ComponentName defaultWatchFaceComponent = new ComponentName(context, defaultWatchFace);
        ComponentName[] promotedWatchFaces = new ComponentName[]{
                new ComponentName(context, Dials3Activity.class),
                new ComponentName(context, Dials4Activity.class)};
        Log.i(TAG, "onReceive promotedWatchfaces" + promotedWatchFaces);

        results.putString("oem_companion_pkg", "com.motorola.targetnotif"); //The OEM Companion package
        results.putBoolean("default_disable_doze", true); //The default OEM choice to disable/enable Doze
        results.putParcelable("default_watchface", defaultWatchFaceComponent); //The default watch face
        results.putParcelableArray("promoted_watchfaces", promotedWatchFaces); // watch faces to be promoted
        // This resource id belongs to the package named in "product_image_package".
        results.putInt("product_image_resid", Resources.getWatchProductImage(context));
        results.putString("product_image_package", "com.motorola.targetnotif");
        results.putString("product_name", Build.MODEL);
        results.putString("oem_companion_name", context.getString(Resources.companion_app));
        results.putInt("product_intro_image_resid", Resources.getIntroSlide()); // The product intro/enter image to be used in the set up
        results.putInt("product_ending_image_resid", Resources.getExitSlide()); // The product end/exit image to be used in the set up
        results.putIntArray("extra_retail_slides", Resources.loadRetailDemoSlides()); // resource ids of the retail demo slides
        // The featured apps URL is added only when the device reports the cn.google feature;
        // otherwise the key is absent.
        if (context.getPackageManager().hasSystemFeature(FEATURE_GOOGLE_CHINA)) {
            results.putString("product_featured_apps_url", "http://apps.example/w3g/wear.html");
        }
    }
}
