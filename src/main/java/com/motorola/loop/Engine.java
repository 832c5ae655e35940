/*
 * Runs a watch face: it registers every actor type with the shared ActorFactory, builds a
 * WatchFace from a description loaded by name, and feeds it state changes, time, touches and data
 * through an EventManager before drawing it. There are two roles. The preview role is built from a
 * Context and later given a MyGLSurfaceView. The watch role is built around a WatchFaceActivity
 * wallpaper engine; it also starts data providers as actors subscribe, and it reloads faces whose
 * descriptions arrive from the phone. A reload that comes from the broadcast path is only flagged
 * under mLock, and update() applies it before the event manager advances, so update() is meant to
 * run before draw(). exit() undoes what init(String) set up and frees the face.
 */
package com.motorola.loop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import com.motorola.loop.actors.Actor;
import com.motorola.loop.actors.ActorFactory;
import com.motorola.loop.actors.BackgroundActor;
import com.motorola.loop.actors.CalendarBackgroundActor;
import com.motorola.loop.actors.CalendarComplicationActor;
import com.motorola.loop.actors.CalendarCountdownActor;
import com.motorola.loop.actors.CalendarRingActor;
import com.motorola.loop.actors.CenterHandActor;
import com.motorola.loop.actors.ComplicationActor;
import com.motorola.loop.actors.DateActor;
import com.motorola.loop.actors.DateBackgroundActor;
import com.motorola.loop.actors.DateComplicationActor;
import com.motorola.loop.actors.DialHandHighlightActor;
import com.motorola.loop.actors.DialsComplicationActor;
import com.motorola.loop.actors.DiffractionBackgroundActor;
import com.motorola.loop.actors.DigitalActor;
import com.motorola.loop.actors.DigitalTimeComplicationActor;
import com.motorola.loop.actors.HandActor;
import com.motorola.loop.actors.ModeTouchActor;
import com.motorola.loop.actors.ModelActor;
import com.motorola.loop.actors.NotificationActor;
import com.motorola.loop.actors.NumeralsActor;
import com.motorola.loop.actors.OptionalDigitalActor;
import com.motorola.loop.actors.OptionalHandActor;
import com.motorola.loop.actors.OverlayActor;
import com.motorola.loop.actors.PeekBackgroundActor;
import com.motorola.loop.actors.SportButtonActor;
import com.motorola.loop.actors.SportProgressActor;
import com.motorola.loop.actors.TextActor;
import com.motorola.loop.actors.TextImageActor;
import com.motorola.loop.actors.TouchFeedbackActor;
import com.motorola.loop.actors.WeatherCityActor;
import com.motorola.loop.actors.WeatherErrorTextActor;
import com.motorola.loop.actors.WeatherForcastActor;
import com.motorola.loop.actors.WeatherRefreshTimeActor;
import com.motorola.loop.actors.WorldTimeComplicationActor;
import com.motorola.loop.actors.WorldTimeDayActor;
import com.motorola.loop.actors.WorldTimeDetailActor;
import com.motorola.loop.actors.phone.PhoneActivityProgressRingActor;
import com.motorola.loop.actors.phone.PhoneActivityProgressTextActor;
import com.motorola.loop.actors.phone.PhoneBatteryComplicationActor;
import com.motorola.loop.actors.phone.PhoneCaloriesComplicationActor;
import com.motorola.loop.actors.phone.PhoneDistanceComplicationActor;
import com.motorola.loop.actors.phone.PhoneHeartActivityComplicationActor;
import com.motorola.loop.actors.phone.PhoneStepsComplicationActor;
import com.motorola.loop.actors.phone.PhoneWeatherActor;
import com.motorola.loop.actors.ActivityProgressRingActor;
import com.motorola.loop.actors.ActivityProgressTextActor;
import com.motorola.loop.actors.AppLaunchActor;
import com.motorola.loop.actors.BatteryComplicationActor;
import com.motorola.loop.actors.CaloriesComplicationActor;
import com.motorola.loop.actors.ComplicationTouchActor;
import com.motorola.loop.actors.DistanceComplicationActor;
import com.motorola.loop.actors.HeartActivityComplicationActor;
import com.motorola.loop.actors.ProgressRingComplicationActor;
import com.motorola.loop.actors.StepsComplicationActor;
import com.motorola.loop.actors.TextComplicationActor;
import com.motorola.loop.actors.TouchTargetActor;
import com.motorola.loop.actors.WeatherActor;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataRequest;
import com.motorola.loop.data.complications.ComplicationData;
import com.motorola.loop.dataProviders.BodyDataProvider;
import com.motorola.loop.dataProviders.IDataProvider;
import com.motorola.loop.dataProviders.IDataProviderClient;
import com.motorola.loop.dataProviders.calendar.CalendarDataProvider;
import com.motorola.loop.dataProviders.permissions.PermissionsDataProvider;
import com.motorola.loop.dataProviders.weather.WeatherDataProvider;
import com.motorola.loop.dataProviders.weather.WeatherRequest;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.EventManager;
import com.motorola.loop.events.SensorEngine;
import com.motorola.loop.utils.GLHelper;
import com.motorola.loop.utils.TextureHelper;

