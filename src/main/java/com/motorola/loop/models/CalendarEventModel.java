/*
 * Draws one calendar event as a ring-shaped arc on a clock face, built from GL triangle strips.
 * The constructor snaps the event to quarter-hour bounds. init creates the shader program and
 * buffers, and updateCurrentMin then recomputes activity and geometry as time moves. calcArc turns
 * the event and the current minute into an ArcDimensions, generateArc turns that into vertices,
 * optional gray caps and a second noon-split piece, and draw issues the strips. In single-ring
 * mode it shows events still running or starting within the next 12 hours; otherwise an arc sits
 * on an outer ring before noon and on an inner ring after it.
 */
package com.motorola.loop.models;

import android.content.Context;
import android.opengl.GLES20;

import com.motorola.loop.Material;
import com.motorola.loop.actors.Actor;
import com.motorola.loop.actors.CalendarRingActor;
import com.motorola.loop.utils.GLHelper;

import java.nio.FloatBuffer;

public class CalendarEventModel extends Model {
    /**
     * Event bounds in minutes on the same scale as currentMin, rounded outward to quarter hours by
     * the constructor.
     */
    private long mStartMin = -1;
    private long mEndMin = -1;
    private final long mID;
    private float mDiameter;
    private float mWidth;
    /**
     * Set by updateCurrentMin when the current minute falls inside the event's active window.
     */
    private boolean mActive = false;
    /**
     * True selects the single 12-hour ring layout; false selects the two-ring day layout with noon
     * splitting.
     */
    private boolean mSingleRing = true;
    /**
     * Two-ring layout only: true when the arc crosses noon or lies in the ring that holds the
     * current time.
     */
    private boolean mActiveRing = false;

    /**
     * Opaque gray used for all four vertices of every cap.
     */
    private static final float[] CAP_COLOR = {0.45f, 0.45f, 0.45f, 1.0f};
    /**
     * Cap quads from the latest generateArc, or null when that end has no cap; draw only checks
     * them for null, and the uploaded data lives in the cap VBOs.
     */
    private FloatBuffer mStartCap;
    private FloatBuffer mEndCap;
    /**
     * Vertex count of the second noon-split piece, 0 when the arc is not split; mNumVerts already
     * includes it.
     */
    private int mSplitNumVerts = 0;

    /**
     * Buffer slots: 0 holds start cap positions, 1 end cap positions, 2 cap colours, 3 positions
     * of the split piece.
     */
    private int[] mCapVboBuffer = new int[4];

    /**
     * Per-update result of calcArc: clamped minute bounds, ring radii, angles in degrees and
     * radians, and which caps and pieces to draw.
     */
    private class ArcDimensions {
        public long startMin;
        public long endMin;
        public long splitStartMin;
        public long splitEndMin;
        public float innerEdge;
        public float outerEdge;
        public double startAngleDeg;
        public double endAngleDeg;
        public double startAngle;
        public double endAngle;
        public double splitStartAngle;
        public double splitEndAngle;
        public boolean draw;
        public boolean startCap;
        public boolean endCap;
        public boolean split = false;

        ArcDimensions() {

        }
    }

    public CalendarEventModel(CalendarRingActor actor, long startMin, long endMin, long ID, float diameter, float width, boolean singleRing) {
        super(actor);

        // Start rounds down and end rounds up, so the arc never covers less than the event; e.g.
        // 545 to 590 becomes 540 to 600.
        mStartMin = round15(startMin, false);
        mEndMin = round15(endMin, true);

        mID = ID;
        mDiameter = diameter;
        mWidth = width;
        mSingleRing = singleRing;

    }

    /**
     * Minutes already on a multiple of 15 are returned unchanged; e.g. 622 gives 615 rounding down
     * and 630 rounding up.
     */
    private long round15(long min, boolean roundUp) {
        long mod15 = min % 15;

        if (mod15 != 0) {
            if (roundUp) {
                min = min + 15 - mod15;
            } else {
                min = min - mod15;
            }
        }

        return min;
    }

    public void init(Actor.ActorParams.ModelParams m, Context context, long currentMin){
        mMat = new Material();

        mProgram = getGLHelper().loadProgram(m.vertexShaderFile, m.fragmentShaderFile, context);

        // Four buffer names go to the base model's mVboBuffer and four to the cap buffers; they
        // must exist before updateCurrentMin, which uploads cap and split geometry into them.
        GLES20.glGenBuffers(4, mVboBuffer, 0);
        GLES20.glGenBuffers(4, mCapVboBuffer, 0);

        GLES20.glUseProgram(mProgram);

        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mColorHandle = GLES20.glGetAttribLocation(mProgram, "aColor");

        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        // Flat coloured geometry: no texture coordinates, normals or texture are used.
        mTexCoordHandle = -1;
        mNormalHandle = -1;
        mTextureHandle = -1;

        mTexCoordBuffer = null;
        mNormalBuffer = null;

        // Geometry is built first and the cap colour buffer filled second; both must be in place
        // before the first draw.
        updateCurrentMin(currentMin);
        generateCapColorVbo();
    }
    
