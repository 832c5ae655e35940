/*
 * Draws five color bitmaps arranged in a ring and reports taps on them and long vertical drags to
 * an onColorClickListener. init scales the layout constants to the screen, builds the Circle array
 * and starts a thread that decodes each bitmap. onDraw rotates the canvas by mDockRotation + 90
 * degrees about the clip center and maps each circle's center through the same matrix. Because of
 * that mapping, hit testing in onSingleTapUp uses where the circles actually appear. Touches reach
 * the gesture callbacks only through the GestureDetectorCompat fed by onTouchEvent.
 */
package com.motorola.loop.dockMode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.motorola.loop.utils.DockModeUtils;
import com.motorola.loop.utils.Resources;

import java.lang.ref.WeakReference;

public class ColorChartView extends View implements GestureDetector.OnGestureListener {
    private static final String TAG = "ColorChartView";

    /**
     * These pixel positions are filled by normalizedLayoutParams. They are static, so each new
     * instance's init rewrites them for all instances, and they must be set before init builds the
     * Circle array.
     */
    private static int TOP_CIRCLE_X_NORMALIZED;
    private static int TOP_CIRCLE_Y_NORMALIZED;
    private static int MID_OFFSET_X_NORMALIZED;
    private static int MID_OFFSET_Y_NORMALIZED;
    private static int BOT_OFFSET_X_NORMALIZED;
    private static int BOT_OFFSET_Y_NORMALIZED;

    /**
     * Layout values are in dp and are converted and scaled in normalizedLayoutParams. The top
     * circle's x comes from the screen midpoint instead of a constant.
     */
    private static final int TOP_CIRCLE_Y = 53;
    private static final int MID_OFFSET_X = 63;
    private static final int MID_OFFSET_Y = 46;
    private static final int BOT_OFFSET_X = 39;
    private static final int BOT_OFFSET_Y = 120;
    /**
     * Half the side of each drawn bitmap and of each square touch box, in dp; mRadius holds it in
     * pixels.
     */
    private static final int RADIUS = 22;

    /**
     * Minimum distance in pixels between the gesture's first event and its current one before
     * onScroll reports a drag.
     */
    private static final int SCROLL_THRESHOLD = 50;

    private GestureDetectorCompat mGestureDetector;

    private final Matrix mMat = new Matrix();
    /**
     * Scratch buffer of interleaved x,y pairs, two floats per circle, reused on every draw.
     */
    private float[] mCirclesMapPoints;
    private int mDockRotation;

    private Paint mPaint;
    private int mRadius;
    private Circle mCircles[];

    private int mScreenMidPoint = 0;

    private WeakReference<Context> mContextWRef;

    private onColorClickListener mClickListener;

    public interface onColorClickListener {
        public void onClick(int colorId);

        public void onScrollRight();
    }

    public ColorChartView(final Context context) {
        super(context);
        init(context);
    }

    public ColorChartView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setOnColorClickListener(final onColorClickListener listener) {
        mClickListener = listener;
    }

