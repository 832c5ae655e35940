/*
 * Runs a wearable watch face service that draws through an OpenGL ES 2 context made with EGL14 and
 * hands time, ambient, touch, complication and drawing work to com.motorola.loop.Engine. onCreate
 * reads the face name from the service's own meta-data and, for "dials3" or "dials4", starts a
 * ProviderInfoRetriever that the inner engine later queries for complication provider names.
 * WallpaperEngine builds the EGL display, context and window surface in onSurfaceCreated, rebuilds
 * only the surface when the size changes, and tears everything down in onSurfaceDestroyed. Redraw
 * requests collapse into a single handler message. A local broadcast receiver reloads the face
 * after configuration changes and passes notification complication data to the engine.
 */
package com.motorola.loop;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.complications.ComplicationProviderInfo;
import android.support.wearable.complications.ProviderInfoRetriever;
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.SurfaceHolder;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataRequest;
import com.motorola.loop.analytics.CheckinManager;
import com.motorola.loop.data.complications.ComplicationData;
import com.motorola.loop.utils.FileUtils;
import com.motorola.loop.utils.Log;
import com.motorola.loop.utils.ParcelableUtil;
import com.motorola.loop.utils.Resources;
import com.motorola.transport.SerialExecutor;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Watch face service which draws the watch face with OpenGL.
 */
public class WatchFaceActivity extends WatchFaceService {
    private static final String TAG = "WatchFaceActivity";
    /**
     * Local broadcast action sent by onConfigurationChanged and handled by the engine's receiver,
     * which re-sends the face name through MotoProxyClient and reloads the face in mEngine.
     */
    public static final String ACTION_RELOAD = "com.motorola.loop.reload";

    /**
     * Package and class of the component whose enabled state checkForRetailMode reads.
     */
    private static final String RETAIL_MODE_PKG  = "com.google.android.apps.wearable.settings";
    private static final String RETAIL_MODE_COMPONENT  =
            "com.google.android.clockwork.settings.RetailStatusService";
    /**
     * Set to true only by checkForRetailMode and never cleared in this class; while true,
     * onTapCommand drops every tap.
     */
    private boolean isInRetailMode = false;

    /**
     * Attributes for eglChooseConfig: configs that can render ES 2 with 8 bits for each RGBA
     * channel, ended by EGL_NONE.
     */
    private static final int[] EGL_CONFIG_ATTRIB_LIST = {
            EGL14.EGL_RENDERABLE_TYPE,
            EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_NONE
    };
    /**
     * Asks eglCreateContext for an OpenGL ES client version 2 context, matching the renderable
     * type requested from the config.
     */
    private static final int[] EGL_CONTEXT_ATTRIB_LIST = {
            EGL14.EGL_CONTEXT_CLIENT_VERSION,
            2,
            EGL14.EGL_NONE
    };

    /**
     * Holds only the terminator, so the window surface gets default attributes.
     */
    private static final int[] EGL_SURFACE_ATTRIB_LIST = {
            EGL14.EGL_NONE
    };

    /**
     * Slot ids handed to retrieveProviderInfo; setActiveComplications and setProviders use the
     * same ids as literals, where setProviders treats 1 as left, 3 as right and 2 as center.
     */
    public static final int[] COMPLICATION_IDS = { 1, 2, 3 };

    /**
     * Settings read by buildStyle; enableNotificationCount changes showUnreadCount here and then
     * reapplies the style.
     */
    protected WatchFace.BackgroundSettings mBgSettings = new WatchFace.BackgroundSettings();

    /**
     * Created only in onCreate for dials3 or dials4 and released in onDestroy, so it stays null
     * for other faces and each use checks for null first.
     */
    private ProviderInfoRetriever mProviderInfoRetriever = null;
    /**
     * Executor passed to ProviderInfoRetriever, wrapping the shared AsyncTask thread pool.
     */
    private SerialExecutor mSerialExecutor =
            new SerialExecutor(AsyncTask.THREAD_POOL_EXECUTOR);;

    /** What's the name we got assigned. */
    private String mWatchFaceName;

    /** Whether the watch face is animating; reported in dump output. */
    private boolean mAnimating = false;

