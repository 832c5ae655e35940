/*
 * Holds one watch face design: face and theme names, two colors, picker settings, numerals,
 * version, date display and three complication slots with their types. Every constructor funnels
 * into the seventeen-argument init, which fills omitted settings with defaults. init recomputes
 * showDate from the face name, so the constructors that take showDate or is_analog assign those
 * after init. equals and hashCode use only color1, color2, watchface, theme and version, so sets
 * that differ in any other field compare equal and hash alike.
 */
package com.motorola.loop.plugin;

import com.motorola.loop.Constants;

public class DesignSet {
    public String numerals;

    int color1;

    int color2;

    int picker_color;

    int picker_res_id;

    boolean isBlackMark;

    boolean gradient_picker_color;

    String watchface;

    String theme;

    String version;

    /**
     * Derived in init from the face name; the long constructors and the copy constructor overwrite
     * it afterwards.
     */
    boolean showDate;

    String mLeftComplication;
    String mRightComplication;
    String mCenterComplication;
    boolean mSweepSecond;

    Constants.Complication mLeftComplicationType;
    Constants.Complication mRightComplicationType;
    Constants.Complication mCenterComplicationType;
    /**
     * Stays false unless set by the is_analog constructor or copied from another set.
     */
    boolean isAnalog;

    /**
     * Short forms default picker_res_id to 0, isBlackMark and gradient_picker_color to false,
     * numerals to an empty string and version to "1.00". Complications stay null and sweep second
     * stays false.
     */
    public DesignSet(String watchface, String theme, int color1, int color2,
            int color) {
        init(watchface, theme, color1, color2, color, 0, false, "", "1.00", false);
    }

    public DesignSet(String watchface, String theme, int color1, int color2,
            int picker_color, boolean gradient_picker_color) {
        init(watchface, theme, color1, color2, picker_color,
                0, false, "", "1.00", gradient_picker_color);
    }

    /**
     * An int last argument selects this form, which sets picker_res_id; a boolean last argument
     * selects the form above, which sets gradient_picker_color instead.
     */
    public DesignSet(String watchface, String theme, int color1, int color2,
            int color, int picker_res_id) {
        init(watchface, theme, color1, color2, color, picker_res_id, false, "", "1.00", false);
    }

    public DesignSet(String watchface, String theme, int color1, int color2,
            int color, int picker_res_id, boolean is_black_mark) {
        init(watchface, theme, color1, color2, color, picker_res_id, is_black_mark, "", "1.00", false);
    }

    public DesignSet(String watchface, String theme, int color1, int color2,
            int picker_color, String numerals, String version, boolean showDate,
            String left_complication, String right_complication,
            String center_complication, Constants.Complication left_complication_type,
            Constants.Complication right_complication_type,
            Constants.Complication center_complication_type, boolean sweep_second) {
        init(watchface, theme, color1, color2, picker_color,
                0, false, numerals, version, false, left_complication, right_complication,
                center_complication, left_complication_type, right_complication_type,
                center_complication_type, sweep_second);
        // Must follow init; otherwise showDate would keep the value derived from the face name.
        this.showDate = showDate;
    }

    public DesignSet(String watchface, String theme, int color1, int color2,
            int picker_color, String numerals, String version, boolean showDate,
            String left_complication, String right_complication,
            String center_complication, Constants.Complication left_complication_type,
            Constants.Complication right_complication_type,
            Constants.Complication center_complication_type, boolean sweep_second,
            boolean is_analog) {
        init(watchface, theme, color1, color2, picker_color,
                0, false, numerals, version, false, left_complication, right_complication,
                center_complication, left_complication_type, right_complication_type,
                center_complication_type, sweep_second);
        this.showDate = showDate;
        this.isAnalog = is_analog;
    }

    /**
     * Copy constructor: watchface and theme must be non-null, since new String is called on them.
     * A null numerals becomes "" and a null version becomes "1.00". Complication strings and types
     * are shared by reference.
     */
    public DesignSet(DesignSet set) {
        init(new String(set.watchface), new String(set.theme), set.color1, set.color2,
                set.picker_color, set.picker_res_id, set.isBlackMark,
                set.numerals != null ? new String(set.numerals) : "",
                set.version != null ? new String(set.version) : "1.00",
                set.gradient_picker_color,
                set.mLeftComplication,
                set.mRightComplication,
                set.mCenterComplication,
                set.mLeftComplicationType,
                set.mRightComplicationType,
                set.mCenterComplicationType,
                set.mSweepSecond
                );
        // Assigned after init so the source's values replace the name-based showDate and the
        // default isAnalog.
        showDate = set.showDate;
        isAnalog = set.isAnalog;
    }

