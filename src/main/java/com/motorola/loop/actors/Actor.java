/*
 * Base class for everything drawn on a watch face: each lifecycle, event, drawing and editor hook
 * is a no-op here, and subclasses override what they need. Registered instances act as prototypes:
 * ActorFactory calls createActor on one to get a fresh instance, and WatchFace then calls init.
 * After that, WatchFace forwards events, state changes, mode changes and draw calls to it.
 * ActorParams and its nested types carry the parsed configuration for one actor and its models.
 */
package com.motorola.loop.actors;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.motorola.loop.Engine;
import com.motorola.loop.WatchFace;
import com.motorola.loop.WatchFaceDescription;
import com.motorola.loop.events.Event;

import java.util.Map;

public abstract class Actor {
    /**
     * Set by init; subclasses call super.init so that getWatchFace works afterwards.
     */
    private WatchFace mWatchFace;
    /**
     * Also the factory's lookup key; the subclasses here set it to their simple class name.
     */
    private String mName = "Actor";

    public Actor () {
    }

    public String getName() {
        return mName;
    }

    protected void setName(String name) {
        mName = name;
    }

    /**
     * Factory entry point; this default ignores params and type and calls the no-argument
     * createActor.
     */
    public Actor createActor(ActorParams params, WatchFaceDescription watchFaceType) {
        return createActor();
    }

    public abstract Actor createActor();

    public void init(ActorParams params, Context context, WatchFace watchFace) {
        mWatchFace = watchFace;
    }

    public WatchFace getWatchFace() {
        return mWatchFace;
    }

    public void update(Event event){
    }

    public void stateChange(Engine.State state){
    }

    public void modeChange(String mode, Bundle extras){
    }

    public void draw(float[] vp) {
    }

    public void destroy() {
    }

    public void saveXMLConfig(Context c) {
    }

    public void setTexture(String model, String texture, Bitmap bitmap) {
    }

    public void setParam(String comp, String param, int arraySize, int value, boolean set) {
    }

    public void setParam(String comp, String param, float[] value) {
    }


    /**
     * Parsed description of one actor, ordered by layer so that WatchFace can sort actors into
     * draw order.
     */
    public static class ActorParams implements Comparable<ActorParams> {
        public String type;
        public Transform transform;
        public int numModels;
        public ModelParams[] models;
        public Map<String, String> args;

        public Map<String, AnimationParams> animations;
        /**
         * Lower layers sort first and are drawn first; the default is 0.
         */
        public int layer = 0;

        @Override
        public int compareTo(ActorParams another) {
            // Compares the values directly rather than subtracting them, so extreme layer values
            // cannot overflow.
            return Integer.valueOf(layer).compareTo(another.layer);
        }

        public static class Transform {
            public float[] position;
            public float[] scale;
            public float[] color;
            public float rotationAngle = 0;
            public float[] rotationAnchor;
            public float[] rotationAxis;

        }

        /**
         * Per-model settings; the object and shader paths default to a square mesh with the
         * default shaders.
         */
        public static class ModelParams {
            public String id;
            public String objFile = "models/square.obj";
            public String binFile = "models/square.bin";
            public String textureFile;
            public String textureFile24HrAm;
            public String textureFile24HrPm;
            public String textureFileNumerals;
            public String ambientFile;
            public String ambientFile24HrAm;
            public String ambientFile24HrPm;
            public String ambientFileNumerals;
            public String vertexShaderFile = "shaders/defaultVertex.txt";
            public String fragmentShaderFile = "shaders/defaultFragment.txt";
            public Transform transform;
            public Map<String, String> args;
        }

        public static class AnimationParams {
            public enum Interpolation {
                     LINEAR,
                     CUBIC
             }

            public String name;
            public float start;
            public float end;
            public int duration;
            public Interpolation interpolation;

            /**
             * Only the exact lower-case "cubic" selects CUBIC; anything else, null included, gives
             * LINEAR.
             */
            public void setInterpolation(String interp) {
                if ("cubic".equals(interp)) {
                    interpolation = Interpolation.CUBIC;
                } else {
                    interpolation = Interpolation.LINEAR;
                }
            }
        }
    }
}
