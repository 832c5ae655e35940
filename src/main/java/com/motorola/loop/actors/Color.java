/*
 * Holds an RGB color as three floats, in one of four modes: a single default color, accent 1,
 * accent 2, or a blend of both accents. Each accent can carry an optional ambient override. init
 * reads accent settings from an argument map, falls back to the description's colors, and selects
 * the mode. getColor and getBlendColor then pick an array by mode and ambient flag and return a
 * copy of it. The static helpers convert between the float arrays and packed 0xRRGGBB ints.
 */
package com.motorola.loop.actors;

import com.motorola.loop.WatchFaceDescription;
import com.motorola.loop.utils.Log;

import java.util.Arrays;
import java.util.Map;

public class Color {
    /**
     * Assigned by reference to mDefaultColor; the getters return copies, so this shared array is
     * not handed out.
     */
    private static final float[] WHITE = {1.0f, 1.0f, 1.0f};
    private static String TAG = "Color";
    private float[] mDefaultColor;

    private float[] mAccentColor1;
    private float[] mAccentColor2;

    private float[] mAmbientColor1;
    private float[] mAmbientColor2;

    private Mode mMode;
    /**
     * True only while neither an explicit color nor an accent argument has been supplied; setColor
     * leaves it unchanged.
     */
    private boolean mDefault;


    public Color() {
        mMode = Mode.DEFAULT;
        mDefaultColor = WHITE;
        mDefault = true;
    }

    public Color(float[] color) {
        if (color == null) {
            Log.w(TAG, "null color arg");
            mDefaultColor = WHITE;
            mDefault = true;
        } else {
            // Copies the argument so that later changes by the caller do not affect this color.
            mDefaultColor = Arrays.copyOf(color, color.length);
            mDefault = false;
        }
        mMode = Mode.DEFAULT;
    }

    // copies the fields of another color; the color arrays are shared
    public void copy(Color color) {
        mDefaultColor = color.mDefaultColor;
        mAccentColor1 = color.mAccentColor1;
        mAccentColor2 = color.mAccentColor2;
        mAmbientColor1 = color.mAmbientColor1;
        mAmbientColor2 = color.mAmbientColor2;
        mDefault = color.mDefault;
        mMode = color.mMode;
    }


    /**
     * Acts only when args holds a non-empty "accent"; otherwise the current state stays as it is.
     * The description is dereferenced only in that case. Hex values are parsed with radix 16, so
     * "ff8000" becomes 0xff8000, and a malformed string throws NumberFormatException.
     */
    public void init(Map<String, String> args, WatchFaceDescription description) {
        if (args != null) {
            String accentType = args.get("accent");
            if ((accentType != null) && (!accentType.isEmpty())) {
                mDefault = false;
                int color1 = description.color1;
                int color2 = description.color2;
                String strColorA1 = args.get("accent_color1");
                String strColorA2 = args.get("accent_color2");
                String strColorD1 = args.get("ambient_color1");
                String strColorD2 = args.get("ambient_color2");
                if ((strColorA1 != null) && (!strColorA1.isEmpty())) {
                    color1 = Integer.parseInt(strColorA1, 16);
                }
                if ((strColorA2 != null) && (!strColorA2.isEmpty())) {
                    color2 = Integer.parseInt(strColorA2, 16);
                }

                // Accent colors come from the arguments when given, otherwise from
                // description.color1 and color2. Ambient colors are set only when their own
                // argument is present.
                mAccentColor1 = colorIntToArray(color1);
                if ((strColorD1 != null) && (!strColorD1.isEmpty())) {
                    int cd1 = Integer.parseInt(strColorD1, 16);
                    mAmbientColor1 = colorIntToArray(cd1);
                }

                mAccentColor2 = colorIntToArray(color2);
                if ((strColorD2 != null) && (!strColorD2.isEmpty())) {
                    int cd2 = Integer.parseInt(strColorD2, 16);
                    mAmbientColor2 = colorIntToArray(cd2);
                }

                if ("1".equals(accentType)) {
                    mMode = Mode.ACCENT_1;
                } else if ("2".equals(accentType)) {
                    mMode = Mode.ACCENT_2;
                } else if ("3".equals(accentType)) {
                    mMode = Mode.ACCENT_1;
                    mAccentColor1 = colorIntToArray(description.color3);
                    String strColor3 = args.get("ambient_color3");
                    if ((strColor3 != null) && (!strColor3.isEmpty())) {
                        mAmbientColor1 = colorIntToArray(Integer.parseInt(strColor3, 16));
                    } else {
                        mAmbientColor1 = null;
                    }
                } else if ("4".equals(accentType)) {
                    mMode = Mode.ACCENT_1;
                    mAccentColor1 = colorIntToArray(description.color4);
                    String strColor4 = args.get("ambient_color4");
                    if ((strColor4 != null) && (!strColor4.isEmpty())) {
                        mAmbientColor1 = colorIntToArray(Integer.parseInt(strColor4, 16));
                    } else {
                        mAmbientColor1 = null;
                    }
                } else if ("gradient".equals(accentType)) {
                    mMode = Mode.ACCENT_BLEND;
                } else {
                    // An unrecognised accent keeps the previous mode, but mDefault and the accent
                    // arrays have already been changed above.
                    Log.w(TAG, "bad value for param accent");
                }
            }
        }
    }

