/*
 * Draws a rounded-corner color swatch for a color picker: a horizontal two-color gradient, a
 * supplied drawable, or a solid color, with an optional selected overlay and outline. The
 * framework drives it through three calls. setBounds also sizes the outline drawable. setState
 * tracks only the selected state. draw paints the swatch, then the dimming mask and check-mark
 * bitmap when selected, then the outline when enabled.
 */
package com.motorola.loop.plugin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class ColorDesignDrawable extends Drawable{
    private int mColor1;
    private int mColor2;
    private float mCorners;
    private Paint mPaintColor1 = new Paint();
    private Paint mMask = new Paint();
    private boolean mIsSelected = false;
    private Bitmap mCheckMark;
    private Drawable mDrawable;
    private boolean mEnableOutLine;
    GradientDrawable mOutlineDrawable;
    private boolean mIsGradientColorPicker;
    private int mCheckMarkLeft;
    private int mCheckMarkTop;
    private int mPickerColor;
    private float mOffsetWeight;
    private int mMaskColor;

    public ColorDesignDrawable(int color_1, int color_2, int picker_color, boolean gradient_color_picker, float density,
            Bitmap checkMark, Drawable drawable) {
        mColor1 = color_1;
        mPickerColor = picker_color;
        // A nonzero picker color replaces the first color.
        if(mPickerColor != 0)
            mColor1 = picker_color;
        // Alpha is forced to opaque, for example 0x00336699 becomes 0xff336699; mColor2 gets the
        // same treatment below.
        mColor1 = 0xff000000 | mColor1;
        mPaintColor1.setColor(mColor1);
        mPaintColor1.setAlpha(255);
        mPaintColor1.setStrokeWidth(density);
        mPaintColor1.setStyle(Paint.Style.FILL);
        mPaintColor1.setAntiAlias(true);
        mPaintColor1.setFilterBitmap(true);

        mMask.setColor(0xff000000);
        mMask.setAlpha(128);
        mMask.setStyle(Paint.Style.FILL);
        mMask.setAntiAlias(true);
        mMask.setFilterBitmap(true);
        mColor2 = color_2;
        mColor2 = 0xff000000 | mColor2;
        mCheckMark = checkMark;
        mDrawable =drawable;
        mIsGradientColorPicker = gradient_color_picker;
        // Corner radius and outline stroke scale with density: at 2.0 the radius is 12 px and the
        // stroke 1 px, since 1.5 is truncated.
        mCorners = 6 * density;

        mOutlineDrawable = new GradientDrawable();
        mOutlineDrawable.setCornerRadius(mCorners);
        mOutlineDrawable.setColor(Color.TRANSPARENT);
        mOutlineDrawable.setStroke((int) (0.75f * density),     0xff7f7f7f);
    }

    public void enableOutLine(boolean enable) {
        mEnableOutLine = enable;
    }

    public void setMaskColor(int color) {
        mMaskColor = color;
        mMask.setColor(mMaskColor);
    }

    public void setOffsetWeight(float weight) {
        mOffsetWeight = weight;
    }

    public void setBounds(Rect bounds)
    {
        super.setBounds(bounds);
        // Keeps the outline in step with the drawable's bounds; both setBounds overloads do this.
        mOutlineDrawable.setBounds(bounds);
    }

    public void setBounds(int left, int top, int right, int bottom)
    {
        super.setBounds(left, top, right, bottom);
        mOutlineDrawable.setBounds(left, top, right, bottom);
    }

    @Override
    public void draw(Canvas canvas) {
        RectF rectF = new RectF(getBounds());
        if(mIsGradientColorPicker) {
            // The gradient runs across the width from mColor1 to mColor2, mirrored beyond it; a
            // new shader is created on each draw.
            mPaintColor1.setShader(new LinearGradient(0, 0.0f, rectF.width(), 0, mColor1, mColor2, Shader.TileMode.MIRROR));
            canvas.drawRoundRect(rectF, mCorners, mCorners, mPaintColor1);
        } else if(mDrawable != null) {
            mDrawable.setBounds((int)rectF.left, (int)rectF.top, (int)rectF.right, (int)rectF.bottom);
            mDrawable.draw(canvas);
        } else {
            // A pure white swatch is drawn as the gray outline only, instead of a filled
            // rectangle.
            if (mColor1 == Color.WHITE) {
                mOutlineDrawable.draw(canvas);
            } else {
                canvas.drawRoundRect(rectF, mCorners, mCorners, mPaintColor1);
            }
        }
        if (mIsSelected) {
            if( mDrawable != null) {
                // The mask darkens only drawable-backed swatches.
                canvas.drawRoundRect(rectF, mCorners, mCorners, mMask);
            }
            // The check-mark bitmap must be non-null whenever the swatch is selected.
            int check_mark_half_width = mCheckMark.getWidth()/2;
            int check_mark_half_height = mCheckMark.getHeight()/2;
            // A nonzero offset weight places the check mark at that fraction of the width,
            // measured from x 0: 0.25 on a 200 px swatch gives 50. Otherwise the mark is centered
            // horizontally. It is always centered vertically.
            if(mOffsetWeight != 0)
                mCheckMarkLeft = (int)(mOffsetWeight * rectF.width());
            else
                mCheckMarkLeft = (int)(rectF.centerX() - check_mark_half_width);
            mCheckMarkTop = (int)(rectF.centerY() - check_mark_half_height);
            canvas.drawBitmap(mCheckMark, this.mCheckMarkLeft, this.mCheckMarkTop, mPaintColor1);
        }
        if(mEnableOutLine) {
             mOutlineDrawable.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        // Always reports TRANSLUCENT, since the rounded corners and outline-only swatch leave transparent areas.
        return PixelFormat.TRANSLUCENT;
    }

    public boolean isStateful() {
        return true;
    }

    public boolean setState(int[] state) {
        boolean bValue = false;
        boolean containSelectedState = false;

        // Only state_selected is considered; true is returned just when the selected flag flips,
        // telling the framework the swatch must be redrawn.
        for(int value: state) {
            if(value == android.R.attr.state_selected)
                containSelectedState = true;
        }
        if(mIsSelected != containSelectedState) {
            mIsSelected = !mIsSelected;
            bValue = true;
        }
        return bValue;
    }
}