    public boolean getActive() {
        return mActive;
    }

    public boolean getActiveRing() {
        return mActiveRing;
    }

    /**
     * Recomputes the active flag and rebuilds the arc for the given minute, then passes slot 0 to
     * updateVboBuffer when there is anything to draw.
     */
    public void updateCurrentMin(long currentMin) {
        long activeStart;
        if (mSingleRing) {
            activeStart = mStartMin;
        } else {
            activeStart = mStartMin - 60; //prep for it the hour before
        }

        // The window is half-open, so the end minute itself is inactive; e.g. a two-ring event
        // starting at 600 is active from 540 up to, but not including, mEndMin.
        if ((activeStart <= currentMin) && (mEndMin > currentMin)) {
            mActive = true;
        } else {
            mActive = false;
        }

        // generateArc sets mVertexBuffer to null when the event is off the dial, which skips the
        // upload.
        generateArc(currentMin);
        if (mVertexBuffer != null) {
            updateVboBuffer(0);
        }
    }

    private void generateCapColorVbo() {
        float cap[] = new float[16]; //cap needs 16 color values
        for (int i = 0; i < 16; i+=4) {
            cap[i] = CAP_COLOR[0];
            cap[i + 1] = CAP_COLOR[1];
            cap[i + 2] = CAP_COLOR[2];
            cap[i + 3] = CAP_COLOR[3];
        }

        FloatBuffer capFb = GLHelper.assignToFloatBuffer(cap, cap.length);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mCapVboBuffer[2]);
        // 64 bytes is 16 floats of 4 bytes: one RGBA colour for each of the 4 cap vertices.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 64, capFb, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

        /**
         * Builds a thin inner-to-outer quad at angleDeg as a 4-vertex strip and uploads it to cap
         * slot 0 or 1. delta is π/720 rad, a quarter degree; at 0° and 270° the quad extends only
         * backwards, at 90° and 180° only forwards, and elsewhere it spans a quarter degree on
         * each side.
         */
        private void generateCap(double angleDeg, ArcDimensions a, boolean start) {
        double angle;
        double delta = Math.PI/720;

        double offset1, offset2;

        //generate offset to align cap on endcaps
        if ((angleDeg % 360) == 0 || (angleDeg % 360) == 270) {
            offset1 = -delta;
            offset2 = 0;
        } else if ((angleDeg % 360) == 90 || (angleDeg % 360) == 180) {
            offset1 = 0;
            offset2 = delta;
        } else {
            offset1 = -delta;
            offset2 = delta;
        }

        // x uses sin and y uses cos, so 0° points straight up and angles grow clockwise, matching
        // the arc vertices.
        angle = (angleDeg * Math.PI /180.0);

        float sin_t1 = (float)Math.sin(angle + offset1);
        float cos_t1 = (float)Math.cos(angle + offset1);
        float sin_t2 = (float)Math.sin(angle + offset2);
        float cos_t2 = (float)Math.cos(angle + offset2);

        float cap[] = new float[12];
        // The vertex order inner, outer, inner, outer lets the four points form two triangles as a
        // strip.
        cap[0] = a.innerEdge * sin_t1;
        cap[1] = a.innerEdge * cos_t1;
        cap[2] = 0.0f;
        cap[3] = a.outerEdge * sin_t1;
        cap[4] = a.outerEdge * cos_t1;
        cap[5] = 0.0f;
        cap[6] = a.innerEdge * sin_t2;
        cap[7] = a.innerEdge * cos_t2;
        cap[8] = 0.0f;
        cap[9] = a.outerEdge * sin_t2;
        cap[10] = a.outerEdge * cos_t2;
        cap[11] = 0.0f;

        if (start) {
            mStartCap = GLHelper.assignToFloatBuffer(cap, cap.length);
        } else {
            mEndCap = GLHelper.assignToFloatBuffer(cap, cap.length);
        }

        int handle;
        if (start) {
            handle = 0;
        } else {
            handle = 1;
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mCapVboBuffer[handle]);
        // 48 bytes is 4 vertices of 3 floats of 4 bytes each.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 48, (start ? mStartCap : mEndCap),
                GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        return;
    }

