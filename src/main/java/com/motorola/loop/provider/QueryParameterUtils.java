/*
 * Reads query parameters directly from a URI's encoded query string: one helper finds and decodes
 * the value of a named parameter, and the other interprets that value as a boolean.
 */
package com.motorola.loop.provider;

import android.net.Uri;

public class QueryParameterUtils {
    public static boolean readBooleanQueryParameter(Uri uri, String key, boolean defaultValue) {
        String flag = getQueryParameter(uri, key);
        // Any present value other than false or 0, in any letter case, counts as true; only an
        // absent parameter falls back to defaultValue.
        return flag == null ? defaultValue : !"false".equals(flag.toLowerCase()) && !"0".equals(flag.toLowerCase());
    }

    /**
     * Returns the decoded value of the first occurrence that starts a parameter and is followed
     * by '='. It returns null when
     * there is no query or no such occurrence.
     */
    public static String getQueryParameter(Uri uri, String parameter) {
        String query = uri.getEncodedQuery();
        if(query == null) {
            return null;
        } else {
            int queryLength = query.length();
            int parameterLength = parameter.length();
            int index = 0;

            while(true) {
                index = query.indexOf(parameter, index);
                if(index == -1) {
                    return null;
                }

                // A hit counts only when it begins the query or follows the separator character
                // tested here, so searching for key does not match inside otherkey=1.
                boolean atStart = index == 0 || query.charAt(index - 1) == 38;
                index += parameterLength;
                // If the name reaches the end of the query there is no room for a value, and no
                // later match can exist either.
                if(queryLength == index) {
                    return null;
                }

                // A start-aligned hit not followed by '=' is skipped and the search resumes past
                // it: in keyx=1&key=2, key first hits keyx, moves on and yields 2.
                if(atStart && query.charAt(index) == 61) {
                    ++index;
                    int ampIndex = query.indexOf(38, index);
                    // The value runs to the next separator or to the end of the query and is then
                    // percent-decoded.
                    String value = ampIndex == -1?query.substring(index):query.substring(index, ampIndex);
                    return Uri.decode(value);
                }
            }
        }
    }
}
