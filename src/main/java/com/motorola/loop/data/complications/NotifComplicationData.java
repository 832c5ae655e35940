/*
 * Notification data of type NOTIFICATION. The only payload read here is a stacked icon image, kept
 * as bytes under "stacked_icon" in the parent bundle.
 */
package com.motorola.loop.data.complications;

import android.graphics.Bitmap;
import android.os.Parcel;

import com.motorola.loop.utils.BitmapUtils;

public class NotifComplicationData extends ComplicationData {
    /**
     * Create {@link NotifComplicationData}
     */
    public NotifComplicationData() {
        super(Type.NOTIFICATION);
    }

    /**
     * Create {@link NotifComplicationData} from {@link Parcel}
     */
    public NotifComplicationData(Parcel in) {
        super(in);
    }

    public Bitmap getBitmap() {
        byte[] arr = getBundle().getByteArray("stacked_icon");

        // Returns null when no bytes are stored; otherwise BitmapUtils decodes the bytes.
        return (arr == null) ? null : BitmapUtils.bitmapFromByteArray(arr);
    }
}
