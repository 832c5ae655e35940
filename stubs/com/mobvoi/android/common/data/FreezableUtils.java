// Stand-in for Mobvoi's API (com.mobvoi.android.common.data.FreezableUtils).
package com.mobvoi.android.common.data;

import java.util.ArrayList;

public final class FreezableUtils {
    private FreezableUtils() {
    }

    public static <T> ArrayList<T> freezeIterable(Iterable<T> iterable) {
        ArrayList<T> frozen = new ArrayList<T>();
        // Entries are copied as they are, not frozen one by one as in the library.
        for (T entry : iterable) {
            frozen.add(entry);
        }
        return frozen;
    }
}