    /**
     * Two-ring mode never has caps. With currentMin 1000, a start at 200 keeps its cap (not below
     * 280) and a start at 100 loses it; an end at 1800 loses its cap because it is above 1720.
     */
    private boolean needCap(long currentMin, boolean start) {
        boolean needCap = true;
        if (!mSingleRing) {
            needCap = false;
        } else if (start) {
            //no start cap once the start lies more than 12 hours in the past
            if (mStartMin < (currentMin - 720)) {
                needCap = false;
            }
        } else {
            //no end cap while the end lies more than 12 hours in the future
            if (mEndMin > (currentMin + 720)) {
                needCap = false;
            }
        }
        return needCap;
    }

    private ArcDimensions calcArc(long currentMin) {
        ArcDimensions a = new ArcDimensions();
        // Day boundaries around currentMin: with 2000, currentStart is 1440, noon is 2160 and the
        // end is 2880.
        long currentStart = currentMin - currentMin % 1440;
        long currentMid = currentStart + 720;
        long currentEnd = currentStart + 1440;

        // Single ring: draw while the event has not ended and starts less than 12 hours ahead. Two
        // rings: draw if it overlaps the current day at all.
        if (mSingleRing) {
            a.draw = ((mEndMin > currentMin) && (mStartMin - currentMin < 720));
        } else {
            a.draw = (mStartMin < currentEnd) && (mEndMin > currentStart);
        }

        if (a.draw) {
            a.startMin = mStartMin;
            a.endMin = mEndMin;

            if (mSingleRing) {
                a.startCap = needCap(currentMin, true);
                a.endCap = needCap(currentMin, false);

                //if either endpoint is outside the 12 hour window, constrain it
                if (!a.startCap) {
                    // Without a start cap the arc is limited to 720 minutes, one full turn, ending
                    // at the later visible end. E.g. currentMin 1000 with event 100 to 1100:
                    // startMin = max(280, 1100 - 720) = 380, so 380 to 1100 covers exactly 360°.
                    a.startMin = Math.max(currentMin - 720, Math.min(mEndMin, currentMin + 720) - 720);
                }

                if (!a.endCap) {
                    // A missing end cap means the end lies past the window, so the arc stops 12
                    // hours ahead.
                    a.endMin = (currentMin + 720);
                }

                a.outerEdge = mDiameter; //only outer ring
            } else {
                a.endCap = false;
                a.startCap = false;

                //if either endpoint lies outside the current day, constrain it
                if (mStartMin < currentStart) {
                    a.startMin = currentStart;
                }
                if (mEndMin > currentEnd) {
                    a.endMin = currentEnd;
                }

                //it is possible that the event may cross the noon boundary
                //if so we must split it and draw it in two pieces
                a.split = ((mStartMin < currentMid) && (mEndMin > currentMid));
                // The split test uses the unclamped bounds; the morning piece is cut at noon and
                // the afternoon piece keeps the clamped end. E.g. 660 to 780 on day 0 becomes 660
                // to 720 plus 720 to 780.
                if (a.split) {
                    a.splitStartMin = currentMid;
                    a.splitEndMin = a.endMin;
                    a.endMin = currentMid;
                }

                //ring radius depends on which side of noon the arc starts
                a.outerEdge = ((a.startMin < currentMid) ? mDiameter : mDiameter - mWidth);

                //if the segment crosses noon, it is by definition in the active outer ring
                //otherwise, the positon of the startMin should be on the same side of noon as currentMin for it to be active
                mActiveRing = a.split || (((a.startMin < currentMid) ? true : false) == ((currentMin < currentMid) ? true : false));
            }
            // The ring band is mWidth thick, measured inward from outerEdge.
            a.innerEdge = a.outerEdge - mWidth;

            //startTime in degrees on a 12 hour clock
            a.startAngleDeg = (a.startMin % 720) / 2.0; // 720 min in 12 hours  --> 2 minutes per degree
            //endTime shifted by startTime
            a.endAngleDeg = a.startAngleDeg + (a.endMin - a.startMin) / 2.0;

            //Both converted to radians
            a.startAngle = a.startAngleDeg * Math.PI / 180.0;
            // E.g. startMin 600 and endMin 780 give 300° and 390°; the end is not wrapped, so
            // angles can exceed 360 and sin/cos handle the wrap.
            a.endAngle = a.endAngleDeg * Math.PI / 180.0;

            //calc angle for second half of split
            if (a.split) {
                // For a non-negative currentMin, noon modulo 720 is 0, so the second piece starts
                // at the top of the dial.
                double splitStartAngleDeg = (currentMid % 720) / 2.0;
                double splitEndAngleDeg = splitStartAngleDeg + (a.splitEndMin - currentMid) / 2.0;
                a.splitStartAngle = splitStartAngleDeg * Math.PI / 180.0;
                a.splitEndAngle = splitEndAngleDeg * Math.PI / 180.0;
            }
        }
        return a;
    }

