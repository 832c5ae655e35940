/*
 * Supplies the background picker's rows from BackgroundPickerProvider, newest image filename
 * first, and fills the table the first time it is found empty. On an empty result,
 * onLoadInBackground inserts camera, gallery and themes entries plus a "beach" entry, stores the
 * beach row's id as the default, imports a leftover temp.png thumbnail if present, then queries
 * again. Static helpers save bitmaps as timestamped PNG files and insert rows through addItem
 * using the current special watch face settings. Other helpers read and write three default shared
 * preference keys: the default row id, the selected row id and a reset-to-default flag.
 */
package com.motorola.loop.plugin;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.motorola.loop.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BackgroundPickerCursorLoader extends CursorLoader {

    private Context mContext;

    /**
     * Returned by loadDefaultBackgroundUriId only when no default id has been saved; first-time
     * seeding stores the real id of the inserted beach row under the same key.
     */
    public static String EXPECTED_DEFAULT_BACKGOUND_URI_ID = "4";

    /**
     * Columns requested by both queries in onLoadInBackground: the generated _id plus the seven
     * columns that addItem writes.
     */
    public static String[] mProjection = new String[] {
            "_id",
            "image_filename",
            "color_index",
            "brightness",
            "style_index",
            "mark_index",
            "accent_index",
            "show_date"
    };

    public BackgroundPickerCursorLoader(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Runs on the loader's worker thread. A non-empty first cursor is returned as is. Otherwise
     * that cursor is closed after seeding and a second query is returned, so the result includes
     * the rows just inserted.
     */
    @Override
    protected Cursor onLoadInBackground() {
        String sortOrder = "image_filename DESC";
        final Cursor c = mContext.getContentResolver().
                query(BackgroundPickerProvider.CONTENT_URI, mProjection, null, null, sortOrder);
        // An empty table is the only trigger for seeding, so removing every row later would make
        // the next load insert the entries again.
        if (c.getCount() == 0) {
            // prepare default background uri for picker for first time loading
            Context context = getContext();
            addItem(context, "camera", 0, 0, 0, 0, 0, false);
            addItem(context, "gallery", 0, 0, 0, 0, 0, false);
            addItem(context, "themes", 0, 0, 0, 0, 0, false);
            // Only the beach row gets a non-zero brightness (141). Its id is parsed from the
            // content URI the insert returns, so the stored default follows whatever id the
            // provider assigns rather than the "4" fallback.
            Uri uri = addItem(context, "beach", 0, 141, 0, 0, 0, false);
            long default_uri_id = ContentUris.parseId(uri);
            saveDefaultBackgroundUriId(String.valueOf(default_uri_id));
            // from old mydesign asset
            handleOldMyDesignAsset(context);
            // The empty cursor is closed before the requery because only the second cursor is
            // handed back to the loader.
            c.close();
            return mContext.getContentResolver().query(BackgroundPickerProvider.CONTENT_URI, mProjection, null, null, sortOrder);
        }
        return c;
    }

    /**
     * Packs the seven settings into one ContentValues and inserts it. The returned URI identifies
     * the new row; ContentUris.parseId reads its trailing id.
     */
    public static Uri addItem(Context context, String filePathname, int color, int brightness, int style,
                              int mark, int accent, boolean showDate) {
        ContentValues value = new ContentValues();
        value.put("image_filename", filePathname);
        value.put("color_index", color);
        value.put("brightness", brightness);
        value.put("style_index", style);
        value.put("mark_index", mark);
        value.put("accent_index", accent);
        value.put("show_date", showDate);

        return context.getContentResolver().insert(BackgroundPickerProvider.CONTENT_URI, value);
    }

    /**
     * Looks for temp.png under the thumbnails path in the app's external files area. If found, it
     * copies the image into internal storage as a new picker row carrying the current special
     * watch face values, then deletes the temp file so the same file is not imported on a later
     * call.
     */
    public static void handleOldMyDesignAsset(Context context) {
        String filename = "temp.png";
        String orig_dir = "thumbnails/";
        String orig_pathname = context.getExternalFilesDir(null) + orig_dir + filename;
        File tempBgFile = new File(orig_pathname);
        if (tempBgFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(orig_pathname);
            String pathname = saveImage(context, bitmap, orig_dir);
            SpecialEditorValues values = DeviceWatchSettingPreference.loadSpecialWatchFaceValues(context);
            addItem(context, pathname, values.themeIndex, values.brightness, values.handStyleIndex,
                    values.hourMarksIndex, values.accentColorIndex, values.showDate);
            tempBgFile.delete();
        }
    }

    /**
     * commit writes synchronously, so the default id is stored before onLoadInBackground runs its
     * second query.
     */
    private void saveDefaultBackgroundUriId(String uri) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putString("DEFAULT_BACKGROUND_URI_ID", uri);
        prefsEditor.commit();
    }

    public static String loadDefaultBackgroundUriId(Context context) {
        SharedPreferences sharedPrefs =  PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString("DEFAULT_BACKGROUND_URI_ID"
                , EXPECTED_DEFAULT_BACKGOUND_URI_ID);
    }

    /**
     * Decodes the mask drawable, resizes the input to 320 by 320, masks it, and saves the result
     * under thumbnails/ in internal storage. It then inserts a row with the current watch face
     * values so the new background keeps the same settings, clears the crop temp file and returns
     * the new row's URI.
     */
    public static Uri applyCroppedImage(Activity activity, Bitmap bitmap) {
        // merge original bitmap with a mask to create custom background
        Bitmap firstBitmap = BitmapFactory.decodeResource(activity.getResources(),
                R.drawable.mask);

        Bitmap secondBitmap = CropOption.getResizedBitmap(bitmap, 320, 320);

        Bitmap thirdBitmap = CropOption.maskImage(secondBitmap, firstBitmap);

        Context appContext = activity.getApplicationContext();
        // save merged bitmap to internal storage
        String pathname = saveImage(appContext, thirdBitmap, "thumbnails/");

        // load from SharedPreferences to keep watch face settings consistence
        SpecialEditorValues specialWatchFaceValues =
                DeviceWatchSettingPreference.loadSpecialWatchFaceValues(appContext);

        // save background and it's settings to BackgroundPickerProvider for later use
        Uri uri = addItem(appContext, pathname, specialWatchFaceValues.themeIndex,
                specialWatchFaceValues.brightness,
                specialWatchFaceValues.handStyleIndex,
                specialWatchFaceValues.hourMarksIndex,
                specialWatchFaceValues.accentColorIndex,
                specialWatchFaceValues.showDate);

        CropOption.removeTempFile(appContext);

        return uri;
    }

    /**
     * Creates the target directory when needed and names the file with the current time in
     * milliseconds. If writing throws IOException, the stack trace is printed and the absolute
     * path is still returned.
     */
    public static String saveImage(Context context, Bitmap bitmap, String dir) {
        File directory = new File(context.getFilesDir() + dir);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        String filename = System.currentTimeMillis() + ".png";
        File thumbnailFile = new File(context.getFilesDir() + dir + filename);
        try {
            FileOutputStream out = new FileOutputStream(thumbnailFile);
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return thumbnailFile.getAbsolutePath();
    }

    public static void saveSelectedBackgroundPickerId(Context context, String id) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putString("SELECTED_BACKGROUND_PICKER_CURSOR_ID", id);
        prefsEditor.commit();
    }

    /**
     * Returns null when no selection has been saved yet.
     */
    public static String loadSelectedBackgroundPickerId(Context context) {
        SharedPreferences sharedPrefs =  PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString("SELECTED_BACKGROUND_PICKER_CURSOR_ID"
                , null);
    }

    public static void saveResetPickerToDefault(Context context, boolean shouldReset) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putBoolean("RESET_BACKGROUND_PICKER_TO_DEFAULT", shouldReset);
        prefsEditor.commit();
    }

    /**
     * Defaults to false, meaning no reset is requested until one is saved.
     */
    public static boolean loadResetPickerToDefault(Context context) {
        SharedPreferences sharedPrefs =  PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("RESET_BACKGROUND_PICKER_TO_DEFAULT"
                , false);
    }
}
