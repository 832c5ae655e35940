/*
 * Hosts the renderer in an OpenGL ES 2 surface with an RGBA_8888 format, a 16-bit depth buffer and
 * z-order on top, and renders only on demand. Redraw requests go through a Handler on the creating
 * thread, which merges them and turns each into requestRender. Ambient, time and watch-face
 * changes are queued onto the GL thread with queueEvent, while config saves and event-manager
 * calls reach the engine directly on the caller's thread. In editor mode, touches go through a
 * gesture detector to the renderer, and preview-only mode blocks scroll and fling. shutdown leaves
 * mRenderer null, so it must be the last call.
 */
package com.motorola.loop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.motorola.loop.events.EventManager;

public class MyGLSurfaceView extends GLSurfaceView implements Handler.Callback,
                                                              GestureDetector.OnGestureListener {

    private static final String TAG = MyGLSurfaceView.class.getSimpleName();

    /**
     * Message codes for mHandler. handleMessage acts only on REDRAW_MSG.
     */
    private final int REDRAW_MSG = 0;
    private final int SHOW_CHARGE = 1;
    private final int HIDE_CHARGE = 2;

    private boolean mAmbientMode = false;
    private Handler mHandler;

    private MyGLRenderer mRenderer;

    private GestureDetectorCompat mGestureDetector;
    private View.OnLongClickListener mLongClockListener;

    /**
     * Set only from XML attributes before init runs, so the one-argument constructor always builds
     * a non-editor view.
     */
    private boolean mIsEditor;
    private String mPreviewOnlyWatchFace;

    public MyGLSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public MyGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Checks every attribute's value, whatever its name. A value of "editor" turns on editor
        // mode. A value of "custom" turns on editor mode and also stores "custom", which makes
        // isPreviewOnly true.
        int attributeCount = attrs.getAttributeCount();
        for (int i = 0; i < attributeCount; ++i) {
            String attrValue = attrs.getAttributeValue(i);
            if (attrValue != null && attrValue.contentEquals("editor")) {
                mIsEditor = true;
            } else if (attrValue != null && attrValue.contentEquals("custom")) {
                mPreviewOnlyWatchFace = attrValue;
                mIsEditor = true;
            }
        }
        init(context);
    }

    private void init(Context context) {
        // The Handler binds to the looper of the thread that builds the view, so requestRender
        // calls happen on that thread.
        mHandler = new Handler(this);

        // GLSurfaceView needs the client version and config chooser set before setRenderer. The
        // renderer must be built after mIsEditor is known, since it uses it to choose the engine.
        setEGLContextClientVersion(2);

        mRenderer = new MyGLRenderer(context, this, mIsEditor);

        // Chooses 8 bits each for red, green, blue and alpha, 16 depth bits and no stencil.
        // Together with the RGBA_8888 holder format and z-order on top, this gives a surface with
        // alpha drawn above the window.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        setZOrderOnTop(true);

        if(mIsEditor) {
            mGestureDetector = new GestureDetectorCompat(context, this);
        }

        setRenderer(mRenderer);
        // Frames are drawn only after requestRender. The EGL context is asked to survive pause, so
        // GL resources need not always be rebuilt.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        setPreserveEGLContextOnPause(true);
    }

    public boolean isPreviewOnly() {
        return mPreviewOnlyWatchFace != null;
    }

    public String getPreviewOnlyWatchFace() {
        return mPreviewOnlyWatchFace;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After resume the engine is told the time changed. The call is queued to the GL thread.
        timeChanged();
        Log.d(TAG, "MyGLSurfaceView onResume()");
    }

    /**
     * Listeners are cleared through the renderer while it still exists. Then the engine shuts down
     * and the renderer drops its references, so later calls here throw.
     */
    public void shutdown() {
        setWatchFaceEventListener(null);
        setOnClickListener(null);
        mRenderer.getEngine().shutdown();
        mRenderer.shutdown();
        mRenderer = null;
    }

    public void setAmbient(boolean ambient) {
        // Work is queued only on a real change. The runnable reads mAmbientMode when it runs, so
        // quick toggles end with the latest value.
        if (ambient != mAmbientMode) {
            mAmbientMode = ambient;

            this.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mRenderer.setAmbientMode(mAmbientMode);
                }
            });
        }
    }

    public void requestRedraw() {
        // Merges requests: while a redraw message is pending no new one is sent, so many calls
        // before the handler runs cause a single requestRender.
        if (!mHandler.hasMessages(REDRAW_MSG)) {
            Message msg = mHandler.obtainMessage(REDRAW_MSG);
            mHandler.sendMessage(msg);
        }
    }

    public void showChargeText(boolean show) {
        if (show) {
            Message msg = mHandler.obtainMessage(SHOW_CHARGE);
            mHandler.sendMessage(msg);
        } else {
            Message msg = mHandler.obtainMessage(HIDE_CHARGE);
            mHandler.sendMessage(msg);
        }
    }

    public void setFPS(float fps) {
        mRenderer.setFPS(fps);
    }

    public void timeChanged() {
        this.queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.timeChanged();
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case REDRAW_MSG:
                requestRender();
                break;
        }
        // Returning false also lets the Handler's own handleMessage run.
        return false;
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Does not call super, so the listener goes only to the engine and the View's own click
        // dispatch never sees it.
        mRenderer.setOnClickListener(listener);
    }

    public WatchFaceDescription getWatchFaceDescription() {
        return mRenderer.getWatchFaceDescription();
    }

    public void setWatchFaceDescription(WatchFaceDescription wfd) {
        mRenderer.setWatchFaceDescription(wfd);
    }

    public void setWatchFaceEventListener(WatchFaceEventListener listener) {
        mRenderer.setWatchFaceEventListener(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        if (mGestureDetector == null) return super.onTouchEvent(event);

        boolean retVal = mGestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (!retVal) {
                    onUp(event);
                }
                break;
            default:
                break;
        }
        return retVal ? true : super.onTouchEvent(event);
    }

    @Override
    public void onShowPress(MotionEvent e) {
        // unused
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return mRenderer.onSingleTapUp(event);
    }

    @Override
    public void onLongPress(MotionEvent event) {
        // The listener comes from the override below, not from View, so long presses reach it only
        // through the gesture detector in editor mode.
        if (null != mLongClockListener) {
            mLongClockListener.onLongClick(this);
        }
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener listener) {
        mLongClockListener = listener;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // In preview-only mode scrolls are refused and reported as not consumed. onFling below
        // does the same.
        return isPreviewOnly() ? false : mRenderer.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return isPreviewOnly() ? false : mRenderer.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return mRenderer.onDown(e);
    }

    public boolean onUp(MotionEvent e) {
        return mRenderer.onUp(e);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        requestRedraw();
    }

    public boolean isInitialized() {
        // False before the engine sets mInit and after shutdown, when mRenderer is null.
        return mRenderer != null && mRenderer.getEngine() != null
                && mRenderer.getEngine().mInit;
    }

    public void setWatchFace(final String wf) {
        // Queued so the engine switches watch face on the GL thread, between frames.
        this.queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.getEngine().setWatchFace(wf);
            }
        });
    }

    /**
     * onReady is called on the main thread with the captured bitmap.
     */
    public interface ScreenShotReady {
        void onReady(Bitmap screenshot);
    }

    public void requestBitmapFromGLSurface(ScreenShotReady cb) {
        mRenderer.requestBitmapFromGLSurface(cb);
    }

    public String getWatchFacePath() {
        // Returns null until the engine is initialized, and after shutdown.
        if (mRenderer != null && mRenderer.getEngine() != null &&
                mRenderer.getEngine().mInit) {
            return mRenderer.getEngine().getWatchFacePath();
        }
        return null;
    }

    public void saveBinaryConfig() {
        // These calls run directly on the caller's thread and are not queued to the GL thread.
        mRenderer.getEngine().saveBinaryConfig();
    }

    public void saveXMLConfig() {
        mRenderer.getEngine().saveXMLConfig();
    }

    public void sendOverlayColorUpdate(int color, float alpha) {
        EventManager em = mRenderer.getEngine().getEventManager();
        em.overlayColorUpdate(color, alpha);
    }

    public void setWatchFaceTexture(String type, String fileName, Bitmap bmp) {
        // Passes no completion Runnable to the event manager.
        setWatchFaceTexture(type, fileName, bmp, null);
    }

    public void setWatchFaceTexture(String type, String fileName, Bitmap bmp, Runnable r) {
        EventManager em = mRenderer.getEngine().getEventManager();
        em.setWatchFaceTexture(type, fileName, bmp, r);
    }

    public void setWatchFaceParam(String type, String name, int value, int color, boolean visible) {
        EventManager em = mRenderer.getEngine().getEventManager();
        em.setParam(type, name, value, color, visible);
    }

    public void setWatchFaceParam(String type, String name, float[] vector) {
        EventManager em = mRenderer.getEngine().getEventManager();
        em.setParam(type, name, vector);
    }

    public void enableDraw(boolean b) {
        mRenderer.getEngine().enableDraw(b);
    }
}
