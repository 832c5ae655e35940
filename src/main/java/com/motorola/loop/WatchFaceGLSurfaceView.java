/*
 * Hosts an OpenGL ES 2.0 surface whose renderer is an Engine created in the constructor, and
 * forwards pause, resume, ambient, screen, time, calendar and peek-area changes to it. Most
 * forwarders wrap the call in queueEvent so it runs on the GL rendering thread instead of the
 * caller's thread. Frames are drawn only on demand: requestRedraw posts a message to a Handler,
 * and handleMessage turns it into requestRender.
 */
package com.motorola.loop;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

/**
 * An implementation of SurfaceView that uses the dedicated surface for
 * displaying OpenGL rendering. It holds a renderer inside.
 */

public class WatchFaceGLSurfaceView extends GLSurfaceView implements Handler.Callback{
    private final Engine mRenderer;

    private final Context mContext;
    /**
     * Uses this view as its callback and the looper of the constructing thread, so redraw messages
     * are handled on that thread.
     */
    private final Handler mHandler;
    private final int REDRAW_MSG = 0;
    private boolean mAmbientMode = false;

    private Parcelable mCalendarData;
    private Rect mPeekLocation;
    
    public WatchFaceGLSurfaceView(Context context) {
        super(context);
        mContext = context;
        mHandler = new Handler(this);

        // The client version must be set before setRenderer so that GLSurfaceView creates a 2.0
        // context.
        setEGLContextClientVersion(2);
        mRenderer = new Engine(context,this);
        setRenderer(mRenderer);
        // In this mode nothing is drawn continuously; each frame needs a requestRender, which
        // requestRedraw supplies.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        this.setPreserveEGLContextOnPause(true);
     }

    @Override
    public void onResume() {
        super.onResume();
        timeChanged();
    }
    
    @Override
    public void onPause() {
        // Queued before super.onPause so the exit call is on the GL thread's queue before the
        // thread is paused.
        queueEvent(new Runnable() {
            public void run() {
                mRenderer.exit();
            }});
        super.onPause();
    }
    
     public void setAmbient(boolean ambient) {
         if(ambient != mAmbientMode){
             mAmbientMode = ambient;
             // The runnable reads mAmbientMode when it runs, so it passes the newest value; the
             // outer check skips queuing when the mode is unchanged.
             queueEvent(new Runnable() {
                 public void run() {
                     mRenderer.setAmbientMode(mAmbientMode);
                 }});
         }
     }
     
     public void setSceenOnOff(final boolean on) {
         queueEvent(new Runnable() {
             public void run() {
                 mRenderer.setScreenOnOff(on);
             }});
     }
     
     public void requestRedraw() {
         // While a redraw message is still pending, further calls add nothing, so a burst of
         // requests yields one render.
         if(!mHandler.hasMessages(REDRAW_MSG)){
             Message msg = mHandler.obtainMessage(REDRAW_MSG);
             mHandler.sendMessage(msg);            
         }
     }
     
     /**
      * Unlike the other forwarders, this call reaches the renderer directly on the caller's
      * thread.
      */
     public void setFPS(float fps){
         mRenderer.setFPS(fps);
     }
     
     public void timeChanged() {
         queueEvent(new Runnable() {
             public void run() {
                 mRenderer.timeChanged();
             }});
     }
     
     public void calendarUpdate(Parcelable data) { 
         mCalendarData = data;
         queueEvent(new Runnable() {
             public void run() {
                 mRenderer.calendarUpdate(mCalendarData);
             }});
     }
     
     public void pauseEvents() {
         queueEvent(new Runnable() {
             public void run() {
                 mRenderer.pauseEvents();
             }});
     }
     
     public void resumeEvents() {
         queueEvent(new Runnable() {
             public void run() {
                 mRenderer.resumeEvents();
             }});
     }

     public void peekLocationUpdate(Rect location) {
         mPeekLocation = location;
         queueEvent(new Runnable() {
             public void run() {
                 mRenderer.peekLocationUpdate(mPeekLocation);
             }});
     }
     
    @Override
    public boolean handleMessage(Message msg) {
        if(msg.what == REDRAW_MSG) {
            requestRender();
        }
        return false;
    }
}
