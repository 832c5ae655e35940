package com.motorola.checkin.util;

import java.io.IOException;
import java.util.regex.PatternSyntaxException;

/**
 * This class provides methods for manipulating with CC-defined Version
 * 
 */
public final class Version implements Comparable<Version> {

    /**
     * Printed by toString when no flavour is set, and always used by getDefault.
     */
    public static final String DEFAULT_FLAVOUR = "Blur_Version";
    /**
     * split takes a regex, so the dot is escaped. An unescaped "." would match every character.
     */
    private static final String REG_EXP = "\\.";

    private String mflavour; // flavour Blur_Version
    private int mMajor, mMinor, mBuild;
    private String mHardware;
    private String mCarrier; // tracked carrier
    private String mLanguage; // tracked language
    private String mGeography;
    private String mTotal;

    /**
     * The constant order fixes each section's position in the dotted string. fromString indexes
     * parts by ordinal, so reordering changes parsing.
     */
    private enum sec_t {
        flavour, major, minor, build, hardware, carrier, language, geography
    };

    /**
     * Produces object Version from string
     * 
     * @param strver version in format
     *            FLAVOUR.MAJOR.MINOR.BUILD.HARDWARE.CARRIER.LANGUAGE.GEOGRAPHY
     * @throws IOException
     */
    public static Version fromString(String strver) throws IOException {
        String[] parts;
        final int sec_len = sec_t.values().length;

        try {
            // Example: "F.23.0.45.hw.carrier.en.US" gives eight parts. split drops a trailing
            // empty section, so "F.23.0.45.hw.carrier.en." gives seven. A dot inside any section
            // also shifts the count.
            parts = strver.split(REG_EXP);
        } catch (PatternSyntaxException e) {
            throw new IOException(e.toString());
        }

        // Any count other than eight is rejected, too many as well as too few.
        if (parts.length != sec_len) {
            throw new IOException(String.format("not enough parts in version %s: %s", strver, parts.length));
        }

        Version v = new Version();

        v.mflavour = parts[sec_t.flavour.ordinal()];

        // Each number must parse as an int, negatives included. Overflow or non-digits become an
        // IOException.
        try {
            v.mMajor = Integer.parseInt(parts[sec_t.major.ordinal()]);
            v.mMinor = Integer.parseInt(parts[sec_t.minor.ordinal()]);
            v.mBuild = Integer.parseInt(parts[sec_t.build.ordinal()]);
        } catch (Exception e) {
            throw new IOException(String.format("failed to parse %s %s %s major minor build number is wrong", parts[sec_t.major.ordinal()], parts[sec_t.minor.ordinal()], parts[sec_t.build.ordinal()]));
        }

        v.mHardware = parts[sec_t.hardware.ordinal()];
        v.mCarrier = parts[sec_t.carrier.ordinal()];
        v.mLanguage = parts[sec_t.language.ordinal()];
        v.mGeography = parts[sec_t.geography.ordinal()];
        // Keeps the exact input. equals and hashCode use this string, not the parsed fields.
        v.mTotal = strver;
        return v;
    }

    /**
     * pretty print
     */
	@Override
    public String toString() {
        // A null or empty flavour prints as DEFAULT_FLAVOUR. A null string field prints as "null".
        return String.format("%s.%d.%d.%d.%s.%s.%s.%s", (mflavour!=null && mflavour.length()>0)?mflavour:DEFAULT_FLAVOUR,
                mMajor, mMinor, mBuild, mHardware, mCarrier, mLanguage, mGeography);
    }

    /**
     * @return string formatted as MAJOR.MINOR.BUILD
     */
    public String getNumber() {
        return String.format("%s.%s.%s", mMajor, mMinor, mBuild);
    }

    /**
     * @return major number
     */
    public int getMajorNumber() {
        return mMajor;
    }

    /**
     * @return minor number
     */
    public int getMinorNumber() {
        return mMinor;
    }

    /**
     * @return build number
     */
    public int getBuildNumber() {
        return mBuild;
    }

    /**
     * @return HW
     */
    public String getHardware() {
        return mHardware;
    }

    /**
     * @return carrier
     */
    public String getCarrier() {
        return mCarrier;
    }

    /**
     * @return language
     */
    public String getLanguage() {
        return mLanguage;
    }

    /**
     * @return geography
     */
    public String getGeography() {
        return mGeography;
    }

    /**
     * @return flavour
     */
    public String getFlavour() {
        return mflavour;
    }

    /**
     * Sets the hardware string
     * 
     * @param hw HW
     */
    public void setHardware(String hw) {
        mHardware = hw;
    }

