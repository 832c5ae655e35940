/*
 * Reads one provider value by key for callers in other processes, choosing the provider authority
 * by device kind and returning null when no row comes back.
 */
package com.motorola.blur.service.blur;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class BSSettings {
    public static enum ReadableKeys {
        NotificationMechanismCurrentValue,
        SendPersonalInfo,
        SingleParentMode,
        UserIdentityProviders,
        GoogleTokenValidityInterval,
        ForgotPasswordHelpUrl,
        DeviceId,
        GlobalMode
    }

    private static final Uri CONTENT_URI = Uri.parse("content://" +
            BSMotherProvider.URI_PATH);

    public static String getSetting(Context context, ContentResolver resolver, ReadableKeys type) {
        String setting = null;
        Uri contentUri;
        // Devices that CCEUtils reports as non-Moto use an authority built from the calling app's
        // package; BSMotherProvider rewrites it to its own authority before matching.
        if (com.motorola.ccc.cce.CCEUtils.isNonMotoDevice(context)) {
            String URI_PATH = "content://" + context.getPackageName() + ".blur.bsmotherprovider";
            contentUri = Uri.parse(URI_PATH);
        } else {
            contentUri = CONTENT_URI;
        }
        Cursor cursor = resolver.query(Uri.withAppendedPath(contentUri, type.toString()),
                new String[] {
                    BSMotherProvider.VALUE
                }, null, null, null);

        // A null cursor or an empty one both leave setting null; the finally block closes the
        // cursor even if getString throws.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    setting = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return setting;
    }
}
