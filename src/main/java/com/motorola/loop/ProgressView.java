/*
 * Draws a charge ring as an arc that starts at 12 o'clock and sweeps clockwise in proportion to a
 * 0–100 charge level. The first draw while the animation level is 0 starts an intro animation. A
 * handler message arrives after a 1 s delay, then every 33 ms the arc eases from 0 up to the
 * charge over 1.5 s, and after that the real level is drawn. onPause ends the animation and shows
 * the full charge. resetAnimantion zeroes the level so the next draw starts the animation again.
 */
package com.motorola.loop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class ProgressView extends View implements Handler.Callback {

    private Paint mRingPaint;
    /**
     * Static, so every new instance overwrites the stroke width for all instances. The constructor
     * replaces 6 with 2 dp.
     */
    private static float mRingWidth = 6f;

    private RectF mCanvasBounds = new RectF();
    private float mChargeLevel = 0;
    private float mAnimLevel = 0;
    private boolean mAnimating = false;

    private Handler mHandler;
    private long mStartTime;

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 2 dp in pixels. At density 2.0 this is 4 px.
        mRingWidth = 2 * context.getResources().getDisplayMetrics().density;
        mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRingPaint.setColor(0xFF03A9F4);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mRingWidth);

        mHandler = new Handler(this);
    }

    public void updateRingColor(int color) {
        mRingPaint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!mAnimating && mAnimLevel == 0) {
            mAnimating = true;
            // The start time is set 1 s ahead to match the delay of the first message, so elapsed
            // time is 0 at the first tick.
            mStartTime = System.currentTimeMillis() + 1000;
            mHandler.sendEmptyMessageDelayed(0, 1000);
        }
        // Inset equals half the stroke plus a tenth of the width plus 1. With a 320 px width and a
        // 4 px stroke this is 2 + 32 + 1 = 35, giving a rect from 35 to 285.
        int arcBounds = (int) (mRingWidth / 2 + (canvas.getWidth() / 10 + 1));
        mCanvasBounds.top = arcBounds;
        mCanvasBounds.left = arcBounds;
        mCanvasBounds.right = canvas.getWidth() - arcBounds;
        mCanvasBounds.bottom = canvas.getHeight() - arcBounds;

        float chargeLevel = mChargeLevel;
        if (mAnimating) {
            chargeLevel = mAnimLevel;
        }
        // Turns a percentage into degrees: 50 becomes 180. The arc starts at 270°, the top of the
        // ring.
        chargeLevel = (chargeLevel / 100f) * 360f;

        canvas.drawArc(mCanvasBounds, 270, chargeLevel, false, mRingPaint);
    }

    public void setChargeLevel(int level) {
        mChargeLevel = level;
        invalidate();
    }

    public void onPause() {
        if (mAnimating) {
            mAnimating = false;
            // A non-zero level stops onDraw from starting the animation again. Because mAnimating
            // is false, the full charge is drawn.
            mAnimLevel = 1;
            mHandler.removeCallbacksAndMessages(null);
            invalidate();
        }
    }

    public void resetAnimantion()
    {
        if (mAnimating)
        {
            mAnimating = false;
            mAnimLevel = 0.0f;
            mHandler.removeCallbacksAndMessages(null);
        }
        else
        {
            // A level of 0 lets the next onDraw start the animation again.
            mAnimLevel = 0.0f;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                long time = System.currentTimeMillis();
                // Ease-out cubic over 1500 ms with p = elapsed / 1500, giving (p − 1)³ + 1. At 750
                // ms, p = 0.5 gives 0.875, so a charge of 80 draws as 70. Each tick schedules the
                // next one 33 ms later, about 30 times a second.
                if (time < mStartTime + 1500) {
                    float perc = (float) (time - mStartTime) / 1500f;
                    perc = perc - 1.0f;
                    perc = perc * perc * perc + 1;
                    mAnimLevel = perc * mChargeLevel;
                    invalidate();
                    mHandler.sendEmptyMessageDelayed(0, 33);
                } else {
                    // Once the time is up onDraw uses mChargeLevel directly. mAnimLevel keeps its
                    // last value, so a non-zero level does not start the animation again.
                    mAnimating = false;
                    invalidate();
                }
                return true;
        }
        return false;
    }
}
