/*
 * Loads a watch face's configuration from its directory, builds its actors from it, and passes
 * engine events, state changes, mode changes and draw calls on to those actors. The constructor
 * parses the config (binary first, text as fallback) into ActorParams sorted by layer. init then
 * turns each ActorParams into an Actor through ActorFactory, so the constructor must run first,
 * and init acts only once until free resets it. Actors ask for events through subscribe; the face
 * keeps that list and forwards it to the Engine only while shown, attaching on SHOW and detaching
 * on HIDE. draw adds an extra scale when the configured width differs from 320.
 */
package com.motorola.loop;

import android.content.Context;
import android.opengl.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;

import com.motorola.loop.actors.Actor;
import com.motorola.loop.actors.ActorFactory;
import com.motorola.loop.actors.BackgroundActor;
import com.motorola.loop.events.Event;
import com.motorola.loop.utils.ConfigEditorUtils;
import com.motorola.loop.utils.ConfigParser;
import com.motorola.loop.utils.GLHelper;
import com.motorola.loop.utils.TextureHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class WatchFace {
    private static final String TAG = WatchFace.class.getSimpleName();

    /**
     * Face width in units: 320 unless init reads a different width from the "dimension" metadata.
     * The editor frame is sized from it.
     */
    private int mFaceWidth = 320;
    /**
     * Set by init and cleared by free; keeps init from running twice.
     */
    protected boolean mInit;
    /**
     * True between a SHOW and the next HIDE; decides whether subscribe and unsubscribe also reach
     * the Engine.
     */
    protected boolean mActive;
    protected String mRootDir;
    protected Engine mEngine;
    protected Context mContext;
    /**
     * Filled by ConfigParser; its "dimension" entry has the form width/height, e.g. "400/400".
     */
    protected Bundle mMetadata;
    protected WatchFaceDescription mWatchFaceDescription;
    /**
     * Holds the BackgroundSettings initial values until it is passed to ConfigParser.
     */
    protected BackgroundSettings mBgSettings;
    /**
     * Live actors in creation order, which is also the order draw uses.
     */
    protected ArrayList<Actor> mActors;

    // scaling for watch faces whose configured width is not 320
    private float[] mTransform = null;
    /**
     * Scratch matrix for vp times mTransform, reused on each draw; allocated only together with
     * mTransform.
     */
    private float[] mVPMatrix = null;

    /**
     * Every subscription an actor has asked for, kept while hidden so it can be replayed to the
     * Engine on SHOW.
     */
    private ArrayList<Subscription> mSubscriptions;
    /**
     * Parsed actor descriptions, sorted ascending by layer at the end of the constructor.
     */
    ArrayList<Actor.ActorParams> mActorList;

    /**
     * Pairs an actor with one event type; an actor subscribed to several types has one entry per
     * type.
     */
    private class Subscription {
        public Actor mActor;
        public Event.Type mEventType;

        public Subscription(Actor a, Event.Type t) {
            mActor = a;
            mEventType = t;
        }
    }

    public static class BackgroundSettings {
        public int iconPosition = Gravity.CENTER;
        public int okGooglePosition = Gravity.BOTTOM;
        public int peekMode = 1;
        public int peekOpacity = 1;
        public int ambientPeekMode = 0;
        public int progressMode = 0;
        public int backgroudVisibility = 0;
        public boolean touchEvents = false;
        public boolean showUnreadCount = false;
    }

    public WatchFace(Engine engine, Context context, String watchFaceDir) {
        mActors = new ArrayList<>();
        mSubscriptions = new ArrayList<>();

        mRootDir = watchFaceDir;
        mInit = false;
        mActive = false;
        mEngine = engine;
        mContext = context;
        mMetadata = new Bundle();
	mBgSettings = new BackgroundSettings();
        mActorList = new ArrayList<>();

        try {
            ConfigParser parser = new ConfigParser();
            // The binary config is tried first; only when it fails to load is the text config
            // parsed and then saved in binary form.
            boolean binaryLoaded = parser.parseBinaryConfig(mRootDir, mContext, mActorList, mMetadata, mBgSettings);
            if(!binaryLoaded) {
                parser.parse(mRootDir, mContext, mActorList, mMetadata, mBgSettings);
                parser.saveBinaryConfig(mRootDir, mContext, mActorList, mMetadata, mBgSettings);
            }
            // A width other than 320 gives a uniform x/y scale of 320/width while z stays 1; e.g.
            // "400/400" gives 0.8.
            String sizeStr = mMetadata.getString("dimension");
            if (sizeStr != null && !sizeStr.isEmpty()) {
                String[] split = sizeStr.split("/");
                int width = Integer.parseInt(split[0]);
                Integer.parseInt(split[1]);
                if (width != 320) {
                    float scale = 320.0f / (float)width;
                    mTransform = new float[16];
                    Matrix.setIdentityM(mTransform, 0);
                    Matrix.scaleM(mTransform, 0, scale, scale, 1.f);
                    mVPMatrix = new float[16];
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "exception loading config file: "+mRootDir);
            Log.e(TAG, e.getMessage());
        }

        // Sorting by layer (ActorParams.compareTo) fixes the creation order in init and so the
        // draw order: lower layers draw first.
        Collections.sort(mActorList);
    }

    /**
     * Needs the description stored before any actor is created, because actor init reads it (e.g.
     * leftComplication).
     */
    public void init(Engine engine, WatchFaceDescription watchFaceType) {
        if (mInit) return;

        if (mMetadata != null) {
            String sizeStr = mMetadata.getString("dimension");
            if (sizeStr != null && !sizeStr.isEmpty()) {
                String[] split = sizeStr.split("/");
                mFaceWidth = Integer.parseInt(split[0]);
            }
        }

        mWatchFaceDescription = watchFaceType;
        ActorFactory factory = ActorFactory.getInstance();
        // Actors are created and added in sorted layer order.
        for (Actor.ActorParams actorParams : mActorList) {
            try {
                // The factory throws NullPointerException for a type nobody registered; the catch
                // skips that actor and keeps the rest.
                Actor actor = factory.createActor(actorParams.type, actorParams, watchFaceType);
                actor.init(actorParams, mContext, this);
                mActors.add(actor);
            } catch (NullPointerException e) {
                //factory had no actor for this type
                e.printStackTrace();
            }
        }

        //in the editor, add an actor showing the watch frame
        if (engine.mIsEditor) {
          // Appended after the sorted actors, so the frame draws over them; its layer of 5 does
          // not change the list order here.
          BackgroundActor bgActor = new BackgroundActor();

          Actor.ActorParams actorParams = new Actor.ActorParams();
          actorParams.transform = new Actor.ActorParams.Transform();
          // Half the face width per axis, by integer division; e.g. 320 gives 160.
          actorParams.transform.scale = new float[] { mFaceWidth/2, mFaceWidth/2, 0.0f};
          actorParams.transform.color = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
          actorParams.numModels = 1;
          actorParams.layer = 5;
          actorParams.args = new HashMap<String, String>();
          Actor.ActorParams.ModelParams params = new Actor.ActorParams.ModelParams();
          params.textureFile = "common_assets/watch_frame.png";
          params.objFile = "models/square.obj";
          params.binFile = "models/square.bin";
          params.id = "watch_frame";
          params.vertexShaderFile = "shaders/defaultTexturedVertex.txt";
          params.fragmentShaderFile = "shaders/defaultTexturedFragment.txt";
          actorParams.models = new Actor.ActorParams.ModelParams[] { params };

          bgActor.init(actorParams, mContext, this);
          mActors.add(bgActor);
        }

        // Every actor, the editor frame included, starts in the "default" mode.
        modeChange("default", null);

        mInit = true;
    }

    /**
     * Always records the pair, but it reaches the Engine now only if the face is shown; otherwise
     * it reaches it on the next SHOW.
     */
    public void subscribe(Event.Type eventType, Actor actor) {
        mSubscriptions.add(new Subscription(actor, eventType));
        if (mActive) {
            mEngine.subscribe(eventType, actor);
        }
    }

    /**
     * With Event.Type.ALL, every entry for this actor is removed; otherwise only the first match
     * is. Example: for entries [(A,X),(A,Y)], unsubscribe(ALL, A) removes slot 0, steps i back,
     * then removes (A,Y) from slot 0.
     */
    public void unsubscribe(Event.Type eventType, Actor actor) {
        for (int i = 0; i < mSubscriptions.size(); i++) {
            Subscription s = mSubscriptions.get(i);
            if (s.mActor == actor && (s.mEventType == eventType || eventType == Event.Type.ALL)) {
                mSubscriptions.remove(i);
                if (eventType != Event.Type.ALL) {
                    break;
                }
                // the next subscription moved into slot i
                i--;
            }
        }

        // The Engine call uses the given type even if no local entry matched.
        if (mActive) {
            mEngine.unsubscribe(eventType, actor);
        }
    }

    public void requestDataUpdate(Event.Type t){
    }

    /**
     * true subscribes every recorded pair with the Engine and false unsubscribes them; called only
     * on a real SHOW or HIDE transition.
     */
    private void registerSubscriptions(boolean res) {
        for (Subscription s : mSubscriptions) {
            if (res) {
                mEngine.subscribe(s.mEventType, s.mActor);
            } else {
                mEngine.unsubscribe(s.mEventType, s.mActor);
            }
        }
    }

    /**
     * Destroys every actor and forgets subscriptions but keeps mActorList, so a later init
     * rebuilds the actors from the same config.
     */
    public void free() {
        if (mInit) {
            for (Actor a : mActors) {
                a.destroy();
            }
            mActors.clear();
            mSubscriptions.clear();
            mInit = false;
            mActive = false;
        }
    }

    public void setMode(String mode, Bundle extras) {
    }

    public void modeChange(String mode, Bundle extras) {
        for (Actor a : mActors) {
            a.modeChange(mode, extras);
        }
    }

    /**
     * Width from the metadata after init; 320 before init or when there is no dimension.
     */
    public int getFaceSize() {
        return mFaceWidth;
    }

    public String getRootDir() {
        return mRootDir;
    }

    public final Bundle getMetadata() {
        return mMetadata;
    }

    public final WatchFaceDescription getDescription() {
        return mWatchFaceDescription;
    }

    public void setDescription(WatchFaceDescription description){
        mWatchFaceDescription = description;
    }

    public Context getContext() {
        return mContext;
    }

    public GLHelper getGLHelper() {
        return mEngine.getGLHelper();
    }

    public TextureHelper getTextureHelper() {
        return mEngine.getTextureHelper();
    }

    /**
     * A repeated SHOW or HIDE does not register again, but every state, other states included,
     * still goes to every actor.
     */
    public void broadcastStateChange(Engine.State state) {
        if(state == Engine.State.SHOW) {
            if(!mActive) {
                mActive = true;
                registerSubscriptions(true);
            }
        } else if(state == Engine.State.HIDE){
            if(mActive) {
                mActive = false;
                registerSubscriptions(false);
            }
        }

        for(Actor a : mActors) {
            a.stateChange(state);
        }
    }

    /**
     * For a non-320 face, vp is replaced by vp times mTransform, so the scale applies before the
     * caller's view-projection; actors get the combined matrix.
     */
    public void draw(float[] vp) {
        if (mVPMatrix != null) {
            Matrix.multiplyMM(mVPMatrix, 0, vp, 0, mTransform, 0);
            vp = mVPMatrix;
        }
        int n = mActors.size();
        for(int i = 0 ; i < n ; i++) {
            Actor a = mActors.get(i);
            a.draw(vp);
        }
    }

    @Override
    public String toString() {
        String s = "mRootDir=" + mRootDir + " mActive=" + mActive + "\n";

        for (Actor a : mActors) {
            s += " actors=" + a + " name=" + a.getName() + "\n";
        }

        s += "mWatchFaceDescription=" + mWatchFaceDescription + "\n";

        return s;
    }

    /**
     * Returns null in this class.
     */
    public ConfigEditorUtils getConfigEditor() {
        return null;
    }
}