    public WatchFaceActivity() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        // get the XML meta-data to know which watch face to render
        try {
            // Looks up this service's own component with GET_META_DATA; the
            // "com.motorola.loop.face" value becomes mWatchFaceName, which later goes to
            // Engine.init and updateWatchFace and is null if the key is absent.
            ServiceInfo si = getPackageManager().getServiceInfo(
                    new ComponentName(this, this.getClass()),
                    PackageManager.GET_META_DATA);
            mWatchFaceName = si.metaData.getString("com.motorola.loop.face");
            Log.d(TAG, "activity label " +mWatchFaceName);

            // Putting the constant first keeps the comparison valid when mWatchFaceName is null;
            // only these two faces use complication providers.
            if ("dials3".equals(mWatchFaceName) ||
                    "dials4".equals(mWatchFaceName)) {
                mProviderInfoRetriever =
                            new ProviderInfoRetriever(this, mSerialExecutor);
                mProviderInfoRetriever.init();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // should never fail since it's us
            Log.e(TAG, "package manager not found exception", e);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Clearing the field after release keeps a second onDestroy from releasing the retriever
        // again.
        if (mProviderInfoRetriever != null) {
            mProviderInfoRetriever.release();
            mProviderInfoRetriever = null;
        }
    }

    @Override
    public WatchFaceService.Engine onCreateEngine() {
        // Each engine instance owns its own EGL display, context and surface.
        return new WallpaperEngine();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged");
        // The reload is sent as a local broadcast because the engine's receiver holds mEngine and
        // does the reload.
        Intent reloadIntent = new Intent(ACTION_RELOAD);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reloadIntent);
    }

    public class WallpaperEngine extends WatchFaceService.Engine {
        private static final String TAG = "WallpaperEngine";

        /**
         * The only message type; requestRedraw and draw use it to keep at most one redraw pending.
         */
        private static final int MSG_REDRAW = 1;

        private EGLDisplay mEglDisplay;
        private EGLContext mEglContext;
        private EGLConfig mEglConfig;
        /**
         * EGL_NO_SURFACE means there is nothing to draw into; draw and destroyGLSurface both check
         * for it.
         */
        private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;

        /**
         * Built in onSurfaceCreated; onTimeTick, onAmbientModeChanged, onVisibilityChanged,
         * onTapCommand and others use it without a null check, so they depend on the surface
         * having been created first.
         */
        private com.motorola.loop.Engine mEngine = null;

        /**
         * Kept so onVisibilityChanged resumes engine events only when the face is not in ambient
         * mode.
         */
        private boolean mAmbientMode = false;
        private boolean mVisible = true;

        /**
         * Minimum gap between accepted touch-down taps, in the same unit as the eventTime passed
         * to onTapCommand.
         */
        private static final long TAP_MIN_INTERVAL = 400; //ms
        private long mLastTapTime = 0;
        /**
         * Decided on each touch-down and kept for the later tap events of that gesture, so a
         * rejected touch-down also blocks what follows until the next accepted one.
         */
        private boolean mIgnoreTap = false;

