// Stand-in for the Wear support library's resource class android.support.wearable.R (not served
// by any registry): the library drawables this program names, kept in this program's own res.
package android.support.wearable;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int ic_full_cancel = com.motorola.targetnotif.R.drawable.ic_full_cancel;
    }
}
