/*
 * Serializable record of one watch face's customization. The id is fixed when the object is built;
 * three colour strings and two flags can be changed later. Each colour setter ignores null or
 * empty input, so a colour that is set can only be replaced by another non-empty value, never
 * cleared. toString gives a one-line dump of every field.
 */
package com.motorola.loop.analytics;

import java.io.Serializable;

public class WatchFaceEditor implements Serializable {
    /**
     * Serialized instances stay readable only while this value and the field layout stay
     * compatible.
     */
    private static final long serialVersionUID = 0L;

    private String mWatchFaceId;
    private String mBackgroundColor;
    private String mAccentColor;
    private String mAccentColor2;
    private boolean mHasDigitActor;
    private boolean mHasDateActor;

    public WatchFaceEditor(String watchFaceId) {
        mWatchFaceId = watchFaceId;
        // Colours start as null, and their getters return null until a non-empty value is set.
        mBackgroundColor = null;
        mAccentColor = null;
        mAccentColor2 = null;
        mHasDigitActor = false;
        mHasDateActor = false;
    }

    public void setBackgroundColor(String bg_color) {
        // Example: setBackgroundColor("") or setBackgroundColor(null) leaves the earlier value in
        // place.
        if (bg_color != null && !bg_color.isEmpty()) {
            mBackgroundColor = bg_color;
        }
    }

    public void setAccentColor(String ac_color) {
        if (ac_color != null && !ac_color.isEmpty()) {
            mAccentColor = ac_color;
        }
    }

    public void setAccentColor2(String ac_color2) {
        if (ac_color2 != null && !ac_color2.isEmpty()) {
            mAccentColor2 = ac_color2;
        }
    }

    public void setDigitActor(boolean has_digit_actor) {
        mHasDigitActor = has_digit_actor;
    }

    public void setDateActor(boolean has_date_actor) {
        mHasDateActor = has_date_actor;
    }

    public String getWatchFaceId() {
        return mWatchFaceId;
    }

    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    public String getAccentColor() {
        return mAccentColor;
    }

    public String getAccentColor2() {
        return mAccentColor2;
    }

    public boolean hasDigitActor() {
        return mHasDigitActor;
    }

    public boolean hasDateActor() {
        return mHasDateActor;
    }

    @Override
    public String toString() {
        // Fields that are null print as "null", so an unset colour shows up as
        // BackgroundColor=null.
        String sb = "WatchFaceId=" + mWatchFaceId +
                " BackgroundColor=" + mBackgroundColor +
                " AccentColor=" + mAccentColor +
                " AccentColor2=" + mAccentColor2 +
                " HasDigitActor=" + mHasDigitActor +
                " HasDateActor=" + mHasDateActor;
        return sb;
    }
}