public class Engine extends BaseEngine {
    /**
     * Every face load broadcasts either AMBIENT_MODE or NORMAL_MODE to the face, then SHOW;
     * setAmbientMode sends the ambient or normal value alone.
     */
    public enum State {
        SHOW,
        HIDE,
        AMBIENT_MODE,
        NORMAL_MODE,
        CHARGE_MODE
    }

    /**
     * When true, draw() logs the face's average frame rate about every three seconds.
     */
    public static boolean SHOW_FPS = true;

    protected Context mContext;

    /**
     * Set only by init(Context, MyGLSurfaceView); in the watch role it stays null and
     * requestRedraw goes to the wallpaper engine instead.
     */
    public MyGLSurfaceView mView;
    protected EventManager mEventMgr;

    protected boolean mInit = false;
    private boolean mAmbientMode = false;
    protected long mStartTick;
    /**
     * Holds the "watchface_id" metadata value of the face most recently loaded by updateWatchFace.
     */
    protected String mActiveID;
    /**
     * When true, updateWatchFace ignores the requested name and loads "digital_dark" with the
     * "digital" description, and a view, if present, shows its charge text.
     */
    protected boolean mChargeMode = false;

    private WatchFace mFace = null;
    private WatchFaceDescription mWatchFaceDescription = null;

    public SensorEngine mSensorEngine;

    protected WatchFaceEventListener mWatchFaceEventListener;
    protected View.OnClickListener mOnClickListener;

    /**
     * Created by both constructors; draw() gets each frame's projection-view matrix from it, and
     * setDisplaySize passes the size on to it.
     */
    protected GLHelper mGLUtils;
    /**
     * Assigned only in the watch constructor, where it is the same instance as mGLUtils, so
     * getGLHelper returns null in the preview role.
     */
    protected GLHelper mGLHelper;

    /**
     * Created only in the watch constructor; updateWatchFace uses it through getTextureHelper() to
     * drop cached textures when it replaces a face.
     */
    protected TextureHelper mTextureHelper;

    protected boolean mEnableDraw = true;

    /**
     * Guards mNeedUpdateWatchFace and mUpdateWatchFaceName, which the phone-update listener writes
     * and update() reads and clears.
     */
    protected Object mLock = new Object();

    /**
     * mContext must be set before registerActors, because ComplicationActor is built with it.
     * init(Context, MyGLSurfaceView) later replaces this application context with the context
     * passed in.
     */
    public Engine(Context context) {
        mContext = context.getApplicationContext();
        registerActors();
        mEventMgr = new EventManager(this);
        mGLUtils = new GLHelper();
    }

    public GLHelper getGLHelper() {
        return this.mGLHelper;
    }
    public TextureHelper getTextureHelper() {
        return this.mTextureHelper;
    }

    /**
     * Redraw requests go to the wallpaper engine in the watch role and to the surface view
     * otherwise.
     */
    public void requestRedraw() {
        if (mWallpaperEngine != null) {
            mWallpaperEngine.requestRedraw();
            return;
        }
        mView.requestRedraw();
    }
    public boolean mIsEditor;

