/*
 * Draws the inherited color design and then, when an accent bitmap was given, paints that bitmap
 * over it. The accent is centered horizontally and its bottom edge sits a small density-scaled gap
 * above the bottom of the bounds.
 */
package com.motorola.loop.plugin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class ColorWithAccentDesignDrawable extends ColorDesignDrawable{
    private static final String TAG = "XClockProduct:" + ColorWithAccentDesignDrawable.class.getSimpleName();

    protected final Bitmap mAccentBitmap;
    protected final int mBottomPaddingOffset;

    public ColorWithAccentDesignDrawable(int c1, int c2, int c3, boolean gradient, float densityMultiplier, Bitmap flatColoredOverlayBitmap, Drawable drawable, Bitmap accent) {
        super(c1, c2, c3, gradient, densityMultiplier, flatColoredOverlayBitmap, drawable);
        mAccentBitmap = accent;
        // The gap is two density units, truncated to whole pixels. For example, a multiplier of
        // 1.5 gives 3 px and 2.75 gives 5 px.
        mBottomPaddingOffset = (int) (2.0F * densityMultiplier);
    }

    @Override
    public void draw(Canvas canvas) {
        // The base design is drawn first so the accent lands on top of it.
        super.draw(canvas);
        RectF bounds = new RectF(getBounds());
        if (mAccentBitmap != null) {
            // Integer division halves the width, so a 41 px wide accent starts 20 px left of
            // centerX. The top is placed at bottom minus (height + gap), which puts the accent's
            // lower edge exactly one gap above the bounds.
            canvas.drawBitmap(mAccentBitmap,
                    bounds.centerX() - (mAccentBitmap.getWidth()/2),
                    bounds.bottom - (mAccentBitmap.getHeight() + mBottomPaddingOffset),
                    null);
        }
    }
}
