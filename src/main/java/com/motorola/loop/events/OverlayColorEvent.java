/*
 * Delivers the color and alpha given to overlayColorUpdate to OVERLAY_COLOR subscribers as passed,
 * with no range check.
 */
package com.motorola.loop.events;

public class OverlayColorEvent extends Event {
    private final int mColor;
    private final float mAlpha;

    public OverlayColorEvent(int color, float alpha) {
        super(Type.OVERLAY_COLOR);
        mColor = color;
        mAlpha = alpha;
    }

    public int getColor() {
        return mColor;
    }

    public float getAlpha() {
        return mAlpha;
    }
}
