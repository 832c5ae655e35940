/*
 * Parses and orders dot-separated version strings of exactly eight parts: flavour, major, minor,
 * build, hardware, carrier, language and geography, in that order. fromString fills the fields by
 * sec_t ordinals and keeps the raw string, which equals and hashCode use. compareTo instead orders
 * by the numeric parts within one family, meaning the same hardware, carrier, language and
 * geography, and otherwise by those four strings.
 */
package com.motorola.blur.service.blur;

import android.util.Log;

import java.io.IOException;
import java.util.regex.PatternSyntaxException;

public final class Version implements Comparable<Version> {
    /**
     * Declaration order sets each ordinal, and that ordinal is the index of the part in the split
     * string, so reordering constants changes parsing.
     */
    private enum sec_t {
        flavour,
        major,
        minor,
        build,
        hardware,
        carrier,
        language,
        geography
    }

    private String mflavour;

    private int mMajor;

    private int mMinor;

    private int mBuild;

    private String mHardware;

    private String mCarrier;

    private String mLanguage;

    private String mGeography;

    /**
     * The exact string given to fromString. The setters do not touch it, so equality reflects the
     * parsed text, not later edits.
     */
    private String mTotal;

    public static Version fromString(String strver) throws IOException {
        String secs[] = null;
        try {
            // split takes a regex, so the dot is escaped. Trailing empty parts are dropped:
            // 'a.1.2.3.h.c.l.' yields seven parts and is rejected below.
            secs = strver.split("\\.");
        } catch (PatternSyntaxException e) {
            throw new IOException(e.toString());
        }
        // Any count other than eight fails, including too many parts.
        if (secs.length != sec_t.values().length) {
            throw new IOException(String.format("not enough parts in version %s: %s", strver,
                    secs.length));
        }
        Version v = new Version();
        v.mflavour = secs[sec_t.flavour.ordinal()];
        // Major and minor must be integers. Any failure here aborts the parse, unlike build below.
        try {
            v.mMajor = Integer.parseInt(secs[sec_t.major.ordinal()]);
            v.mMinor = Integer.parseInt(secs[sec_t.minor.ordinal()]);
        } catch (Exception e) {
            throw new IOException(String.format("failed to parse %s %s major minor number is wrong",
                    secs[sec_t.major.ordinal()], secs[sec_t.minor.ordinal()]));
        }
        try {
            v.mBuild = Integer.parseInt(secs[sec_t.build.ordinal()]);
        } catch (NumberFormatException e) {
            // Tolerate a malformed build number by falling back to zero
            Log.e("Version", "build number format is wrong "
                    + "build_number = " + secs[sec_t.build.ordinal()] + " setting it to zero");
            v.mBuild = 0;
        }
        v.mHardware = secs[sec_t.hardware.ordinal()];
        v.mCarrier = secs[sec_t.carrier.ordinal()];
        v.mLanguage = secs[sec_t.language.ordinal()];
        v.mGeography = secs[sec_t.geography.ordinal()];
        v.mTotal = strver;
        return v;
    }

    public String toString() {

        // An empty or null flavour prints as Blur_Version. A build that defaulted to zero prints
        // as 0, so the output can differ from the parsed string.
        return String.format("%s.%d.%d.%d.%s.%s.%s.%s", (mflavour != null && mflavour.length() > 0
                ? mflavour : "Blur_Version"), mMajor, mMinor, mBuild, mHardware, mCarrier,
                mLanguage, mGeography);
    }

    public int getBuildNumber() {
        return mBuild;
    }

    public String getHardware() {
        return mHardware;
    }

    public String getCarrier() {
        return mCarrier;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getGeography() {
        return mGeography;
    }

    public void setHardware(String hw) {
        mHardware = hw;
    }

    public void setCarrier(String carrier) {
        mCarrier = carrier;
    }

    public void setLanguage(String lang) {
        mLanguage = lang;
    }

    public void setGeography(String geo) {
        mGeography = geo;
    }

    public void setMajorMinorVersion(int maj, int min, int build) {
        mMajor = maj;
        mMinor = min;
        mBuild = build;
    }

    public boolean equals(Object v) {
        // Compares raw strings, so majors '1' and '01' make unequal versions even though compareTo
        // returns 0 for them.
        return (v == null || !(v instanceof Version)) ? false
                : mTotal.equals(((Version) v).mTotal);
    }

    public boolean equalsFamily(Version v) {
        return mHardware.equals(v.getHardware())
                && mCarrier.equals(v.getCarrier())
                && mLanguage.equals(v.getLanguage())
                && mGeography.equals(v.getGeography());
    }

    public int hashCode() {
        return mTotal.hashCode();
    }

    @Override
    public int compareTo(Version v) {
        int t = 0;

        // TODO: should I compare flavor here too?
        if (true == equalsFamily(v)) {
            // The raw difference is returned, so only its sign carries the order: major 3 against
            // 5 gives -2. The empty statements simply stop at the first nonzero difference.
            if ((t = mMajor - v.mMajor) != 0)
                ;
            else if ((t = mMinor - v.mMinor) != 0)
                ;
            else if ((t = mBuild - v.mBuild) != 0)
                ;
        } else {
            // Different families order lexicographically by hardware, then carrier, language and
            // geography. The numeric parts are not consulted.
            if (0 == (t = mHardware.compareTo(v.mHardware))) {
                if (0 == (t = mCarrier.compareTo(v.mCarrier))) {
                    if (0 == (t = mLanguage.compareTo(v.mLanguage))) {
                        t = mGeography.compareTo(v.mGeography);
                    }
                }
            }
        }
        return t;
    }

};
