/*
 * Turns image files, bitmaps, app resources and rendered text into OpenGL ES 2.0 textures, and
 * caches the handles of named textures so a repeated request reuses the same GL texture. Every
 * path ends in createTexture, which generates a texture name, sets linear filtering and
 * clamp-to-edge wrapping, and uploads the bitmap. File and resource loads decode into one reused
 * mutable bitmap held between calls, while text textures are drawn into a fresh bitmap that is
 * recycled after upload. All methods issue GL calls, so they need a current GL context on the
 * calling thread.
 */
package com.motorola.loop.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class TextureHelper {

    /**
     * Maps a file name, a time-zone key or a caller-chosen name to its GL texture handle;
     * freeCachedTextures deletes only the handles held here.
     */
    private Map<String, Integer> mTextureMap = new HashMap<String, Integer>();
    /**
     * Last decoded bitmap, kept alive so the next decode can write into its memory through
     * mOptions.inBitmap instead of allocating a new one.
     */
    private Bitmap mBitmap;
    private BitmapFactory.Options mOptions = new BitmapFactory.Options();
    /**
     * Static, so the typeface loaded from assets is shared by all instances and created at most
     * once per process.
     */
    private static Typeface mRobotoMediumTypeface = null;
    private static Typeface mRototoBlackTypeface = null;

    public void freeCachedTextures() {
        // glDeleteTextures needs a primitive int array, so the boxed handles from the map are
        // copied into one first.
        int[] textureHandles = new int[mTextureMap.size()];
        Object[] handles = mTextureMap.values().toArray();

        for (int i = 0; i < textureHandles.length; ++i) {
            textureHandles[i] = (Integer) handles[i];
        }

        GLES20.glDeleteTextures(textureHandles.length, textureHandles, 0);

        // The map is emptied after deletion so later loads generate new textures instead of
        // returning deleted handles.
        mTextureMap.clear();
    }

    /**
     * * Loads a bitmap from the specified file name and generates an OpenGL texture.
     */
    public int loadTexture(Context context, String textureFilename) {
        /*
         * * First, see if this texture has been loaded before.
         */
        int textureHandle;
        Integer tex = mTextureMap.get(textureFilename);
        if(tex != null) {
            textureHandle = tex.intValue();
        } else {
            /*
             * Open input stream to file
             */
            InputStream is = null;
            try {
                is = FileUtils.openFile(context, textureFilename);
                // Decodes into the previous bitmap's memory; inMutable must be set for a bitmap to
                // be reusable as inBitmap.
                mOptions.inBitmap = mBitmap;
                mOptions.inMutable = true;
                try {
                    mBitmap = BitmapFactory.decodeStream(is, null, mOptions);
                } catch (IllegalArgumentException e) {
                    /* Decoding into the previous bitmap failed; decode again without reusing it. */
                    mOptions.inBitmap.recycle();
                    mOptions.inBitmap = null;
                    // Rewinds the stream that the failed first decode already read, so the second
                    // decode starts at the first byte.
                    is.reset();
                    mBitmap = BitmapFactory.decodeStream(is, null, mOptions);
                }

                is.close();

                // mBitmap is not recycled after upload, because the next load decodes into it.
                textureHandle = createTexture(mBitmap, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException("Error loading texture. " + e.getLocalizedMessage());
            } finally {
                FileUtils.closeQuietly(is);
            }

            // createTexture returns 0 when GL generates no texture name, and that handle is never
            // cached.
            if (textureHandle == 0)
                throw new RuntimeException("Error loading texture.");

            mTextureMap.put(textureFilename, textureHandle);
        }

        return textureHandle;
    }

    public int loadTextTexture(Context context, String timeZone, boolean small) {
        int textureHandle;
        // Boolean is appended so both sizes of one city get separate cache entries, e.g. "Paris"
        // and true give "Paristrue".
        String identifier = timeZone + small;
        Integer tex = mTextureMap.get(identifier);
        if(tex != null) {
            textureHandle = tex.intValue();
        } else {
            try {
                mOptions.inBitmap = mBitmap;
                mOptions.inMutable = true;
                try {
                    // TimeZoneHelper.getCityDrawable throws NullPointerException for an unknown
                    // city, which the catch below turns into a RuntimeException.
                    mBitmap = BitmapFactory.decodeResource(context.getResources(), TimeZoneHelper.getCityDrawable(context, timeZone, small), mOptions);
                } catch (IllegalArgumentException e) {
                    /* Decoding into the previous bitmap failed; decode again without reusing it. */
                    mOptions.inBitmap.recycle();
                    mOptions.inBitmap = null;
                    mBitmap = BitmapFactory.decodeResource(context.getResources(), TimeZoneHelper.getCityDrawable(context, timeZone, small), mOptions);
                }
                textureHandle = createTexture(mBitmap, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
            }
            catch (NullPointerException e){
                throw new RuntimeException("Error loading texture." + e.getLocalizedMessage());
            }

            if (textureHandle == 0)
                throw new RuntimeException("Error loading texture.");

            mTextureMap.put(identifier, textureHandle);
        }

        return textureHandle;
    }

    /**
     * Renders the text through a TextView into a transparent bitmap sized to the measured text,
     * uploads it, and writes the bitmap width and height into textureDimensions. The result is not
     * added to mTextureMap, so freeCachedTextures does not delete it.
     */
    public int loadTexture(Context context, CharSequence contentText, float[] textColor, float textSize, String textFont, int textStyle, int maxTextViewWidth,
                           float textureDimensions[]) {
        Bitmap bitmap = null;

        try {
            TextView textView = new TextView(context);
            textView.setVisibility(View.VISIBLE);
            textView.setBackgroundColor(Color.TRANSPARENT);
            // Color components are expected in 0..1 and scaled to 0..255 with truncation, e.g. 0.5
            // becomes 127.
            int color = Color.rgb((int) (textColor[0] * 255.0f), (int) (textColor[1] * 255.0f),
                    (int) (textColor[2] * 255.0f));
            textView.setTextColor(color);
            textView.setText(contentText);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            Typeface tf;
            // Lazy initialize the font
            if (textFont.equals("sans-serif-medium")) {
                if (mRobotoMediumTypeface == null) {
                    mRobotoMediumTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
                }
                tf = mRobotoMediumTypeface;
            } else if (textFont.equals("sans-serif-black")) {
                if (mRototoBlackTypeface == null) {
                    mRototoBlackTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Black.ttf");
                }
                tf = mRototoBlackTypeface;
            } else {
                // Any other font name goes through Typeface.create with the given style; only the
                // two names above load a bundled asset.
                tf = Typeface.create(textFont, textStyle);
            }
            textView.setTypeface(tf);

            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.addView(textView);

            /*
             * Set the maximum text width.
             */
            if (maxTextViewWidth != -1) {
                // A value of -1 leaves the width unlimited; any other value makes the text wrap at
                // that many pixels.
                textView.setMaxWidth(maxTextViewWidth);
            }
            textView.setGravity(Gravity.CENTER);
            linearLayout.setBackgroundColor(Color.TRANSPARENT);

            // The raw value 320 has zero mode bits, so both specs are UNSPECIFIED and the view
            // measures to its content.
            linearLayout.measure(320, 320);
            int bitmapWidth = textView.getMeasuredWidth();
            int bitmapHeight = textView.getMeasuredHeight();

            /*
             * Round width and height up to even numbers.
             */
            if (bitmapWidth % 2 == 1) {
                ++bitmapWidth;
            }

            if (bitmapHeight % 2 == 1) {
                ++bitmapHeight;
            }

            bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            bitmap.setHasAlpha(true);
            Canvas canvas = new Canvas(bitmap);

            // Layout must run before draw, so the views are placed within the bitmap's bounds.
            linearLayout.layout(0, 0, canvas.getWidth(), canvas.getHeight());

            // The caller's array needs at least three entries: width, height, then 1.0.
            textureDimensions[0] = bitmapWidth;
            textureDimensions[1] = bitmapHeight;
            textureDimensions[2] = 1.0f;

            linearLayout.draw(canvas);
        } catch (IllegalArgumentException e) {
            /*
             * Measuring or rendering the text failed; drop the bitmap.
             */
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            throw new RuntimeException("Error loading texture. " + e.getLocalizedMessage());
        }

        int textureHandle = createTexture(bitmap, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
        // The bitmap can be recycled right away because texImage2D has already copied its pixels
        // into the texture.
        bitmap.recycle();

        if (textureHandle == 0)
            throw new RuntimeException("Error loading texture.");

        return textureHandle;
    }

    /**
     * Draws the text along an arc of a circle into a square transparent bitmap of textureSize
     * pixels and uploads it without caching.
     */
    public int loadCurvedTextTexture(Context context, String contentText, float[] textColor, float textSize, String textFont, int textStyle, float startAngle, float sweepAngle,
            float ovalX, float ovalY, float ovalDiameter, int textureSize, Align align) {
        Bitmap bitmap = null;

        try {
            int color = Color.rgb((int) (textColor[0] * 255.0f), (int) (textColor[1] * 255.0f),
                    (int) (textColor[2] * 255.0f));
            Typeface tf;
            // Lazy initialize the font
            if (textFont.equals("sans-serif-medium")) {
                if (mRobotoMediumTypeface == null) {
                    mRobotoMediumTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
                }
                tf = mRobotoMediumTypeface;
            } else if (textFont.equals("sans-serif-black")) {
                if (mRototoBlackTypeface == null) {
                    mRototoBlackTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Black.ttf");
                }
                tf = mRototoBlackTypeface;
            } else {
                tf = Typeface.create(textFont, textStyle);
            }

            bitmap = Bitmap.createBitmap(textureSize, textureSize, Bitmap.Config.ARGB_8888);
            bitmap.setHasAlpha(true);
            Canvas canvas = new Canvas(bitmap);

            Path path = new Path();
            // The circle's bounding square has its top-left corner at (ovalX, ovalY), and its side
            // is ovalDiameter.
            RectF oval = new RectF(ovalX, ovalY, ovalX + ovalDiameter, ovalY + ovalDiameter);
            // Angles are in degrees, measured clockwise from 3 o'clock, e.g. start 180 and sweep
            // 180 run along the top half from left to right.
            path.addArc(oval, startAngle, sweepAngle);
            Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintText.setStyle(Paint.Style.FILL_AND_STROKE);
            paintText.setColor(color);
            paintText.setTextSize(textSize);
            paintText.setTextAlign(align);
            paintText.setTypeface(tf);
            // With both offsets zero, the text sits on the arc, and its alignment decides whether
            // it starts, centers or ends on the arc.
            canvas.drawTextOnPath(contentText, path, 0.0f, 0.0f, paintText);
        } catch (IllegalArgumentException e) {
            /*
             * Rendering the text failed; drop the bitmap.
             */
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            throw new RuntimeException("Error loading texture. " + e.getLocalizedMessage());
        }

        int textureHandle = createTexture(bitmap, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
        bitmap.recycle();

        if (textureHandle == 0)
            throw new RuntimeException("Error loading texture.");

        return textureHandle;
    }

    /**
     * Generates an OpenGL texture from a bitmap.
     *
     * @param bitmap The image to convert.
     * @return The texture handle of the generated texture.
     */
    public int loadTexture(Bitmap bitmap) {
        int textureHandle;

        try {
            // The bitmap is neither cached nor recycled here, so the caller keeps ownership of it.
            textureHandle = createTexture(bitmap, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
        }
        catch (NullPointerException e) {
            Log.i("TextureHelper", "NullPointerException. Bitmap: " + bitmap);
            throw new RuntimeException("Error loading texture. " + e.getLocalizedMessage());
        }

        if (textureHandle == 0)
            throw new RuntimeException("Error loading texture.");

        return textureHandle;
    }

    /**
     * Creates a texture directly from a bitmap.
     *
     * @param bitmap        The bitmap to create the texture from.
     * @param textureFilter GL texture filter.
     * @param wrapMode      GL wrap mode.
     * @return Texture handle. Returns 0 if failed.
     */
    private static int createTexture(Bitmap bitmap,
                                     int textureFilter, int wrapMode) {
        int[] textureHandle = new int[1];

        GLES20.glGenTextures(1, textureHandle, 0);

        // A zero name means GL generated no texture; nothing is bound or uploaded, and 0 is
        // returned for the caller to reject.
        if (textureHandle[0] != 0) {
            // Bind to the texture in OpenGL
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);

            // Set filtering
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                    textureFilter);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                    textureFilter);

            // Set wrapping mode
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapMode);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapMode);

            // Load the bitmap into the bound texture.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        }

        return textureHandle[0];
    }

    public int loadTexture(String textureName, Bitmap bitmap) {
        int textureHandle;

        Integer tex = mTextureMap.get(textureName);
        // When the name is cached, the bitmap is loaded into the stored handle, which is returned.
        if (tex != null) {
            textureHandle = tex.intValue();
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        } else {
            // A new name gets a fresh texture that is cached under that name, so later calls with
            // the same name update it in place.
            textureHandle = createTexture(bitmap, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
            if (textureHandle == 0)
                throw new RuntimeException("Error loading texture.");
            mTextureMap.put(textureName, textureHandle);
        }

        return textureHandle;
    }

    public void clearCachedTextures(String textureFilename) {
        Integer tex = mTextureMap.get(textureFilename);
        // Only the map entry is removed; no GL delete is issued for that handle here.
        if (tex != null) {
            mTextureMap.remove(textureFilename);
        }
    }
}
