/*
 * Returns the owner's given name from the contacts profile, cut to at most 25 characters.
 */
package com.motorola.loop.util;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

import java.util.Map;

public class UserName {
    public static String getUserName(Context context) {
        UserProfile profile = new UserProfile(context);
        Map<String, String> names = profile.getOwnerNamesSync();

        String displayName = names.get(StructuredName.GIVEN_NAME);
        // A missing or empty given name is returned unchanged, so callers may get null or "".
        if (TextUtils.isEmpty(displayName)) {
            return displayName;
        }

        final int MAX_LENGTH = 25;
        // A 30-character name comes back as its first 25 characters.
        if (displayName.length() > MAX_LENGTH) {
            displayName = displayName.substring(0, MAX_LENGTH);
        }
        return displayName;
    }
}