    /**
     * Order matters here. DockModeUtils is initialized before its helpers are called, the static
     * positions are computed before the circles are built from them, and the map-point buffer is
     * sized from mCircles afterwards.
     */
    private void init(final Context context) {
        DockModeUtils.init(context);
        mScreenMidPoint = DockModeUtils.getScreenMidPoint();
        normalizedLayoutParams();

        mContextWRef = new WeakReference<Context>(context);

        mPaint = new Paint(0);
        mPaint.setAntiAlias(false);
        mPaint.setStyle(Paint.Style.FILL);

        mGestureDetector = new GestureDetectorCompat(mContextWRef.get().getApplicationContext(), this);

        mRadius = DockModeUtils.dpToPixel(RADIUS); // radius in px.
        // Before rotation the colors go clockwise from the top: blue at the top, then green and
        // red on the right, yellow and pink on the left. Each circle's index in this array is the
        // colorId passed to onClick.
        mCircles = new Circle[] { new Circle(TOP_CIRCLE_X_NORMALIZED, TOP_CIRCLE_Y_NORMALIZED,
                DockModeUtils.ringColors[0], Resources.DOCK_COLOR_RES_BLUE, false),
                new Circle(TOP_CIRCLE_X_NORMALIZED + MID_OFFSET_X_NORMALIZED, TOP_CIRCLE_Y_NORMALIZED
                        + MID_OFFSET_Y_NORMALIZED, DockModeUtils.ringColors[1],
                        Resources.DOCK_COLOR_RES_GREEN, false),
                new Circle(TOP_CIRCLE_X_NORMALIZED + BOT_OFFSET_X_NORMALIZED, TOP_CIRCLE_Y_NORMALIZED
                        + BOT_OFFSET_Y_NORMALIZED, DockModeUtils.ringColors[2],
                        Resources.DOCK_COLOR_RES_RED, false),
                new Circle(TOP_CIRCLE_X_NORMALIZED - BOT_OFFSET_X_NORMALIZED, TOP_CIRCLE_Y_NORMALIZED
                        + BOT_OFFSET_Y_NORMALIZED, DockModeUtils.ringColors[3],
                        Resources.DOCK_COLOR_RES_YELLOW, false),
                new Circle(TOP_CIRCLE_X_NORMALIZED - MID_OFFSET_X_NORMALIZED, TOP_CIRCLE_Y_NORMALIZED
                        + MID_OFFSET_Y_NORMALIZED, DockModeUtils.ringColors[4],
                        Resources.DOCK_COLOR_RES_PINK, false) };
        loadColorBitmaps();
        mCirclesMapPoints = new float[mCircles.length * 2];
    }

