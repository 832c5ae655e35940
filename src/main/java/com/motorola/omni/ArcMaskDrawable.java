/*
 * Masks a bitmap to a pie slice by painting the slice with a shader that holds the bitmap
 * stretched over the bounds. onBoundsChange sets both the arc rectangle and the shader scale, so
 * nothing useful draws before bounds are set. setArcValues changes only the angles and redraws.
 */
package com.motorola.omni;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Shows a bitmap only inside a pie-shaped arc, from a start angle over a sweep angle in degrees
 * (0 is three o'clock, angles turn clockwise). A sweep of 360 shows the whole bitmap.
 */
public class ArcMaskDrawable extends Drawable {
    private final Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcBounds = new RectF();
    private float mStartAngle = 0f;
    /**
     * With the default sweep of 0, nothing is visible until setArcValues is called.
     */
    private float mSweepAngle = 0f;

    public ArcMaskDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
        mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    public void setArcValues(float startAngle, float sweepAngle) {
        mStartAngle = startAngle;
        mSweepAngle = sweepAngle;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mArcBounds.set(bounds);
        // Scales the bitmap onto the bounds.
        Matrix matrix = new Matrix();
        // FILL scales each axis on its own, so a bitmap whose aspect ratio differs from the
        // bounds' is stretched.
        matrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), mArcBounds,
                Matrix.ScaleToFit.FILL);
        mPaint.getShader().setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        if (mSweepAngle >= 360f) {
            // Draws the full rectangle, so the corners outside the circle show too.
            canvas.drawRect(mArcBounds, mPaint);
        } else {
            // useCenter true joins the arc ends to the centre. For example, start -90 with sweep
            // 90 shows the quarter from twelve to three o'clock.
            canvas.drawArc(mArcBounds, mStartAngle, mSweepAngle, true, mPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the area outside the slice is left undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
