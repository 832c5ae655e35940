/*
 * Turns one calendar event into OpenGL vertex data for a ring on a 12-hour dial and draws it.
 * updateTime and updateCurrentTime recompute whether the event is running and rebuild the arc. The
 * arc covers only the part of the event within twelve hours of the current time, plus caps at ends
 * that were not clipped. draw renders the arc as a triangle strip in the active or inactive color
 * and the caps in CAP_COLOR. The color arrays are static, so changing a color affects every
 * instance.
 */
package com.motorola.loop.events;

import android.opengl.GLES20;

import com.motorola.loop.actors.CalendarRingActor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Calendar;

public class CalendarEvent {

    private static final float[] ACTIVE_COLOR = {
            0.9412f, 0.6745f, 0.0431f, 1f
    };
    private static final float[] INACTIVE_COLOR = {
            0.79410f, 0.79410f, 0.79410f, 1f
    };
    private static final float[] CAP_COLOR = {
        0.45f, 0.45f, 0.45f, 1f
};

    /**
     * Event bounds in milliseconds; they stay -1 only until the constructor calls updateTime.
     */
    private long mStartTime = -1l;
    private long mEndTime = -1l;
    private boolean mActive = false;

    /**
     * Null when the event lies outside the visible window; each cap is null when its end is
     * clipped.
     */
    private FloatBuffer mEventArc = null;

    private FloatBuffer mStartCap;
    private FloatBuffer mEndCap;

    private final long mID;

    public CalendarEvent(CalendarRingActor ringActor, long start, long end,
            long id, long currentTime) {
        updateTime(start, end, currentTime);
        mID = id;
    }

    public void updateTime(long start, long end, long currentTime) {
        mStartTime = start;
        mEndTime = end;

        // Active when the start is at or before the time and the end is strictly after it, so an
        // event ending exactly now is inactive.
        if ((mStartTime <= currentTime) && (mEndTime > currentTime)) {
            mActive = true;
        } else {
            mActive = false;
        }
        generateArcVertices(currentTime);
    }

    public boolean getActive() {
        return mActive;
    }

    public void updateCurrentTime(long time) {
        if ((mStartTime <= time) && (mEndTime > time)) {
            mActive = true;
        } else {
            mActive = false;
        }
        generateArcVertices(time);
    }

    public void updateAccentColor(int color) {
        // Takes the red, green and blue bytes of a packed int and scales each by 1/256, leaving
        // alpha unchanged; for example 0xFF8000 gives 255/256, 0.5 and 0.
        ACTIVE_COLOR[0] = (float) ((color >> 16) & 0xff) / 256.0f;
        ACTIVE_COLOR[1] = (float) ((color >> 8) & 0xff) / 256.0f;
        ACTIVE_COLOR[2] = (float) (color & 0xff) / 256.0f;
    }

    public void updateInactiveColor(int color) {
        INACTIVE_COLOR[0] = (float) ((color >> 16) & 0xff) / 256.0f;
        INACTIVE_COLOR[1] = (float) ((color >> 8) & 0xff) / 256.0f;
        INACTIVE_COLOR[2] = (float) (color & 0xff) / 256.0f;
    }

    /**
     * Builds a quad from radius-120 and radius-125 points at the angle minus and plus a quarter
     * degree. At 0 or 270 degrees it spans only the angle minus a quarter degree up to the angle.
     * At 90 or 180 degrees it spans only the angle up to the angle plus a quarter degree.
     */
    private void generateCap(double angle, boolean start) {
        float sinArr, cosArr, sinBack, cosBack;
        final float start_end_angle = 0.25f;
        double angleOffset;
        double startOffset = Math.toRadians(-start_end_angle);
        double endOffset = Math.toRadians(start_end_angle);

        if ((angle % 360 == 0) || (angle % 360 == 270)) {
            endOffset = 0.0;
        } else if ((angle % 360 == 90) || (angle % 360 == 180)) {
            startOffset = 0.0;
        }

        angleOffset = (startOffset);
        angle = (angle * Math.PI) / 180f;

        // Using sin for x and cos for y puts 0 degrees at the top, with angles increasing
        // clockwise.
        sinArr = (float) Math.sin(angle + angleOffset);
        cosArr = (float) Math.cos(angle + angleOffset);

        angleOffset = (endOffset);
        sinBack = (float) Math.sin(angle + angleOffset);
        cosBack = (float) Math.cos(angle + angleOffset);

        float[] mVertices = new float[12];

        mVertices[0] = 120.0f * sinArr;
        mVertices[1] = 120.0f * cosArr;
        mVertices[2] = 0.0f;

        mVertices[3] = 125.0f * sinArr;
        mVertices[4] = 125.0f * cosArr;
        mVertices[5] = 0.0f;

        mVertices[6] = 120.0f * sinBack;
        mVertices[7] = 120.0f * cosBack;
        mVertices[8] = 0.0f;

        mVertices[9] = 125.0f * sinBack;
        mVertices[10] = 125.0f * cosBack;
        mVertices[11] = 0.0f;

        // Direct buffer in native byte order, four bytes per float, as GL vertex pointers need;
        // the position is reset to 0 so drawing starts at the first vertex.
        ByteBuffer bb = ByteBuffer.allocateDirect(mVertices.length * 4);
        bb.order(ByteOrder.nativeOrder());

        if (start) {
            mStartCap = bb.asFloatBuffer();
            mStartCap.put(mVertices);
            ((Buffer) mStartCap).position(0);
        } else {
            mEndCap = bb.asFloatBuffer();
            mEndCap.put(mVertices);
            ((Buffer) mEndCap).position(0);
        }
    }