    /**
     * Gives the singleton factory one instance of each actor type, presumably so that a face can
     * create actors by type. The watch constructor runs registerWatchActors afterwards to add the
     * watch-only types.
     */
    private void registerActors() {
        ActorFactory aFac = ActorFactory.getInstance();

        aFac.registerActor(new ModelActor());
        aFac.registerActor(new HandActor());
        aFac.registerActor(new BackgroundActor());
        aFac.registerActor(new DigitalActor());
        aFac.registerActor(new DateActor());
        aFac.registerActor(new DiffractionBackgroundActor());
        aFac.registerActor(new CalendarRingActor());
        aFac.registerActor(new CenterHandActor());
        aFac.registerActor(new DialHandHighlightActor());
        aFac.registerActor(new TextImageActor());
        aFac.registerActor(new WorldTimeDayActor());
        aFac.registerActor(new CalendarCountdownActor());
        aFac.registerActor(new NumeralsActor());
        aFac.registerActor(new PeekBackgroundActor());
        aFac.registerActor(new CalendarBackgroundActor());
        aFac.registerActor(new DateBackgroundActor());
        aFac.registerActor(new OverlayActor());
        aFac.registerActor(new TextActor());


        aFac.registerActor(new ComplicationActor(mContext));

        aFac.registerActor(new NotificationActor());

        aFac.registerActor(new PhoneBatteryComplicationActor());
        aFac.registerActor(new PhoneCaloriesComplicationActor());
        aFac.registerActor(new DateComplicationActor());
        aFac.registerActor(new DigitalTimeComplicationActor());
        aFac.registerActor(new PhoneDistanceComplicationActor());
        aFac.registerActor(new PhoneHeartActivityComplicationActor());
        aFac.registerActor(new PhoneStepsComplicationActor());
        aFac.registerActor(new PhoneWeatherActor());
        aFac.registerActor(new WorldTimeComplicationActor());
        aFac.registerActor(new PhoneActivityProgressRingActor());
        aFac.registerActor(new PhoneActivityProgressTextActor());
        aFac.registerActor(new CalendarComplicationActor());


        aFac.registerActor(new WeatherForcastActor());
        aFac.registerActor(new WeatherCityActor());
        aFac.registerActor(new WeatherRefreshTimeActor());
        aFac.registerActor(new WeatherErrorTextActor());

        aFac.registerActor(new ModeTouchActor());
        aFac.registerActor(new WorldTimeDetailActor());
        aFac.registerActor(new TouchFeedbackActor());

        aFac.registerActor(new SportButtonActor());
        aFac.registerActor(new SportProgressActor());
        aFac.registerActor(new OptionalHandActor());
        aFac.registerActor(new OptionalDigitalActor());
        aFac.registerActor(new DialsComplicationActor());
    }

    public void setWatchFace(String name){

    }
    /**
     * Preview setup: stores the view and starts the event manager and sensors, but loads no face;
     * getInstance() is called here without a context, unlike the watch-role init.
     */
    public void init(Context context, MyGLSurfaceView view) throws Exception {

        Log.i("Engine", "init");
        mContext = context;
        mView = view;

        mEventMgr.init(context);
        mSensorEngine = SensorEngine.getInstance();


    }

