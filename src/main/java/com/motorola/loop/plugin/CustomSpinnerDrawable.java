/*
 * Draws a spinner background: a rounded gray outline around the bounds plus an arrow bitmap,
 * right-aligned and vertically centered. Sizes scale with screen density in the constructor. Both
 * setBounds overloads keep the outline's bounds equal to this drawable's, so draw() can paint the
 * outline directly.
 */
package com.motorola.loop.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.motorola.loop.R;

public class CustomSpinnerDrawable extends Drawable {

    protected final float mPaddingOffset;

    protected final Context mContext;

    protected float mCorners;

    protected GradientDrawable mOutlineDrawable;

    protected Bitmap mSpinnerArrowBitmap;

    public CustomSpinnerDrawable(Context context) {
        mContext = context;
        float density = mContext.getResources().getDisplayMetrics().density;
        // The cast truncates to whole pixels: density 1.5 gives 22.5, stored as 22.0, and density
        // 2 gives 30.
        mPaddingOffset = (int) (15 * density);
        // Radius is 6 dp; the stroke is 0.75 dp truncated, so density 2 gives 1.5 and a 1 px line.
        mCorners = 6.0f * density;
        mOutlineDrawable = new GradientDrawable();
        mOutlineDrawable.setCornerRadius(mCorners);
        // Fully transparent fill, so only the stroke shows.
        mOutlineDrawable.setColor(0x00000000);
        mOutlineDrawable.setStroke((int) (0.75f * density), 0xff7F7F7F);
        mSpinnerArrowBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_spinner);
    }

    @Override
    public void draw(Canvas canvas) {
        RectF rect = new RectF(getBounds());
        // The arrow's left edge sits mPaddingOffset plus its own width in from the right bound.
        // Example: bounds 0 to 200, arrow 24 px wide and padding 30 give x = 146. Its top is
        // centerY minus half its height, with that half taken by integer division.
        canvas.drawBitmap(mSpinnerArrowBitmap, rect.right
                - (mPaddingOffset + mSpinnerArrowBitmap.getWidth()), rect.centerY()
                - mSpinnerArrowBitmap.getHeight() / 2, null);
        mOutlineDrawable.draw(canvas);
    }

    /**
     * Alpha and color filter requests are ignored, so the arrow and outline always draw as
     * created.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setBounds(Rect bounds) {
        super.setBounds(bounds);
        mOutlineDrawable.setBounds(bounds);
    }

    @Override
    public void setBounds(int left, int top, int right,
            int bottom) {
        super.setBounds(left, top, right, bottom);
        mOutlineDrawable.setBounds(left, top, right, bottom);
    }

}