    /**
     * Shorter init for forms without complications: passes null for all complication strings and
     * types, and false for sweep second.
     */
    private void init(String watchface, String theme, int color1, int color2,
            int picker_color, int picker_res_id, boolean isBlackMark,
            String numerals, String version, boolean gradient_picker_color) {
        init(watchface, theme, color1, color2, picker_color, picker_res_id,
                isBlackMark, numerals, version, gradient_picker_color, null,
                null, null, null, null, null, false);
    }

    private void init(String watchface, String theme, int color1,
            int color2, int picker_color, int picker_res_id,
            boolean isBlackMark, String numerals, String version,
            boolean gradient_picker_color, String left_complication,
            String right_complication, String center_complication,
            Constants.Complication left_complication_type,
            Constants.Complication right_complication_type,
            Constants.Complication center_complication_type,
            boolean sweep_second) {

        this.watchface = watchface;
        this.theme = theme;
        this.color1 = color1;
        this.color2 = color2;
        this.picker_color = picker_color;
        this.picker_res_id = picker_res_id;
        this.numerals = "";
        this.version = version;
        this.isBlackMark = isBlackMark;
        this.numerals = numerals;
        this.gradient_picker_color = gradient_picker_color;
        // showDate becomes true only for faces named dials2, classic or pascual. contentEquals is
        // called on watchface, so it must be non-null.
        this.showDate = false;
        if (this.watchface.contentEquals("dials2")
                || this.watchface.contentEquals("classic")
                || this.watchface.contentEquals("pascual")) {
            this.showDate = true;
        }
        this.mLeftComplication = left_complication;
        this.mLeftComplicationType = left_complication_type;
        this.mRightComplication = right_complication;
        this.mRightComplicationType = right_complication_type;
        this.mCenterComplication = center_complication;
        this.mCenterComplicationType = center_complication_type;
        this.mSweepSecond = sweep_second;
    }

    @Override
    public String toString() {
        return "watchface=" + watchface + " theme=" + theme
                + " color1=" + color1 + " color2=" + color2
                + " picker_color=" + picker_color
                + " version=" + version
                + " numerals=" + numerals
                + " picker_res_id=" + picker_res_id
                + " isBlackMark=" + isBlackMark
                + " gradient_picker_color=" + gradient_picker_color
                + " showDate=" + showDate
                + " mLeftComplicationType=" + mLeftComplicationType
                + " mLeftComplication=" + mLeftComplication
                + " mRightComplicationType=" + mRightComplicationType
                + " mRightComplication=" + mRightComplication
                + " mCenterComplicationType=" + mCenterComplicationType
                + " mCenterComplication=" + mCenterComplication
                + " mSweepSecond=" + mSweepSecond
                + " isAnalog=" + isAnalog;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the colors, face, theme and version; for example, two sets that match on
        // these five but differ in numerals or complications are equal. contentEquals is called on
        // this set's strings with the other set's as argument, so both sides need non-null
        // watchface, theme and version.
        if (this == o)
            return true;

        if (!(o instanceof DesignSet))
            return false;

        DesignSet ds = (DesignSet) o;
        if (color1 == ds.color1 && color2 == ds.color2
                && watchface.contentEquals(ds.watchface)
                && theme.contentEquals(ds.theme)
                && version.contentEquals(ds.version))
            return true;

        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the same five fields as equals, multiplying by 31 at each step; for example,
        // color1 1 and color2 2 give 33 before the strings are added, and a null string adds 0.
        int result = color1;
        result = 31 * result + color2;
        result = 31 * result + (watchface != null ? watchface.hashCode() : 0);
        result = 31 * result + (theme != null ? theme.hashCode() : 0);
        result = 31 * result + (version != null ? version.hashCode() : 0);
        return result;
    }

    /**
     * True when any slot holds the dial type matching its own position; a LEFT_DIAL in the right
     * slot does not count. Calling equals on the constant means a null slot type simply yields
     * false.
     */
    public boolean isAndroidWearComplication() {
        return Constants.Complication.LEFT_DIAL.equals(mLeftComplicationType)
                || Constants.Complication.RIGHT_DIAL.equals(mRightComplicationType)
                || Constants.Complication.CENTER_DIAL.equals(mCenterComplicationType);
    }
}
