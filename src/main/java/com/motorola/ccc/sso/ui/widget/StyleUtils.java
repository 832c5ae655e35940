/*
 * Static style helpers: the colour getters all go through getColor, so the deprecated
 * Resources.getColor call sits in one place, and overrideStyle hides the platform dialog title
 * divider.
 */
package com.motorola.ccc.sso.ui.widget;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;

import com.motorola.ccc.cce.R;

/**
 * Utils for managing the application style.
 */
@SuppressWarnings("deprecation")
public class StyleUtils {

    /**
     * Hide the default divider of the dialog title on devices below Android Lollipop.
     */
    public static void overrideStyle(Resources res, Dialog dialog) {
        // On Lollipop and above nothing is changed; below it the platform divider is looked up by
        // its resource name, and the step is skipped if the dialog has no such view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            int resId = res.getIdentifier("titleDivider", "id", "android");
            View v = dialog.findViewById(resId);
            if (v != null) {
                // INVISIBLE keeps the divider's space in the layout and only stops it being drawn.
                v.setVisibility(View.INVISIBLE);
            }
        }
    }

    public static int getColor(Resources res, int id) {
        return res.getColor(id);
    }

    public static int getPrimaryColor(Resources res) {
        return getColor(res, R.color.motoid_primary);
    }

    public static int getAccentColor(Resources res) {
        return getColor(res, R.color.motoid_accent);
    }

    public static int getTransparentColor(Resources res) {
        return getColor(res, android.R.color.transparent);
    }
}