    /**
     * Sets the carrier
     * 
     * @param carrier
     */
    public void setCarrier(String carrier) {
        mCarrier = carrier;
    }

    /**
     * Sets the language
     * 
     * @param lang language
     */
    public void setLanguage(String lang) {
        mLanguage = lang;
    }

    /**
     * Sets the geography
     * 
     * @param geo
     */
    public void setGeography(String geo) {
        mGeography = geo;
    }

    /**
     * Sets the version
     * 
     * @param maj major number
     * @param min minor number
     * @param build build number
     */
    public void setMajorMinorVersion(int maj, int min, int build) {
        mMajor = maj;
        mMinor = min;
        mBuild = build;
    }

    /**
     * @param v instance of Version
     * @return true if version is less then given
     */
    public boolean lessThan(Version v) {
        // Compares major, then minor, then build. True only when this is strictly older than v.
        // Family fields are ignored.
        return v.getMajorNumber() > mMajor
                || v.getMajorNumber() == mMajor && v.getMinorNumber() > mMinor
                || v.getMajorNumber() == mMajor && v.getMinorNumber() == mMinor && v.getBuildNumber() > mBuild;

    }

    /**
     * @param num version in format MAJOR.MINOR.BUILD
     * @return true if version is less or equal to given
     * @throws IOException
     */
    public boolean lessThanOrEqual(String num) throws IOException {
        try {
            // Example: for 23.0.45, "23.0.45" and "23.1.0" return true and "22.9.99" returns
            // false. A non-numeric part becomes an IOException.
            String s[] = num.split(REG_EXP);

            return (Integer.parseInt(s[0]) > mMajor
                    || (Integer.parseInt(s[0]) == mMajor) && (Integer.parseInt(s[1]) > mMinor) || (Integer.parseInt(s[0]) == mMajor)
                    && (Integer.parseInt(s[1]) == mMinor) && ((Integer.parseInt(s[2]) > mBuild) || (Integer.parseInt(s[2]) == mBuild)));
        } catch (PatternSyntaxException e) {
            throw new IOException(e.toString());
        } catch (NumberFormatException e) {
            throw new IOException(e.toString());
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * @param v reference to version to compare with
     * @return true if versions are equal
     */
	@Override
    public boolean equals(Object v) {
        // "F.7.0.1..." and "F.07.0.1..." parse to equal fields but are unequal here, because the
        // source strings differ.
        return v != null && v instanceof Version && mTotal.equals(((Version) v).mTotal);
    }

    /**
     * Compares hardware, carrier, language and geography only. Flavour and numbers are ignored.
     */
    public boolean equalsFamily(Version v) {
        return mHardware.equals(v.getHardware()) && mCarrier.equals(v.getCarrier())
                && mLanguage.equals(v.getLanguage()) && mGeography.equals(v.getGeography());
    }

    /**
     * @return hash code
     */
	@Override
    public int hashCode() {
        return mTotal.hashCode();
    }

    /**
     * @return default version
     */
    public String getDefault() {
        // Same family with 0.0.0 and the default flavour, regardless of mflavour.
        return String.format("%s.0.0.0.%s.%s.%s.%s", DEFAULT_FLAVOUR, mHardware, mCarrier,
                mLanguage, mGeography);
    }

    /**
     * @return true if version is default
     */
    public boolean isDefault() {
        // Major and minor 0 with build 0, 1 or any negative value all count as default.
        return mMajor == 0 && mMinor == 0 && mBuild <= 1;
    }

    @Override
    public int compareTo(Version another) {
        // if hardware, carrier, language and geography equal, compare 
        // major.minor.build
        if (equalsFamily(another)) {
            // Within one family, order is numeric. Across families, order is hardware, then
            // carrier, language and geography. Flavour never affects order, so compareTo can
            // return 0 where equals returns false.
            if (mMajor - another.mMajor != 0)
                return mMajor - another.mMajor;
            else if (mMinor - another.mMinor != 0)
                return mMinor - another.mMinor;
            else if (mBuild - another.mBuild != 0)
                return mBuild - another.mBuild;
            else
                return 0;
        }
        // Reached only when the families differ, so one of the four comparisons is nonzero.
        int t = mHardware.compareTo(another.mHardware);
        if (t != 0)
            return t;
        t = mCarrier.compareTo(another.mCarrier);
        if (t != 0)
            return t;
        t = mLanguage.compareTo(another.mLanguage);
        if (t != 0)
            return t;
        return mGeography.compareTo(another.mGeography);
    }
}
