/*
 * Returns one app id and secret pair when CCEUtils.isCCEIndigo reports true for the Context, and a
 * different pair otherwise.
 */
package com.motorola.omni.util;

import android.content.Context;

import com.motorola.ccc.cce.CCEUtils;

public class CceConstants {
    public static String getAppId(Context context) {
        return CCEUtils.isCCEIndigo(context) ? "YOUR_INDIGO_APP_ID" : "YOUR_APP_ID";
    }

    public static String getAppSecret(Context context) {
        return CCEUtils.isCCEIndigo(context) ? "YOUR_INDIGO_APP_SECRET" : "YOUR_APP_SECRET";
    }
}