    /**
     * Divides by 256, so a channel of 0xff maps to about 0.996 rather than 1.0; for example,
     * 0x8040ff gives {0.5, 0.25, 0.996}. Red is shifted without a mask, so the input is expected
     * to fit in 24 bits.
     */
    public static float[] colorIntToArray(int color) {
        return new float[]{(color >> 16) / 256.f,
                ((color >> 8) & 0xff) / 256.f,
                (color & 0xff) / 256.f};
    }

    /**
     * Reverses colorIntToArray by multiplying by 256 and truncating, so 0.5 gives 128. An array
     * shorter than three yields 0.
     */
    public static int colorArrayToInt(float[] color) {
        int rgb = 0;
        if (color.length >= 3) {
            int r = (int) (color[0] * 256);
            int g = (int) (color[1] * 256);
            int b = (int) (color[2] * 256);
            rgb = (r << 16) | (g << 8) | b;
        }
        return rgb;
    }


    public boolean isDefault() {
        return mDefault;
    }

    public Mode getMode() {
        return mMode;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }


    /**
     * In blend mode both ambient colors must exist; in default mode there is never an ambient
     * variant.
     */
    public boolean hasAmbient() {
        boolean ambient;
        switch (mMode) {
            case ACCENT_1:
                ambient = (mAmbientColor1 != null);
                break;
            case ACCENT_2:
                ambient = (mAmbientColor2 != null);
                break;
            case ACCENT_BLEND:
                ambient = ((mAmbientColor1 != null) && (mAmbientColor2 != null));
                break;
            default:
                ambient = false;
                break;
        }
        return ambient;
    }


    /**
     * Blend mode uses accent 1 as its primary color; its second color comes from getBlendColor.
     * Accent modes expect their arrays to have been filled by init or setColor, because copyOf
     * needs a non-null array.
     */
    public float[] getColor(boolean ambientMode) {
        float[] color;
        switch (mMode) {
            case ACCENT_1:
            case ACCENT_BLEND:
                if (ambientMode && (mAmbientColor1 != null)) {
                    color = mAmbientColor1;
                } else {
                    color = mAccentColor1;
                }
                break;
            case ACCENT_2:
                if (ambientMode && (mAmbientColor2 != null)) {
                    color = mAmbientColor2;
                } else {
                    color = mAccentColor2;
                }
                break;
            default:
                color = mDefaultColor;
            }
        return Arrays.copyOf(color,color.length);
    }

    /**
     * Always reads accent 2, whatever the current mode.
     */
    public float[] getBlendColor(boolean ambientMode) {
        float[] color;
        if (ambientMode && (mAmbientColor2 != null)) {
            color = mAmbientColor2;
        } else {
            color = mAccentColor2;
        }
        return Arrays.copyOf(color,color.length);
    }

    /**
     * Switches back to default mode without touching the accent arrays, so setMode can return to
     * them later.
     */
    public void setColor(float[] color) {
        mMode = Mode.DEFAULT;
        mDefaultColor = Arrays.copyOf(color, color.length);
    }

    /**
     * Both arrays must be non-null; each is copied.
     */
    public void setColor(float[] color, float[] ambient) {
        mMode = Mode.ACCENT_1;
        mAccentColor1 = Arrays.copyOf(color, color.length);
        mAmbientColor1 = Arrays.copyOf(ambient, ambient.length);
    }

    public enum Mode {
        DEFAULT, ACCENT_1, ACCENT_2, ACCENT_BLEND,
    }
}
