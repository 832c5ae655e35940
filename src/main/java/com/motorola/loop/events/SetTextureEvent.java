/*
 * Carries a texture change through the queue as SET_TEXTURE: an actor type, a file name, a bitmap
 * and a runnable. EventManager hands all four to the Engine when the event is dispatched.
 */
package com.motorola.loop.events;

import android.graphics.Bitmap;

public class SetTextureEvent extends Event {

    private String mType;
    private String mFileName;
    private Bitmap mBitmap;
    private Runnable mRunnable;

    public SetTextureEvent(String type, String fileName, Bitmap bitmap, Runnable runnable) {
        super(Type.SET_TEXTURE);
        mType = type;
        mFileName = fileName;
        mBitmap = bitmap;
        mRunnable = runnable;
    }

    public String getActorType() {
        return mType;
    }

    public String getFileName() {
        return mFileName;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public Runnable getRunnable() {
        return mRunnable;
    }
}