    /**
     * Left empty: a plain View has no children to place, and circle positions come from init and
     * onDraw.
     */
    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right,
            final int bottom) {
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // The matrix is rebuilt each frame so rotations do not accumulate. For example, rotate(0)
        // still turns the layout 90 degrees.
        mMat.reset();

        mMat.postRotate(mDockRotation + 90, canvas.getClipBounds().exactCenterX(), canvas
                .getClipBounds().exactCenterY());
        // The centers are mapped before concat. As a result, mX/mY hold the on-screen centers used
        // for touches, while x/y stay unrotated for drawing through the rotated canvas.
        calculateCirclesNewCenters(mMat);
        canvas.save();
        canvas.concat(mMat);

        mPaint.setAntiAlias(false);
        mPaint.setFilterBitmap(false);
        for (int i = 0; i < mCircles.length; i++) {
            // A bitmap's top-left corner is placed at center minus mRadius, so it is centered only
            // if it is 2*mRadius pixels square. A circle not yet decoded calls invalidate, so
            // drawing repeats until the decode thread sets its flag.
            if (mCircles[i].decoded && mCircles[i].bitmap != null) {
                canvas.drawBitmap(mCircles[i].bitmap, mCircles[i].x - mRadius, mCircles[i].y - mRadius,
                        mPaint);
            } else if (!mCircles[i].decoded) {
                // try to load again.
                invalidate();
            }
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean retVal = mGestureDetector.onTouchEvent(event);
        return retVal;
    }

    /**
     * Returning true makes onTouchEvent accept the down event. Without that the view would get no
     * further events, so no scroll or tap could be detected.
     */
    @Override
    public boolean onDown(final MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float vX, final float vY) {
        return false;
    }

    @Override
    public void onLongPress(final MotionEvent e) {
    }

    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float vX, final float vY) {
        boolean flingDetected = false;
        final int deltaPixel = (int)(e1.getY() - e2.getY());
        if (vY < 0
                && (Math.abs(deltaPixel) > SCROLL_THRESHOLD)
                && Math.abs(vY) > Math.abs(vX)) {
            if (mClickListener != null) {
                mClickListener.onScrollRight();
            }
            flingDetected = true;
        }
        return flingDetected;
    }

    @Override
    public void onShowPress(final MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(final MotionEvent e) {
        boolean retVal = false;
        if (mClickListener != null) {
            // Tap coordinates are tested against the rotated centers from the last draw. A miss
            // returns Integer.MAX_VALUE, which isValidTouchIndex rejects.
            int index = getTouchCircleIndex((int)e.getX(), (int)e.getY());
            if (isValidTouchIndex(index)) {
                mClickListener.onClick(index);
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Scans in array order, and the first circle containing the point wins if touch boxes overlap.
     */
    private int getTouchCircleIndex(int x, int y) {
        int id = Integer.MAX_VALUE;
        for (int i = 0; i < mCircles.length; i++) {
            if (isCirclePoint(mCircles[i], x, y)) {
                id = i;
                break;
            }
        }
        return id;
    }

    private boolean isValidTouchIndex(int index) {
        boolean retVal = false;
        if (index >= 0 && index < mCircles.length) {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Tests a square box, not a disc, so points near the box corners count even though they lie
     * outside the drawn circle. For example, with mRadius 33 and center (160, 80), x may be
     * 127..193 and y 47..113.
     */
    private boolean isCirclePoint(Circle circle, int x, int y) {
        return x >= (circle.mX - mRadius) && x <= (circle.mX + mRadius)
                && y >= (circle.mY - mRadius) && y <= (circle.mY + mRadius);
    }

    /**
     * mapPoints transforms the buffer in place, and the int casts truncate toward zero.
     */
    private void calculateCirclesNewCenters(final Matrix mat) {
        int index = 0;
        for (int i = 0; i < mCircles.length; i++) {
            mCirclesMapPoints[index++] = mCircles[i].x;
            mCirclesMapPoints[index++] = mCircles[i].y;
        }
        mat.mapPoints(mCirclesMapPoints);
        index = 0;
        for (int i = 0; i < mCircles.length; i++) {
            mCircles[i].mX = (int)mCirclesMapPoints[index++];
            mCircles[i].mY = (int)mCirclesMapPoints[index++];
        }
    }

    /**
     * Decoding runs on a new thread so init returns at once. A circle whose decode returns null
     * keeps its decoded flag false.
     */
    private void loadColorBitmaps() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mCircles.length; i++) {
                    Bitmap temp = BitmapFactory.decodeResource(mContextWRef.get().getResources(),
                            mCircles[i].resId);
                    if (temp != null) {
                        mCircles[i].bitmap = temp;
                        mCircles[i].decoded = true;
                    }
                }
            }
        }).start();
    }

    /**
     * The new angle takes effect at the next onDraw, and the touch boxes move only once that draw
     * has run.
     */
    public void rotate(int degree) {
        mDockRotation = degree;
        invalidate();
    }

    /**
     * x/y are the unrotated layout centers; mX/mY start equal to them and are overwritten with
     * rotated centers on each draw. Drawing uses only the bitmap, not color.
     */
    private static class Circle {
        public int x;
        public int y;
        public int mX;
        public int mY;
        public int color;
        public int resId;
        public boolean decoded;
        public Bitmap bitmap;

        public Circle(int xPos, int yPos, int color, int resId, boolean decoded) {
            this.x = xPos;
            this.y = yPos;
            mX = xPos;
            mY = yPos;
            this.color = color;
            this.resId = resId;
            this.decoded = decoded;
        }
    }

    /**
     * Scales the layout positions and offsets to the current screen.
     */
    private void normalizedLayoutParams() {
        TOP_CIRCLE_X_NORMALIZED = DockModeUtils.getScreenMidPoint();
        TOP_CIRCLE_Y_NORMALIZED = DockModeUtils.scaleToScreenDiagonalSize(
                DockModeUtils.dpToPixel(TOP_CIRCLE_Y));
        // These are offsets, not positions: init adds them to or subtracts them from the top
        // circle's coordinates.
        MID_OFFSET_X_NORMALIZED = DockModeUtils.scaleToScreenDiagonalSize(
                DockModeUtils.dpToPixel(MID_OFFSET_X));
        MID_OFFSET_Y_NORMALIZED = DockModeUtils.scaleToScreenDiagonalSize(
                DockModeUtils.dpToPixel(MID_OFFSET_Y));
        BOT_OFFSET_X_NORMALIZED = DockModeUtils.scaleToScreenDiagonalSize(
                DockModeUtils.dpToPixel(BOT_OFFSET_X));
        BOT_OFFSET_Y_NORMALIZED = DockModeUtils.scaleToScreenDiagonalSize(
                DockModeUtils.dpToPixel(BOT_OFFSET_Y));
    }

}