        /**
         * A no-argument Handler binds to the looper of the thread that builds the engine, so draw
         * runs on that thread when MSG_REDRAW arrives.
         */
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_REDRAW:
                        draw();
                        break;
                }
            }
        };

        /**
         * Handles the two local actions registered in onCreate: reloading the face and
         * notification complication updates.
         */
        private final BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String act = intent.getAction();
                if (act == null) {
                    return;
                }
                // The face name is sent through MotoProxyClient even when mEngine is null; the
                // reload and redraw happen only once the GL engine exists.
                if (act.equals(ACTION_RELOAD)) {
                    Context appContext = getApplicationContext();
                    String wf = mWatchFaceName;
                    MotoProxyClient mpc = MotoProxyClient.getInstance(appContext);
                    mpc.sendDataWatchface(appContext, wf);
                    //Try update watchface
                    if (mEngine != null) {
                        mEngine.updateWatchFace(mWatchFaceName);
                        requestRedraw();
                    }
                } else if ("com.motorola.loop.watchface.complication".equals(intent.getAction()) &&
                        mEngine != null) {
                    // The extra is expected to be a PutDataRequest whose data bytes hold a
                    // DataMap; its "complication_data" bytes are unmarshalled into the app's
                    // ComplicationData, and only the NOTIFICATION type reaches mEngine.
                    Parcelable p = intent.getParcelableExtra("data_item_changed");
                    if (p instanceof PutDataRequest) {
                        PutDataRequest pdr = (PutDataRequest) p;
                        DataMap dm = DataMap.fromByteArray(pdr.getData());
                        if (dm != null) {
                            dm.getString("type");
                            byte[] bytes = dm.getByteArray("complication_data");
                            ComplicationData complicationData =
                                    ParcelableUtil.unmarshall(bytes,
                                            ComplicationData.CREATOR);
                            if (ComplicationData.Type.NOTIFICATION.equals(complicationData.getType())) {
                                mEngine.notificationsUpdate(complicationData);
                            }
                        }
                    }
                }
            }
        };

        /**
         * Called for each id requested in onSurfaceCreated; it stores the provider name in the
         * current watch face description and skips null info or a missing description.
         */
        private ProviderInfoRetriever.OnProviderInfoReceivedCallback mInfoCallback =
                new ProviderInfoRetriever.OnProviderInfoReceivedCallback() {
            @Override
            public void onProviderInfoReceived(int watchFaceComplicationId,
                                               ComplicationProviderInfo complicationProviderInfo) {
                WatchFaceDescription wfd =
                        mEngine.getWatchFaceDescription();
                if (complicationProviderInfo != null && wfd != null) {
                    String providerName = complicationProviderInfo.providerName;
                    wfd.updateProviderName(getApplicationContext(),
                            watchFaceComplicationId, providerName);
                }
            }
        };

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            Log.i(TAG, "onCreate");
            // Applies the style before the receiver is registered; later changes to mBgSettings
            // take effect only when buildStyle runs again.
            setWatchFaceStyle(buildStyle(mBgSettings));
            FileUtils.setLogPrefix(WatchFaceActivity.this);
            IntentFilter filter = new IntentFilter(ACTION_RELOAD);
            filter.addAction("com.motorola.loop.watchface.complication");
            LocalBroadcastManager.getInstance(WatchFaceActivity.this)
                    .registerReceiver(mActionReceiver, filter);

            // The retail check runs once each time an engine is created, so a later change to the
            // retail component is not noticed until then.
            checkForRetailMode(WatchFaceActivity.this);
        }

        @Override
        public void onDestroy() {
            Log.i(TAG, "onDestroy");

            // Removes the receiver registered in onCreate so reload and complication broadcasts
            // stop reaching this engine.
            LocalBroadcastManager.getInstance(WatchFaceActivity.this)
                    .unregisterReceiver(mActionReceiver);

            // CheckinManager may not exist yet, so every report in this class is guarded by a null
            // check.
            if (CheckinManager.getInstance() != null) {
                CheckinManager.getInstance().reportIsCurrMotoWatchFace(false);
            }

            super.onDestroy();
        }

        @Override
        public void onUnreadCountChanged(int count) {
            super.onUnreadCountChanged(count);
            if (CheckinManager.getInstance() != null) {
                CheckinManager.getInstance().reportPeekNotification(count);
            }
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // createGLSurface makes the context current before the Engine is built, so any GL work
            // in its constructor or init has a current context.
            initGL();
            createGLSurface(holder);
            mEngine = new com.motorola.loop.Engine(this, WatchFaceActivity.this);

            Log.i(TAG, "onSurfaceCreated");
            // Errors from sizing, init or ambient setup are printed and swallowed, so complication
            // setup and the first redraw still run.
            try {
                Rect rect = holder.getSurfaceFrame();
                mEngine.setDisplaySize(rect.width(), rect.height());
                mEngine.init(mWatchFaceName);
                // Passes the current ambient state into the newly built engine through the same
                // path used for later mode changes.
                onAmbientModeChanged(isInAmbientMode());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if ("dials3".equals(mWatchFaceName) ||
                    "dials4".equals(mWatchFaceName)) {
                // These ids are the same as COMPLICATION_IDS.
                setActiveComplications(1,2,3);

                WatchFaceDescription wfd = mEngine.getWatchFaceDescription();
                setProviders(wfd);

                // Non-null only when onCreate matched the same two face names, so the provider
                // query goes to the component named by the face.
                if (mProviderInfoRetriever != null) {
                    mProviderInfoRetriever.retrieveProviderInfo(mInfoCallback,
                            new ComponentName(getApplicationContext(), Resources
                                    .getWatchFaceClassFromName(mWatchFaceName)), COMPLICATION_IDS);
                }
            }

            requestRedraw();
        }

        // 3 is the short text complication type, 5 the ranged value type
        private int getCompTypeForProvider(int provId) {
            // For example, provider 44 (steps) or 1 gives 5, while 2, 9 or 47 keep 3.
            int compType = 3;
            if (provId == 1 ||
                    provId == 44 ||
                    provId == 45 ||
                    provId == 46) {
                compType = 5;
            }
            return compType;
        }

        /**
         * Each slot tries a system provider id first, then a component from getComponentProvider,
         * then a fixed fallback; a null description leaves all defaults as they are.
         */
        private void setProviders(WatchFaceDescription desc) {
            if (desc != null) {
                int sysProvId = -1;
                ComponentName compName = null;
                //Left Provider
                sysProvId = getSystemProvider(desc.leftProviderId);
                // For example, a leftProviderId of 9 passes getSystemProvider and is set as system
                // provider 9 with type 3, while 44 fails it and resolves to the steps component
                // with type 5.
                if (sysProvId > -1) {
                    setDefaultSystemComplicationProvider
                            (1, sysProvId,
                                    getCompTypeForProvider(sysProvId));
                } else {
                    compName = getComponentProvider(desc.leftProviderId);
                    if (compName != null) {
                        setDefaultComplicationProvider
                                (1, compName, getCompTypeForProvider(desc.leftProviderId));
                    } else {
                        // Left fallback: system provider 2 with type 3.
                        setDefaultSystemComplicationProvider(1, 2, 3);
                    }
                }

                //Right Provider
                sysProvId = getSystemProvider(desc.rightProviderId);
                if (sysProvId > -1) {
                    setDefaultSystemComplicationProvider
                            (3, sysProvId, getCompTypeForProvider(sysProvId));
                } else {
                    compName = getComponentProvider(desc.rightProviderId);
                    if (compName != null) {
                        setDefaultComplicationProvider
                                (3, compName, getCompTypeForProvider(desc.rightProviderId));
                    } else {
                        // Right fallback: system provider 1 with type 5, the same type
                        // getCompTypeForProvider gives provider 1.
                        setDefaultSystemComplicationProvider(3, 1, 5);
                    }
                }

                //Center Provider
                sysProvId = getSystemProvider(desc.centerProviderId);
                if (sysProvId > -1) {
                    setDefaultSystemComplicationProvider
                            (2, sysProvId, getCompTypeForProvider(sysProvId));
                } else {
                    compName = getComponentProvider(desc.centerProviderId);
                    if (compName != null) {
                        setDefaultComplicationProvider
                                (2, compName, getCompTypeForProvider(desc.centerProviderId));
                    } else {
                        // Center fallback uses the component mapped to id 47 with type 3.
                        setDefaultComplicationProvider(2,
                                getComponentProvider(47), 3);
                    }
                }
            }
        }

        /**
         * Maps the custom ids 44 to 47 to fixed package and class names; any other id is logged
         * and returns null, which setProviders takes to mean no component provider.
         */
        private ComponentName getComponentProvider(int compId) {
            String pkgName = null;
            String className = null;
            switch (compId) {
                case 44 :
                    pkgName = "com.motorola.omni";
                    className = "com.motorola.omni.complications.StepsComplicationProvider";
                    break;
                case 45 :
                    pkgName = "com.motorola.omni";
                    className = "com.motorola.omni.complications.CalorieComplicationProvider";
                    break;
                case 46 :
                    pkgName = "com.motorola.omni";
                    className = "com.motorola.omni.complications" +
                            ".HealthyMinutesComplicationProvider";
                    break;
                case 47 :
                    pkgName = "com.motorola.targetnotif";
                    className = "com.motorola.loop.complications.WeatherComplicationProvider";
                    break;
                default:
                    Log.e(TAG, "Unhandled custom providerId =" + compId);
                    break;
            }
            if (pkgName != null && className != null) {
                return new ComponentName(pkgName, className);
            }
            return null;
        }

        private int getSystemProvider(int compId) {
            // Valid system provider ids are 1 to 6 and 9; anything else yields -1
            int sysProvId = -1;
            switch (compId) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 9:
                    // Falls through into default, whose break ends the switch and leaves the
                    // copied id unchanged.
                    sysProvId = compId;
                default:
                    break;
            }
            return sysProvId;
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // The engine exits while the context still exists, and the surface is destroyed before
            // the context and display.
            mEngine.exit();
            destroyGLSurface();
            destroyGL();
            Log.i(TAG, "onSurfaceDestroyed");
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            Log.i(TAG, "onSurfaceChanged " + width + " " + height);
            // Only the window surface is rebuilt; the context from initGL stays, so whatever the
            // engine created in it is kept.
            destroyGLSurface();
            createGLSurface(holder);

            mEngine.setDisplaySize(width, height);
            requestRedraw();
        }

        public void draw() {
            // Clearing the pending message first means a requestRedraw made during update queues a
            // new draw and is not lost.
            mHandler.removeMessages(MSG_REDRAW);

            mEngine.update();
            // update always runs, but drawing and the buffer swap happen only when a window
            // surface exists.
            if (mEglSurface != EGL14.EGL_NO_SURFACE) {
                makeGLContextCurrent();
                mEngine.draw();
                EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
            }
        }

        @Override
        public void onTimeTick() {
            Log.i(TAG, "onTimeTick");
            // Tells the engine the time changed, then queues a redraw.
            mEngine.timeChanged();
            requestRedraw();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbient) {
            Log.i(TAG, "onAmbientMode " + inAmbient);
            mAmbientMode = inAmbient;
            mEngine.setAmbientMode(inAmbient);
            requestRedraw();
            if (CheckinManager.getInstance() != null) {
                CheckinManager.getInstance().reportAmbientModeChange(inAmbient);
            }
            return;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            Log.i(TAG, "onVisibilityChanged " + visible);

            mVisible = visible;
            // Events resume only when the face is visible and not ambient, and hiding always
            // pauses them; entering ambient mode alone does not pause them here.
            if (visible) {
                if (!mAmbientMode) {
                    mEngine.resumeEvents();
                }
            } else {
                mEngine.pauseEvents();
            }
        }

        @Override
        public void onTapCommand(int tapType,int x, int y, long eventTime) {
            if (!isInRetailMode) {
                // tap type 0 is a touch down; too frequent touches are ignored
                if (tapType == 0) {
                    // For example, with an accepted touch-down at 1000 a touch-down at 1300 is 300
                    // apart, under 400, so it is ignored and mLastTapTime stays 1000; a touch-down
                    // at 1450 is accepted.
                    if (eventTime - mLastTapTime < TAP_MIN_INTERVAL) {
                        mIgnoreTap = true;
                    } else {
                        mIgnoreTap = false;
                        mLastTapTime = eventTime;
                    }
                }
                if (!mIgnoreTap) {
                    mEngine.touchEvent(x, y, tapType);
                }
            }
        }

        @Override
        public void onPeekCardPositionUpdate(Rect bounds) {
            mEngine.peekLocationUpdate(bounds);
        }

        /**
         * Many requests made before the handler runs produce one draw, because only one MSG_REDRAW
         * can be queued at a time.
         */
        public void requestRedraw() {
            if (!mHandler.hasMessages(MSG_REDRAW)) {
                mHandler.sendEmptyMessage(MSG_REDRAW);
            }
        }

        /**
         * Turns on the unread count indicator by setting the shared settings flag and reapplying
         * the whole style.
         */
        public void enableNotificationCount() {
            Log.i(TAG, "enableNotificationCount");
            mBgSettings.showUnreadCount = true;
            setWatchFaceStyle(buildStyle(mBgSettings));
        }

        /**
         * Builds the style from the settings, but always hides the system time and always protects
         * the status bar and hotword indicator.
         */
        private WatchFaceStyle buildStyle(WatchFace.BackgroundSettings settings) {
            return new WatchFaceStyle.Builder(WatchFaceActivity.this)
                    .setCardPeekMode(settings.peekMode)
                    .setPeekOpacityMode(settings.peekOpacity)
                    .setAmbientPeekMode(settings.ambientPeekMode)
                    .setCardProgressMode(settings.progressMode)
                    .setBackgroundVisibility(settings.backgroudVisibility)
                    .setShowSystemUiTime(false)
                    .setViewProtectionMode(WatchFaceStyle.PROTECT_STATUS_BAR |
                            WatchFaceStyle.PROTECT_HOTWORD_INDICATOR)
                    .setStatusBarGravity(settings.iconPosition)
                    .setHotwordIndicatorGravity(settings.okGooglePosition)
                    .setShowUnreadCountIndicator(settings.showUnreadCount)
                    .setAcceptsTapEvents(settings.touchEvents)
                    .build();
        }

        private void initGL() {
            mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            // eglInitialize writes the major version into index 0 and the minor version into index
            // 1 of the same array.
            int[] versions = new int[2];
            EGL14.eglInitialize(mEglDisplay, versions, 0, versions, 1);

            int[] configsCount = new int[1];
            // With room for one config, only the first match for EGL_CONFIG_ATTRIB_LIST is kept
            // and used for both the context and the surfaces.
            EGLConfig[] configs = new EGLConfig[1];
            EGL14.eglChooseConfig(mEglDisplay, EGL_CONFIG_ATTRIB_LIST, 0, configs, 0,
                    configs.length, configsCount, 0);
            mEglConfig = configs[0];

            mEglContext = EGL14.eglCreateContext(mEglDisplay, mEglConfig,
                    EGL14.EGL_NO_CONTEXT, EGL_CONTEXT_ATTRIB_LIST, 0);
        }

        private void makeGLContextCurrent() {
            // A failure is only logged, and the caller goes on to issue GL calls.
            if (!EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
                Log.e(TAG, "eglMakeCurrent failed");
            }
        }

        private void createGLSurface(SurfaceHolder holder) {
            // If creation throws IllegalArgumentException, mEglSurface keeps EGL_NO_SURFACE, its
            // initial value and the value destroyGLSurface leaves, so draw skips GL work.
            try {
                mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, mEglConfig,
                        holder.getSurface(), EGL_SURFACE_ATTRIB_LIST, 0);
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "eglCreateWindowSurface", ex);
            }
            makeGLContextCurrent();
        }

        private void destroyGLSurface() {
            // The context is unbound before the surface is destroyed, and the guard makes a
            // repeated call do nothing.
            if (mEglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
                mEglSurface = EGL14.EGL_NO_SURFACE;
            }
        }

        private void destroyGL() {
            // Called only after destroyGLSurface in onSurfaceDestroyed; the next onSurfaceCreated
            // calls initGL again for a new display and context.
            EGL14.eglDestroyContext(mEglDisplay, mEglContext);
            EGL14.eglTerminate(mEglDisplay);
            mEglContext = null;
            mEglDisplay = null;
        }

        @Override
        public void onComplicationDataUpdate(int watchFaceComplicationId,
                    android.support.wearable.complications.ComplicationData data) {
            Log.i(TAG, "onComplicationDataUpdate() id: " + watchFaceComplicationId +
                    "data " + data);
            if (data != null) {
                Log.d(TAG, "onComplicationDataUpdate complicationData value"
                        + data.getValue());
            }
            // type 1 means the complication is not configured
            if ((data != null && data.isActive(System.currentTimeMillis()) &&
                            data.getType() != 1)) {
                // Only data active at the current time with a configured type reaches the engine,
                // but a redraw is queued for every update, including null or inactive data.
                mEngine.dialDataUpdate(watchFaceComplicationId, data);
            }
            requestRedraw();
        }
    }

    public void setAnimating(boolean animating) {
        this.mAnimating = animating;
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(fd, writer, args);
        // Adds the animating flag after the framework's dump output.
        writer.println("animating=" + mAnimating);
    }

    private void checkForRetailMode(Context context){
        PackageManager pm = getPackageManager();
        ComponentName comp = new ComponentName(RETAIL_MODE_PKG, RETAIL_MODE_COMPONENT);
        // Only the explicit ENABLED state sets the retail flag; DEFAULT or DISABLED leave it as it
        // was.
        int setting = pm.getComponentEnabledSetting(comp);
        Log.d(TAG, "checkForRetailMode returns " + setting);
        if(setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ){
            isInRetailMode = true;
        }
    }
}
