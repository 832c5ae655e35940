package com.motorola.loop.plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.motorola.loop.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap work of the background pickers and the screenshot share: the crop request, the temporary
 * and camera files, the selected background, and the crop, mask, tint and 3D-warp operations.
 */
public class CropOption {
    private static final String TAG = CropOption.class.getSimpleName();
    private static final String TEMP_FILE = "crop_temp.png";
    private static final String CAMERA_DIR = "camera";
    private static final String CAMERA_FILE = "camera.jpg";
    private static final String SELECTED_BACKGROUND_FILE = "selected_background.png";
    private static final int CROP_SIZE = 320;

    /**
     * Asks a crop activity for a square crop of the image, written to the temporary file through
     * the app's file provider. The write grant reaches the output through the intent's clip, as a
     * plain extra gets none.
     */
    public static void doCrop(Activity activity, Uri uri, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        Uri output = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider",
                getTempFile(activity));
        intent.setClipData(ClipData.newRawUri("output", output));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP_SIZE);
        intent.putExtra("outputY", CROP_SIZE);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("output", output);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No crop activity: " + e);
        }
    }

    public static File getTempFile(Context context) {
        return new File(context.getCacheDir(), TEMP_FILE);
    }

    /** The cropped image, or null when there is none. */
    public static Uri getTempCropUri(Context context) {
        File file = getTempFile(context);
        return file.exists() ? Uri.fromFile(file) : null;
    }

    public static void removeTempFile(Context context) {
        getTempFile(context).delete();
    }

    /** Where the camera writes its picture (shared through the app's file provider). */
    public static File getCacheFileForCamera(Context context) {
        File dir = new File(context.getCacheDir(), CAMERA_DIR);
        dir.mkdirs();
        return new File(dir, CAMERA_FILE);
    }

    public static void removeCacheDirForCamera(Context context) {
        File dir = new File(context.getCacheDir(), CAMERA_DIR);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }

    /** Keeps the background chosen in a picker for the editor that opened it. */
    public static void saveSelectBackgoundImage(Context context, Bitmap bitmap) {
        File file = new File(context.getFilesDir(), SELECTED_BACKGROUND_FILE);
        try (FileOutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (IOException e) {
            Log.e(TAG, "saveSelectBackgoundImage failed " + e);
        }
    }

    /** The background chosen in a picker, or null. */
    public static Bitmap loadSelectBrackgroundImage(Context context) {
        File file = new File(context.getFilesDir(), SELECTED_BACKGROUND_FILE);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The image scaled to the mask, kept only where the mask is opaque. */
    public static Bitmap maskImage(Bitmap image, Bitmap mask) {
        if (image == null || mask == null) {
            return image;
        }
        Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(getResizedBitmap(image, mask.getWidth(), mask.getHeight()), 0, 0, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(mask, 0, 0, paint);
        return result;
    }

    /** The image's shape in one colour (hands and hour marks in the face's colours). */
    public static Bitmap colorOverlay(Bitmap image, int color) {
        Bitmap result = Bitmap.createBitmap(image.getWidth(), image.getHeight(),
                Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(color | 0xFF000000,
                PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(image, 0, 0, paint);
        return result;
    }

    /** The largest centred square of the image. */
    public static Bitmap cropCenter(Bitmap image) {
        int size = Math.min(image.getWidth(), image.getHeight());
        return Bitmap.createBitmap(image, (image.getWidth() - size) / 2,
                (image.getHeight() - size) / 2, size, size);
    }

    /** The image centred on a transparent canvas the size of the background. */
    public static Bitmap centerBitmap(Bitmap image, Bitmap background) {
        Bitmap result = Bitmap.createBitmap(background.getWidth(), background.getHeight(),
                Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(image, (background.getWidth() - image.getWidth()) / 2f,
                (background.getHeight() - image.getHeight()) / 2f, null);
        return result;
    }

    /** The image moved and turned in 3D about its centre (the angle of the product photo). */
    public static Bitmap transformBitmap(Bitmap image, float x, float y, float z, float rotateX,
            float rotateY, float rotateZ) {
        Camera camera = new Camera();
        camera.save();
        camera.translate(x, y, z);
        camera.rotateX(rotateX);
        camera.rotateY(rotateY);
        camera.rotateZ(rotateZ);
        Matrix matrix = new Matrix();
        camera.getMatrix(matrix);
        camera.restore();
        float cx = image.getWidth() / 2f;
        float cy = image.getHeight() / 2f;
        matrix.preTranslate(-cx, -cy);
        matrix.postTranslate(cx, cy);
        Bitmap result = Bitmap.createBitmap(image.getWidth(), image.getHeight(),
                Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(image, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /** The image drawn over the base picture. */
    public static Bitmap overlayBitmap(Bitmap image, Bitmap base) {
        Bitmap result = Bitmap.createBitmap(base.getWidth(), base.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(base, 0, 0, null);
        canvas.drawBitmap(image, 0, 0, null);
        return result;
    }
}