    /**
     * Returns numSegments+1 inner/outer vertex pairs of 6 floats each as a triangle strip, with
     * angles evenly spaced from startAngle to endAngle; e.g. 4 segments from 0 to π/2 step by π/8.
     */
    private float[] generateArcVertices(int numSegments, double startAngle, double endAngle, float innerEdge, float outerEdge) {
        float arcVertices[] = new float[(numSegments + 1) * 6];
        double angle = startAngle;

        for (int i = 0; i < numSegments + 1 ; i++) {
            double sin_t = Math.sin(angle);
            double cos_t = Math.cos(angle);

            // positive angle values are cw.
            arcVertices[6*i] = (float)(innerEdge * sin_t);
            arcVertices[6*i + 1] = (float)(innerEdge * cos_t);
            arcVertices[6*i + 2] = 0.0f;
            arcVertices[6*i + 3] = (float)(outerEdge * sin_t);
            arcVertices[6*i + 4] = (float)(outerEdge * cos_t);
            arcVertices[6*i + 5] = 0.0f;

            // Each angle is computed from startAngle rather than added to the last one, so
            // rounding does not accumulate; the value computed after the last pair goes unused.
            angle = startAngle + (i + 1.0) / (numSegments) * (endAngle - startAngle);
        }

        return arcVertices;
    }

    private void generateArc(long currentMin) {
        ArcDimensions a = calcArc(currentMin);

        if (a.draw) {
            if (a.startCap) {
                // Caps are built from the degree angles; a dropped cap is nulled so draw skips it.
                generateCap(a.startAngleDeg, a, true);
            } else {
                mStartCap = null;
            }
            if (a.endCap) {
                generateCap(a.endAngleDeg, a, false);
            } else {
                mEndCap = null;
            }

            // One segment per minute: a 60-minute arc yields 61 pairs, 366 floats and an mNumVerts
            // of 122.
            int numSegs = (int) (a.endMin - a.startMin);
            float arcVertices[] = generateArcVertices(numSegs, a.startAngle, a.endAngle, a.innerEdge, a.outerEdge);

            mVertexBuffer = GLHelper.assignToFloatBuffer(arcVertices, arcVertices.length);
            mNumVerts = arcVertices.length / 3;
            // Reset here so an arc that was split earlier does not keep its old count.
            mSplitNumVerts = 0;

            if (a.split) {
                numSegs = (int) (a.splitEndMin - a.splitStartMin);
                // The afternoon piece is drawn one band width further in, on the inner ring.
                arcVertices = generateArcVertices(numSegs, a.splitStartAngle, a.splitEndAngle, a.innerEdge - mWidth, a.outerEdge - mWidth);
                FloatBuffer splitVb = GLHelper.assignToFloatBuffer(arcVertices, arcVertices.length);
                mSplitNumVerts = arcVertices.length / 3;
                // mNumVerts counts both pieces; draw subtracts mSplitNumVerts for the first strip.
                mNumVerts += mSplitNumVerts;

                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mCapVboBuffer[3]);
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mSplitNumVerts * 3 * 4 /*number of components * sizeof(float)*/, splitVb,
                        GLES20.GL_STATIC_DRAW);
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            }
        } else {
            // With no vertex buffer, draw returns at once, so any cap buffers left from earlier
            // are ignored.
            mVertexBuffer = null;
        }
    }

    /**
     * Draws the main arc from the buffers set up by loadShaderVariables, then the split piece from
     * slot 3, then the caps. Both arc strips are drawn before the colour attribute is pointed at
     * the gray cap buffer, so only the caps use CAP_COLOR.
     */
    @Override
    public void draw(float[] mvpMatrix) {
        if (mVertexBuffer != null) {
            loadShaderVariables(mvpMatrix);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mNumVerts - mSplitNumVerts);

            if (mSplitNumVerts != 0) {
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mCapVboBuffer[3]);
                GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, 0);
                GLES20.glEnableVertexAttribArray(mPositionHandle);
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mSplitNumVerts);
            }

            if ((mStartCap != null) || (mEndCap != null)) {
                //set up color for both caps
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mCapVboBuffer[2]);
                GLES20.glVertexAttribPointer(mColorHandle, 4, GLES20.GL_FLOAT, false, 0, 0);
                GLES20.glEnableVertexAttribArray(mColorHandle);
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            }

            if (mStartCap != null) {
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mCapVboBuffer[0]);
                GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, 0);
                GLES20.glEnableVertexAttribArray(mPositionHandle);
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            }

            if (mEndCap != null) {
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mCapVboBuffer[1]);
                GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, 0);
                GLES20.glEnableVertexAttribArray(mPositionHandle);
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            }

            GLES20.glDisableVertexAttribArray(mPositionHandle);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // The cap buffers are generated by this class, so they are deleted here after the base
        // model's resources.
        GLES20.glDeleteBuffers(4, mCapVboBuffer, 0);
    }
}
