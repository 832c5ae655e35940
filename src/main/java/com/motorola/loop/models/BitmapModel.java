/*
 * A model whose texture comes from a Bitmap supplied at runtime rather than from a file. setBitmap
 * stores the image, loadTextures uploads it and replaces any earlier texture, and draw renders
 * nothing while no texture is loaded. A texture id of 0 means none.
 */
package com.motorola.loop.models;

import android.content.Context;
import android.graphics.Bitmap;

import com.motorola.loop.actors.Actor;
import com.motorola.loop.utils.Log;
import com.motorola.loop.utils.Resources;

public class BitmapModel extends Model {
    private static String TAG = "BitmapModel";
    private Bitmap mBitmap;

    public BitmapModel(Actor actor) {
        super(actor);
    }

    public void loadTextures(Context context) {

        // The old texture is deleted first so repeated loads do not leak GL textures. A null
        // bitmap or a failed upload leaves mTexture at 0, which draw skips.
        if (mTexture != 0) {
            deleteTexture(mTexture);
            mTexture = 0;
        }
        if (mBitmap == null) {
            mTexture = 0;
        } else {
            try {
                mTexture = getTextureHelper().loadTexture(mBitmap);
            } catch (RuntimeException e) {
                Log.e(TAG, "runtime exception", e);
                mTexture = 0;
            }
        }
    }

    @Override
    public void init(Actor.ActorParams.ModelParams params, Context context) {
        // Replaces whatever texture file the params named, so the base init is told the texture is
        // created in code.
        params.textureFile = Resources.TextureCreatedProgrammatically;
        super.init(params, context);
    }

    @Override
    public void draw(float[] mvpMatrix) {
        if (mTexture != 0) {
            super.draw(mvpMatrix);
        }
    }

    /**
     * The previous bitmap is recycled, so callers hand it over and must not use it after replacing
     * it. The texture stays unchanged until loadTextures runs again.
     */
    public void setBitmap(Bitmap bitmap) {
        if (mBitmap != null) {
            mBitmap.recycle();
        }
        mBitmap = bitmap;
    }

    @Override
    public void destroy() {
        if (mTexture != 0) {
            deleteTexture(mTexture);
        }
        if (mBitmap != null) {
            mBitmap.recycle();
        }
        super.destroy();
    }
}
