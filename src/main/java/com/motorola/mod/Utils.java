/*
 * Writes a string to a Parcel behind an int marker, 1 then the string or 0 alone, and reads it
 * back as null unless the marker is 1.
 */
package com.motorola.mod;

import android.os.Build;
import android.os.Parcel;

public class Utils {
  private static final boolean isDebugBuild = !Build.USER.equals(Build.TYPE);

  public static void writeNullableString(Parcel out, String in) {
    if (in == null) {
      out.writeInt(0);
      return;
    }
    out.writeInt(1);
    out.writeString(in);
  }

  public static String readNullableString(Parcel in) {
    if (in.readInt() == 1) {
      return in.readString();
    }
    return null;
  }
}
