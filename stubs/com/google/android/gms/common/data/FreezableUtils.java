// Stand-in for Google Play services' FreezableUtils (com.google.android.gms.common.data): copies
// a buffer's entries into a list that outlives the buffer. The stand-in's entries are immutable.
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class FreezableUtils {
    private FreezableUtils() {
    }

    public static <T> ArrayList<T> freezeIterable(Iterable<T> iterable) {
        ArrayList<T> frozen = new ArrayList<T>();
        for (T entry : iterable) {
            frozen.add(entry);
        }
        return frozen;
    }
}
