// Stand-in for the Wear support library's
// android.support.wearable.complications.ComplicationProviderInfo (not served by any registry):
// the name of the provider chosen for a slot. Only the members this program calls.
package android.support.wearable.complications;

import android.os.Parcel;
import android.os.Parcelable;

public class ComplicationProviderInfo implements Parcelable {
    public final String providerName;

    public ComplicationProviderInfo(String providerName) {
        this.providerName = providerName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(providerName);
    }

    @Override
    public String toString() {
        return "ComplicationProviderInfo{providerName=" + providerName + "}";
    }

    public static final Creator<ComplicationProviderInfo> CREATOR =
            new Creator<ComplicationProviderInfo>() {
                @Override
                public ComplicationProviderInfo createFromParcel(Parcel in) {
                    return new ComplicationProviderInfo(in.readString());
                }

                @Override
                public ComplicationProviderInfo[] newArray(int size) {
                    return new ComplicationProviderInfo[size];
                }
            };
}
