/*
 * Stores custom watch faces received as zip bytes and keeps their ids, newest first, as a
 * comma-terminated string in default shared preferences. receiveCustomWatchFace writes the zip
 * into the files directory, records the id through storeNewId, then has FileUtils extract zips
 * from that directory. storeNewId moves a repeated id to the front or puts a new one there. When
 * the list is full, it deletes the evicted face's unpacked directory, binary config and per-face
 * preference. Each path built from an id is checked with isWithinDir before it is written or
 * deleted.
 */
package com.motorola.loop.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CustomFaceHelper {

    public static final String DEFAULT_ID = "DEFAULT";
    private static final String TAG = CustomFaceHelper.class.getSimpleName();
    /**
     * When a new id arrives and the list holds exactly this many entries, the last one is evicted.
     */
    private static final int MAX_STORED_FACES = 5;
    private static final String CUSTOM_FACE_IDS = "custom_face_ids";
    private static final String BINARY_CONFIG_DIR = "BinaryConfigs";

    public static void receiveCustomWatchFace(Context context, String watchFaceName, String id, byte[] data) {
        String zipFileName = id + ".zip";
        String fullPath = context.getFilesDir() + File.separator + zipFileName;
        // Canonical-path check: an id such as "../x" resolves outside getFilesDir, so nothing is
        // written and the id is not recorded.
        if (!isWithinDir(context.getFilesDir(), new File(fullPath))) {
            Log.e(TAG, "Invalid watch face id");
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fullPath);
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
            // After a write failure the method returns before recording the id or extracting, so a
            // partial zip never enters the list. The finally block still closes the stream.
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    //do nothing
                }
            }
        }

        // For a repeated id, storeNewId deletes the old unpacked directory before the extraction
        // below, so the new contents replace it.
        storeNewId(context, id);
        String filepath = context.getFilesDir() + File.separator;
        // Extraction is pointed at the whole files directory, not at this one zip.
        FileUtils.extractZipFiles(context, filepath);
    }

    public static String[] getCustomFaceIds(Context context) {
        String csString = PreferenceManager.getDefaultSharedPreferences(context).getString(CUSTOM_FACE_IDS, "");
        // If there is no shared pref string yet, build the list from the
        // old faces on disk.
        if (csString.isEmpty()) {
            File filesDir = context.getDir("faces", Context.MODE_PRIVATE);
            File oldCustomFaceFile = new File(filesDir.getPath() + File.separator + "custom");
            if (oldCustomFaceFile.exists()) {
                // With no stored list, the seed is DEFAULT, preceded by the legacy "custom" id if
                // that face directory exists. String.split drops the trailing empty piece, so
                // "custom,DEFAULT," yields ["custom", "DEFAULT"].
                csString = "custom,DEFAULT,";
            } else {
                csString = "DEFAULT,";
            }
        }

        String[] customFaceIds = csString.split(",");
        return customFaceIds;
    }

    /**
     * Each id is written with a trailing comma, the format getCustomFaceIds reads. An empty array
     * stores "", which the reader treats as no list and reseeds.
     */
    public static void setCustomFaceIds(Context context, String[] ids) {
        StringBuilder newIds = new StringBuilder();
        for (String id : ids) {
            newIds.append(id).append(",");
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CUSTOM_FACE_IDS, newIds.toString());
        editor.apply();
    }

    private static void storeNewId(Context context, String id) {
        // watch face ids are shown in order of insertion, newest at the front
        // If the id param is already present then move it to the front of the list
        int indexToDelete = -1;
        StringBuilder newIds = new StringBuilder();
        String[] ids = CustomFaceHelper.getCustomFaceIds(context);
        int length = ids.length;
        for (int i = 0; i < length; i++) {
            // Only the first match matters; its index is where the shift below starts.
            if (ids[i].equals(id)) {
                indexToDelete = i;
                break;
            }
        }

        if (indexToDelete != -1) {
            // repeat id so delete from shared pref and move to front
            deleteCustomFace(context, id);
            // Entries before the match slide back one place. For example, [A, B, C] with C
            // repeated becomes [C, A, B], and length stays the same.
            for (int i = indexToDelete; i > 0; i--) {
                ids[i] = ids[i - 1];
            }
            ids[0] = id;
        } else {
            // unique id, so add to front and delete last one in the
            // list after the limit
            if (length == MAX_STORED_FACES) {
                // For example, [A, B, C, D, E] plus new F deletes E's data and stores
                // "F,A,B,C,D,". If E is DEFAULT, its files are kept but it still leaves the list.
                deleteCustomFace(context, ids[MAX_STORED_FACES - 1]);
                --length;
            }
            newIds.append(id).append(",");
        }

        for (int i = 0; i < length; i++) {
            newIds.append(ids[i]).append(",");
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CUSTOM_FACE_IDS, newIds.toString());
        editor.apply();
    }

    private static void deleteCustomFace(Context context, String toBeRemovedId) {
        // DEFAULT has no files or preference of its own here and is never deleted.
        if (!DEFAULT_ID.equals(toBeRemovedId)) {
            File filesDir = context.getDir("faces", Context.MODE_PRIVATE);
            File watchface_filesdir = new File(filesDir.getPath() + File.separator + toBeRemovedId);
            if (isWithinDir(filesDir, watchface_filesdir)) {
                FileUtils.removeDirectory(watchface_filesdir.getPath());
            }

            deleteBinaryConfig(context, toBeRemovedId);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            // Per-face settings are stored under the key "custom" followed by the id.
            editor.remove("custom" + toBeRemovedId);
            editor.apply();
        }
    }

    private static void deleteBinaryConfig(Context context, String id) {
        // The config lives at <filesDir>/BinaryConfigs/<id>_config.bin. It is deleted only if it
        // resolves inside BinaryConfigs and exists.
        String config_file_path = context.getFilesDir() + "/" + BINARY_CONFIG_DIR + "/" + id + "_config.bin";
        File config_file = new File(config_file_path);
        File configDir = new File(context.getFilesDir() + "/" + BINARY_CONFIG_DIR);
        if (isWithinDir(configDir, config_file) && config_file.exists()) {
            config_file.delete();
        }
    }

    private static boolean isWithinDir(File baseDir, File file) {
        try {
            String base = baseDir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Appending the separator makes a sibling that shares a prefix, or the base directory
            // itself, count as outside. An IOException while resolving also counts as outside.
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static String getCustomFaceDir(Context context) {
        String[] customFaceIdList = CustomFaceHelper.getCustomFaceIds(context);
        File filesDir = context.getDir("faces", Context.MODE_PRIVATE);
        File customFaceFile;

        // With only a single id in the list, fall back to the relative
        // custom_light face path; otherwise use the newest face.
        if (customFaceIdList.length == 1) {
            // A one-entry list, such as a fresh ["DEFAULT"], falls back to this relative
            // custom_light path. It is resolved against the process working directory, not the
            // faces directory.
            customFaceFile = new File("faces" + File.separator + "custom_light");
        } else {
            // Otherwise the newest id's directory under faces is used. Either way, null is
            // returned when the path does not exist.
            customFaceFile = new File(filesDir.getPath() + File.separator + customFaceIdList[0]);
        }

        return customFaceFile.exists() ?
                customFaceFile.getPath() :
                null;
    }

}