    /**
     * Resolves the face id, replaces any current face, then brings the new one to the current
     * ambient or normal state and shows it. For example, the name "minimal" whose description has
     * watchface "minimal" and theme "dark" gives the id "minimal_dark", and the face is built from
     * "faces/minimal_dark".
     */
    protected void updateWatchFace(String name){
        mWatchFaceDescription = WatchFaceDescription.loadWatchFaceDescription(mContext, name);

        String id = name;

        // A name that already contains an underscore is used as the full face id, and the
        // description's theme is not appended.
        if (!id.contains("_")) {
            id = mWatchFaceDescription.watchface + "_" + mWatchFaceDescription.theme;
        }

        if (mChargeMode) {
            id = "digital_dark"; // force to digital_dark when in charge mode
            mWatchFaceDescription = WatchFaceDescription.loadWatchFaceDescription(mContext, "digital");
        }
        if (mWatchFaceDescription.notificationCount && mWallpaperEngine != null) {
            mWallpaperEngine.enableNotificationCount();
        }

        // The old face and the cached textures are released before the new face is built, so the
        // two faces never hold resources at the same time.
        if (mFace != null) {
            mFace.free();
            getTextureHelper().freeCachedTextures();
        }

        mFace = new WatchFace(this, mContext,"faces/" +  id);

        // The face is initialised with the description loaded above, which in charge mode is the
        // "digital" one.
        mFace.init(this, mWatchFaceDescription);
        if (mAmbientMode) {
            mFace.broadcastStateChange(State.AMBIENT_MODE);
        } else {
            mFace.broadcastStateChange(State.NORMAL_MODE);
        }
        mFace.broadcastStateChange(State.SHOW);
        // Restarts the clock from which updateWatchFaceStats measures the elapsed seconds.
        mStartTick = System.currentTimeMillis();
        mActiveID = mFace.getMetadata().getString("watchface_id");

        // In the watch role mView is null, so the charge text is never touched there.
        if (mView == null) {
            // the watch draws no charge text
        } else if (mChargeMode) {
                mView.requestRedraw();
                mView.showChargeText(true);

        } else {
                mView.showChargeText(false);
        }
    }
    /**
     * Tells the user that a face other than the one showing was changed from the phone, unless
     * they asked not to be told again.
     */
    private void showWatchFaceUpdateNotification(String watchFaceName) {
        if (!UpdateWatchFaceReceiver.loadWatchFaceNotificationDontShowAgain(mContext)) {
            UpdateWatchFaceReceiver.showWatchFaceUpdateNotification(mContext, watchFaceName);
        }
    }
    /**
     * Of its three callbacks, only OnWatchFaceUpdate acts; mWatchFaceUpdateReceiver calls it for
     * descriptions that are not marked as a sync.
     */
    private MotoProxyClient.OnWatchFaceUpdateListener mOnWatchFaceUpdateListener = new MotoProxyClient.OnWatchFaceUpdateListener() {

        @Override
        public void OnSyncWatchFaceXML(String waceFaceName, String xml, String wcfId) {

        }

        @Override
        public void OnMotoMakerInfoUpdate(String stringExtra) {

        }

        @Override
        public void OnWatchFaceUpdate(String watchFaceName, String xml,
                                      String wcfId) {
            // The lock keeps the pending-reload flag and name consistent with update(), which
            // reads and clears them.
            synchronized (mLock) {
                // The description is saved before anything else, and the deferred reload loads it
                // again by name.
                WatchFaceDescription.saveWatchFaceDescription(mContext, watchFaceName, xml);

                // if the current watchface was updated, reload it on the next update
                if (mWatchFaceDescription.watchface.equals(watchFaceName)) {
                    updateWatchFaceStats(mAmbientMode);

                    // The reload is not done here; it is flagged for update() and a redraw is
                    // requested so that update() gets called.
                    mNeedUpdateWatchFace = true;
                    mUpdateWatchFaceName = watchFaceName;
                    requestRedraw();

                    Log.i("Engine", "updated the current watchface wf=" + watchFaceName);
                } else {
                    showWatchFaceUpdateNotification(watchFaceName);
                    Log.i("Engine", "updated the other   watchface wf=" + watchFaceName);
                }

                // Vibrates for 200 ms whether the face that changed is the current one or another.
                Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(200);

                // The lock is taken and released at once. ACQUIRE_CAUSES_WAKEUP turns the screen
                // on, and ON_AFTER_RELEASE keeps it on for a short while after the release, so the
                // user sees the change.
                PowerManager pm = (PowerManager)   mContext.getSystemService(Context.POWER_SERVICE);
                @SuppressWarnings("deprecation")
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE, "Engine");
                wl.acquire();
                wl.release();
            }
        }

    };

    public void setFPS(float fps){
        mEventMgr.setFPS(fps);
    }

    /**
     * The size is kept for touchEvent's coordinate mapping; until this is called it defaults to
     * 320 by 320.
     */
    public void setDisplaySize(int w, int h){
        mDisplayWidth = w;
        mDisplayHeight = h;
        mGLUtils.setDisplaySize(w, h);
        Log.i("Engine", "setDisplaySize width:" + w + " height:" + h);
    }
    /**
     * A reload flagged by the phone listener is applied here, under the same lock, before the
     * event manager advances, so draw() afterwards uses the new face.
     */
    public void update() {
        synchronized (mLock) {
            if (mNeedUpdateWatchFace) {
                updateWatchFace(mUpdateWatchFaceName);
                mNeedUpdateWatchFace = false;
            }
        }
        mEventMgr.update();
    }

    /**
     * In the watch role, subscribing also starts the data provider for the event type;
     * startDataProvider ignores types that already have one.
     */
    public void subscribe(Event.Type t, Actor a){
        mEventMgr.subscribe(t, a);
        if (mWallpaperEngine != null) {
            startDataProvider(t);
        }
    }

    public void unsubscribe(Event.Type t, Actor a){
        mEventMgr.unsubscribe(t, a);
    }

    /**
     * lastTick and frameCount hold the FPS sample window used by draw().
     */
    private long lastTick = System.currentTimeMillis();
    private int frameCount = 0;
    /**
     * Requires a loaded face, since mFace is dereferenced without a check.
     */
    public void draw() {
        float[] mtxProjectionAndView = mGLUtils.startFrame();

        mFace.draw(mtxProjectionAndView);

        if (SHOW_FPS) {
            ++frameCount;
            long curTick = System.currentTimeMillis();
            // Over a window of 3,200 ms in which 90 frames were drawn, the log shows 90 / 3.2 =
            // 28.125 fps, and the count restarts.
            if (curTick - lastTick > 3000){
                Log.v("Engine", mFace.getRootDir() + " Fps: " + (frameCount / ((curTick - lastTick) / 1000f) ));
                frameCount = 0;
                lastTick = curTick;
            }
        }
    }

    /**
     * The flag is recorded even when no face is loaded yet, so the next updateWatchFace starts the
     * face in the right mode.
     */
    public void setAmbientMode(boolean isAmbientMode) {
        if (mFace != null) {
            if (isAmbientMode) {
                mFace.broadcastStateChange(State.AMBIENT_MODE);
            } else {
                mFace.broadcastStateChange(State.NORMAL_MODE);
            }

            updateWatchFaceStats(isAmbientMode);

            requestRedraw();
        }

        mAmbientMode = isAmbientMode;
    }

    private void updateWatchFaceStats(boolean isAmbientMode) {
        long elapsedSeconds = (System.currentTimeMillis() - mStartTick) / 1000;

    }

    public void timeChanged() {
        mEventMgr.timeChanged();
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    public void setWatchFaceEventListener(WatchFaceEventListener watchFaceEventListener) {
        mWatchFaceEventListener = watchFaceEventListener;
    }
    /**
     * Reads from the loaded face, not from mWatchFaceDescription, so it needs a face to exist.
     */
    public WatchFaceDescription getWatchFaceDescription() {
        return mFace.getDescription();
    }

    public void setWatchFaceDescription(WatchFaceDescription watchFaceDescription) {

    }


    /**
     * None of the gesture handlers consumes its event; each returns false.
     */
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    public boolean onDown(MotionEvent e) {
        return false;
    }

    public boolean onUp(MotionEvent e) {
        return false;
    }

    public void saveBinaryConfig() {

    }

    public void saveXMLConfig() {

    }

    /**
     * Reads the given pixel region from the current GL surface into a Bitmap; a large region can
     * throw OutOfMemoryError.
     */
    public Bitmap createBitmapFromGLSurface(int x, int y, int w, int h) throws OutOfMemoryError{
        return GLHelper.createBitmapFromGLSurface(x, y, w, h);
    }

    public void setWatchFaceTexture(String actorType, String paramName, Bitmap bmp, Runnable runnable) {

    }

    public String getWatchFacePath(){
        return null;
    }
    public EventManager getEventManager(){
        return this.mEventMgr;
    }
    public void setWatchFaceParam(String actorType, String paramName, int w, int h, boolean maintainAspectRatio) {

    }
    public void setWatchFaceParam(String actorType, String paramName, float[] color) {

    }
    public void enableDraw(boolean draw) {
        mEnableDraw = draw;
    }
    /**
     * The event manager and the view are dropped here, so the engine cannot be used after this
     * call.
     */
    public void shutdown(){
        mEventMgr.pause();
        mEventMgr=null;
        mView = null;
        mContext = null;
    }



    // ---- Watch role: the engine of a WatchFaceActivity ----

    private WatchFaceActivity.WallpaperEngine mWallpaperEngine;
    /**
     * Display width and height in pixels, used by touchEvent to map touches into face units.
     */
    private int mDisplayWidth = 320;
    private int mDisplayHeight = 320;
    /**
     * At most one provider per event type; its presence as a key is what stops a second start, and
     * exit() stops them all and clears the map.
     */
    private final Map<Event.Type, IDataProvider> mDataProviders = new HashMap<>();

    /**
     * Hands the faces' data (weather, body, calendar, permissions) to the event manager.
     */
    private final IDataProviderClient mDataClient = new IDataProviderClient() {
        // Updates that arrive after shutdown() has nulled the event manager, or that carry no
        // data, are dropped.
        @Override
        public void onUpdate(ComplicationData data) {
            if (mEventMgr != null && data != null) {
                mEventMgr.complicationDataUpdate(data);
            }
        }

        @Override
        public void onStart(int error_code, ComplicationData.Type type) {
            Log.i("Engine", "data provider started " + type + " error=" + error_code);
        }

        @Override
        public void onStop(int error_code, ComplicationData.Type type) {
            Log.i("Engine", "data provider stopped " + type + " error=" + error_code);
        }
    };

    /**
     * The watch engine draws into the wallpaper engine's surface and uses the watch's own actors
     * (real steps, weather and battery data) in place of the phone preview's sample ones.
     */
    public Engine(WatchFaceActivity.WallpaperEngine wallpaperEngine, WatchFaceActivity service) {
        // The service is used directly as the context, and mWallpaperEngine being non-null is what
        // marks this engine as the watch role in requestRedraw and subscribe.
        mContext = service;
        mWallpaperEngine = wallpaperEngine;
        registerActors();
        registerWatchActors();
        mEventMgr = new EventManager(this);
        mGLUtils = new GLHelper();
        mGLHelper = mGLUtils;
        mTextureHelper = new TextureHelper();
    }

    /**
     * A face description the phone sent (watchface, xml and customid in the data map); a "sync"
     * one only mirrors the phone and changes nothing here.
     */
    private final BroadcastReceiver mWatchFaceUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any intent whose extra is missing or is not a PutDataRequest is ignored.
            Parcelable p = intent.getParcelableExtra("data_item_changed");
            if (!(p instanceof PutDataRequest)) {
                return;
            }
            // The request's bytes are decoded back into the DataMap the phone wrote.
            DataMap dataMap = DataMap.fromByteArray(((PutDataRequest) p).getData());
            if (dataMap == null || dataMap.getBoolean("sync")) {
                return;
            }
            String name = dataMap.getString("watchface");
            String xml = dataMap.getString("xml");
            // Both the name and the xml must be present. The customid goes through as wcfId and
            // may be null.
            if (name != null && xml != null) {
                mOnWatchFaceUpdateListener.OnWatchFaceUpdate(name, xml,
                        dataMap.getString("customid"));
            }
        }
    };

    /**
     * Adds the watch-side actor types to the factory; it runs after registerActors.
     */
    private void registerWatchActors() {
        ActorFactory aFac = ActorFactory.getInstance();
        aFac.registerActor(new BatteryComplicationActor());
        aFac.registerActor(new CaloriesComplicationActor());
        aFac.registerActor(new DistanceComplicationActor());
        aFac.registerActor(new HeartActivityComplicationActor());
        aFac.registerActor(new StepsComplicationActor());
        aFac.registerActor(new WeatherActor());
        aFac.registerActor(new ActivityProgressRingActor());
        aFac.registerActor(new ActivityProgressTextActor());
        aFac.registerActor(new AppLaunchActor());
        aFac.registerActor(new ComplicationTouchActor());
        aFac.registerActor(new TouchTargetActor());
        aFac.registerActor(new TextComplicationActor());
        aFac.registerActor(new ProgressRingComplicationActor());
    }

    /**
     * Loads the named face ("minimal", "dials3", ...) as described in the saved preferences.
     */
    public void init(String watchFaceName) throws Exception {
        Log.i("Engine", "init " + watchFaceName);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mWatchFaceUpdateReceiver,
                new IntentFilter("com.motorola.loop.watchface.inner"));
        mEventMgr.init(mContext);
        mSensorEngine = SensorEngine.getInstance(mContext);
        updateWatchFace(watchFaceName);
    }

    /**
     * Starts the provider of a data event the first time an actor subscribes to it.
     */
    private void startDataProvider(Event.Type t) {
        if (mDataProviders.containsKey(t)) {
            return;
        }
        IDataProvider provider;
        com.motorola.loop.dataProviders.Request request = null;
        switch (t) {
            case WEATHER:
                provider = new WeatherDataProvider(mContext);
                request = new WeatherRequest(WeatherRequest.ForecastPeriod.FIVE_DAYS);
                break;
            case BODY_DATA:
                provider = new BodyDataProvider();
                break;
            case CALENDAR_UPDATE:
                provider = new CalendarDataProvider(mContext);
                break;
            case PERMISSION_CHANGE:
                provider = new PermissionsDataProvider(mContext);
                break;
            default:
                return;
        }
        // The provider is recorded before it starts, so exit() can stop it later.
        mDataProviders.put(t, provider);
        provider.startDataProvider(mContext);
        provider.subscribeClient(request, mDataClient);
    }

    /**
     * Tears down in the opposite order to init(String): it unregisters the receiver, pauses
     * events, detaches and stops each provider, and frees the face. The map is cleared so that a
     * later subscribe would start new providers.
     */
    public void exit() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mWatchFaceUpdateReceiver);
        mEventMgr.pause();
        for (IDataProvider provider : mDataProviders.values()) {
            provider.unsubscribeClient(mDataClient);
            provider.stopDataProvider();
        }
        mDataProviders.clear();
        if (mFace != null) {
            mFace.free();
            mFace = null;
        }
    }

    public void pauseEvents() {
        mEventMgr.pause();
    }

    public void resumeEvents() {
        mEventMgr.resume();
    }

    /**
     * x and y are screen pixels; the face sees them with the origin at the centre, y up and 160
     * units from the centre to the nearest edge.
     */
    public void touchEvent(int x, int y, int tapType) {
        // The shorter screen side maps to 320 face units. For example, on a 400 by 400 display the
        // scale is 0.8, and a tap at (400, 200) becomes (160, 0), the right edge. On a 320 by 360
        // display the scale is 1, and y = 0 becomes 180, past 160 on the longer axis.
        float scale = 320f / Math.min(mDisplayWidth, mDisplayHeight);
        float faceX = (x - mDisplayWidth / 2f) * scale;
        float faceY = (mDisplayHeight / 2f - y) * scale;
        mEventMgr.touchEvent(faceX, faceY, tapType);
    }

    public void peekLocationUpdate(Rect bounds) {
        mEventMgr.peekLocationUpdate(bounds);
    }

    public void notificationsUpdate(ComplicationData data) {
        mEventMgr.complicationDataUpdate(data);
    }

    /**
     * Takes the Wear support library's ComplicationData, not the app's own type, and passes it on
     * with its complication id.
     */
    public void dialDataUpdate(int watchFaceComplicationId,
            android.support.wearable.complications.ComplicationData data) {
        mEventMgr.dialDataUpdate(watchFaceComplicationId, data);
    }
}
