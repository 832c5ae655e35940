/*
 * Adapts an Engine to GLSurfaceView's renderer callbacks. The constructor picks an EditorEngine or
 * a plain Engine. The GL thread then calls onSurfaceCreated to run the engine's init,
 * onSurfaceChanged to pass the display size, and onDrawFrame to update and then draw on each
 * frame. A screenshot request sets a flag and asks for a redraw. The next frame reads the surface
 * into a bitmap and posts it to the callback on the main thread. Most other methods pass straight
 * through to the engine, and after shutdown clears the fields no method may be called.
 */
package com.motorola.loop;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyGLRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = MyGLRenderer.class.getSimpleName();

    private Context mContext;

    private Engine mEngine;
    private MyGLSurfaceView mView;
    private MyGLSurfaceView.ScreenShotReady mCallback;
    private boolean mCaptureScreen;

    public MyGLRenderer(Context context, MyGLSurfaceView view, boolean isEditor) {
        // Keeps the application context rather than the passed one, so the renderer does not hold
        // a shorter-lived context such as an activity.
        mContext = context.getApplicationContext();
        if (isEditor) {
            mEngine = new EditorEngine(mContext);
        } else {
            mEngine = new Engine(mContext);
        }
        mView = view;
    }

    /**
     * Runs on the GL thread whenever a surface is created. Exceptions from init are printed and
     * swallowed, so drawing goes on even if init failed.
     */
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        Log.d(TAG, "onSurfaceCreated()");
        try {
            mEngine.init(mContext, mView);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The engine is updated before it draws on every frame. The view renders only when dirty, so
     * this runs only after a render is requested.
     */
    public void onDrawFrame(GL10 unused) {
        mEngine.update();
        mEngine.draw();

        if (mCaptureScreen) {
            final Bitmap screenshot = mEngine.createBitmapFromGLSurface(0, 0, mView.getWidth(), mView.getHeight());
            // Clearing the flag right after capture makes each request yield one bitmap.
            mCaptureScreen = false;

            // onDrawFrame runs on the GL thread, so the callback is posted to the main looper. The
            // bitmap travels in a final local.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    mCallback.onReady(screenshot);
                }
            });
        }
    }

    public void onSurfaceChanged(GL10 unused, int width, int height) {
        Log.d(TAG, "onSurfaceChanged()");
        mEngine.setDisplaySize(width, height);
    }

    public void setFPS(float fps) {
        mEngine.setFPS(fps);
    }

    public void timeChanged() {
        mEngine.timeChanged();
    }

    public void setAmbientMode(boolean ambient) {
        mEngine.setAmbientMode(ambient);
    }

    public WatchFaceDescription getWatchFaceDescription() {
        return mEngine.getWatchFaceDescription();
    }

    public void setWatchFaceDescription(WatchFaceDescription wfd) {
        mEngine.setWatchFaceDescription(wfd);
    }

    public void setWatchFaceEventListener(WatchFaceEventListener listener) {
        mEngine.setWatchFaceEventListener(listener);
    }

    public boolean onSingleTapUp (MotionEvent e) {
        return mEngine.onSingleTapUp(e);
    }

    public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return mEngine.onScroll(e1, e2, distanceX, distanceY);
    }

    public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return mEngine.onFling(e1, e2, velocityX, velocityY);
    }

    public boolean onDown (MotionEvent e) {
        return mEngine.onDown(e);
    }

    public boolean onUp (MotionEvent e) {
        return mEngine.onUp(e);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mEngine.setOnClickListener(listener);
    }
    /**
     * Runs on the caller's thread. A second request before the next frame replaces the callback,
     * so only the latest callback gets the bitmap.
     */
    public void requestBitmapFromGLSurface(MyGLSurfaceView.ScreenShotReady cb) {
        mCaptureScreen = true;
        mCallback = cb;
        mView.requestRedraw();
    }

    public Engine getEngine() {
        return mEngine;
    }

    /**
     * Drops every reference. Any later call on this renderer throws, so this must be the last
     * call.
     */
    public void shutdown() {
        mEngine = null;
        mView = null;
        mContext = null;
    }
}