    private void generateArcVertices(long currentTime) {
        double degCurrentAngle, degEndAngle, degStartAngle;
        double angle;
        long currentMin;
        double sinArr, cosArr;
        boolean generateStart = true;
        boolean generateEnd = true;
        long endTime, startTime;

        // the ring spans twelve hours on each side of the current time
        if ((mEndTime > currentTime)
                && ((mStartTime) - currentTime) < 43200000L) {
            if ((mStartTime) < (currentTime - 43200000L)) {
                startTime = (currentTime - 43200000L);
                generateStart = false;
            } else {
                startTime = mStartTime;
            }
            if ((mEndTime - currentTime) > 43200000L) {
                endTime = (currentTime + 43200000L);
                generateEnd = false;
            } else {
                endTime = mEndTime;
            }

            Calendar cal = Calendar.getInstance();
            // Half a degree per minute since midnight: 15:30 is 930 minutes, so 465 degrees, the
            // same direction as 105 degrees. This angle comes from the system clock, not from
            // currentTime.
            degCurrentAngle = (cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) / 2.0;
            currentMin = cal.getTimeInMillis() / 60000L;

            // Each end is offset from the current angle by half its distance from now in minutes;
            // for example, an event starting 60 minutes later begins 30 degrees further on.
            degStartAngle = (degCurrentAngle + (((double) (startTime / 60000L - currentMin)) / 2.0));
            degEndAngle = (degCurrentAngle + (((double) (endTime / 60000L - currentMin)) / 2.0));
            double startRad = (degStartAngle * Math.PI) / 180f;
            angle = startRad;

            double endAngle;
            double endRad;
            endAngle = degEndAngle;
            endRad = (endAngle * Math.PI) / 180f;

            double radInterval;

            // check to see if start and end cap need to be drawn //

            if (generateStart) {
                generateCap(degStartAngle, true);
            } else {
                mStartCap = null;
            }

            if (generateEnd) {
                generateCap(degEndAngle, false);
            } else {
                mEndCap = null;
            }

            int numSegments;
            // One segment per minute of the clipped span, so a two-hour event gives 120 segments
            // and 121 vertex pairs.
            numSegments = (int) (endTime - startTime) / (60 * 1000);
            float[] mVertices = new float[(numSegments + 1) * 6];

            /* Store as GL_TRIANGLE_STRIP */
            for (int i = 0; i < numSegments + 1; i++) {
                sinArr = Math.sin(angle);
                cosArr = Math.cos(angle);

                // Each step writes an inner (radius 120) and an outer (radius 125) vertex of three
                // floats each, so the strip fills the band between the two circles.
                mVertices[6 * i] = (float) (120.0 * sinArr);
                mVertices[6 * i + 1] = (float) (120.0 * cosArr);

                mVertices[6 * i + 2] = 0.0f;

                mVertices[6 * i + 3] = (float) (125.0 * sinArr);
                mVertices[6 * i + 4] = (float) (125.0 * cosArr);

                mVertices[6 * i + 5] = 0.0f;

                // iterate to next angle
                radInterval = (double) (i + 1) / (double) numSegments;
                angle = startRad + radInterval * (endRad - startRad);
            }

            ByteBuffer bb = ByteBuffer.allocateDirect(mVertices.length * 4);
            bb.order(ByteOrder.nativeOrder());
            mEventArc = bb.asFloatBuffer();
            mEventArc.put(mVertices);
            ((Buffer) mEventArc).position(0);
        } else {
            mEventArc = null;
        }
    }

    public void draw(int positionHandle, int colorHandle) {
        if (mEventArc != null) {

            // Three floats per vertex, so capacity divided by 3 is the vertex count passed to
            // glDrawArrays.
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, mEventArc);

            if (mActive) {
                GLES20.glUniform4fv(colorHandle, 1, ACTIVE_COLOR, 0);
            } else {
                GLES20.glUniform4fv(colorHandle, 1, INACTIVE_COLOR, 0);
            }

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mEventArc.capacity() / 3);

            // Caps use this one color whether or not the event is active, and are drawn after the
            // arc.
            GLES20.glUniform4fv(colorHandle, 1, CAP_COLOR, 0);

            // draw start cap //
            if (mStartCap != null) {
                GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false,
                        0, mStartCap);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mStartCap.capacity()
                        / 3);
            }
            // draw end cap
            if (mEndCap != null) {
                GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false,
                        0, mEndCap);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mEndCap.capacity() / 3);
            }
        }
    }
}
