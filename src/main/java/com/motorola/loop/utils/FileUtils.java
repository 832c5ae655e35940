/*
 * Unpacks watch-face zip archives into the app's private "Faces" directory and opens shader, model
 * and config files from either that data area or the APK assets. The extractZipFiles variants scan
 * a folder for .zip files, pass each to extractFile, and delete each archive whose extraction
 * returned a directory. extractAssetZipFiles does the same for archives in the assets "zip" folder
 * but leaves existing face directories untouched. inDataDirectory is the switch used by openFile,
 * list and removeDirectory: paths under the device data directory go to the file system, anything
 * else is read as an asset path. The binary object and config openers try assets first and fall
 * back to the app's files directory.
 */
package com.motorola.loop.utils;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtils {
    /**
     * Extract all the zip files into the application directory.
     * @return A list of the directories that can be used as the root
     * for a watchface
     */
    public static ArrayList<String> extractZipFiles(Context context) {
        ArrayList<String> directories = new ArrayList<String>();
        // Scans the "WatchFaces" folder at the root of external storage; only names ending in
        // ".zip" are picked.
        File sdCard = Environment.getExternalStorageDirectory();
        File watchFaceDir = new File(sdCard.getAbsoluteFile() + File.separator + "WatchFaces");

        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".zip");
            }
        };

        File[] list = watchFaceDir.listFiles(filter);
        // listFiles gives null when the folder is missing or not a directory, so the result is
        // then an empty list.
        if(null != list) {
            for(File f : list) {
                String dir = extractFile(f, context);
                // The zip is deleted only when extraction succeeded. dir is null when the target
                // directory could not be created or the zip could not be read.
                if(null != dir) {
                    boolean result = f.delete();
                    Log.i("FileUtils", "Deleted " + f.getAbsolutePath() + " " + result);
                    directories.add(dir);
                }
            }
        }

        return directories;
    }

    
    /**
     * Extract all the zip files into the application directory.
     * @return A list of the directories that can be used as the root
     * for a watchface
     */
    public static ArrayList<String> extractZipFiles(Context context, String path) {
        ArrayList<String> directories = new ArrayList<String>();
        // Same as the overload above but scans the given sub-folder of the app's external files
        // directory.
        File watchFaceDir = new File(context.getExternalFilesDir(null)+File.separator+path+File.separator);
        Log.e("FileUtils","extractZipFiles() path="+watchFaceDir);

        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".zip");
            }
        };

        File[] list = watchFaceDir.listFiles(filter);
        if(null != list) {
            for(File f : list) {
                Log.e("FileUtils","extractZipFiles() zip="+f);
                String dir = extractFile(f, context);
                if(null != dir) {
                    boolean result = f.delete();
                    Log.i("FileUtils", "Deleted " + f.getAbsolutePath() + " " + result);
                    directories.add(dir);
                }
            }
        }

        return directories;
    }
    /**
     * Extract all the zip files from assets directory into the application directory.
     * This used to copy the file from assets directory in the apk file.
     */
    public static void extractAssetZipFiles(Context context) {
        try {
            String assetRootZip = "zip";
            // Each archive in the assets "zip" folder is unpacked; the returned directory is
            // ignored, and an archive whose face directory already exists is skipped by
            // extractFile.
            String[] fileList = context.getAssets().list(assetRootZip);
            for (String nameZip:fileList) {
                String zipPaht = assetRootZip+"/"+nameZip;
                InputStream is = context.getAssets().open(zipPaht);
                extractFile(nameZip,is,context);
                is.close();
          }

        } catch (IOException e) {
             // An IOException from listing or opening one asset ends the loop, so later archives
             // are not unpacked.
             e.printStackTrace();
       }
    }

    
    /**
     * Unpacks one archive into a directory named after it, replacing any earlier copy, and returns
     * its absolute path or null when the directory cannot be made or the archive cannot be read.
     */
    public static String extractFile(File f, Context context) {
        File writePath = context.getDir("Faces", Context.MODE_PRIVATE);
        String name = f.getName();
        // Cuts at the first ".zip", so "clock.zip" gives "clock"; a name without ".zip" makes
        // indexOf return -1 and substring throw.
        name = name.substring(0, name.indexOf(".zip"));

        File dir = new File(writePath, name);
        if(dir.exists()) {
            // Old contents are removed first so files dropped from a newer archive do not linger.
            FileUtils.removeDirectory(dir.getAbsolutePath());
        }

        if(!dir.mkdir()) {
            Log.e("FileUtils", "extractFile() Could not create directory " + name);
            return null;
        }else {
            Log.i("FileUtils", "extractFile() Created directory " + dir.getAbsolutePath());
        }
        
        InputStream fs = null;
        ZipInputStream zis = null;
        OutputStream fos = null;
        try {
            fs = new FileInputStream(f);
            zis = new ZipInputStream(new BufferedInputStream(fs));

            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                // Entry names may include sub-folders, e.g. "img/hand.png" lands in
                // dir/img/hand.png.
                File zipFile = new File(dir, ze.getName());
                // Skip entries that would be written outside the target directory
                if (!zipFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (ze.isDirectory()) {
                    zipFile.mkdirs();
                    continue;
                }
                // Parent folders are made here too, since an archive need not list directory
                // entries before the files in them.
                zipFile.getParentFile().mkdirs();
                
                // An IOException here or while copying ends the whole loop and null is
                // returned.
                zipFile.createNewFile();
                fos = new BufferedOutputStream(new FileOutputStream(zipFile));
                // Data is copied in 1024-byte chunks; read returns -1 at the end of the current
                // entry, not of the whole archive.
                byte[] buffer = new byte[1024];
                int count;
                while ((count = zis.read(buffer)) != -1) {
                    fos.write(buffer, 0, count);
                }
                
                fos.close();
            }
            zis.close();
        }catch(FileNotFoundException e) {
            Log.e("FileUtils", e.getMessage());
            return null;
        }catch(IOException e) {
            Log.e("FileUtils", e.getMessage());
            return null;
        } finally {
            // The streams are closed again here so they are released on the error paths;
            // closeQuietly logs instead of throwing.
            closeQuietly(fos);
            closeQuietly(zis);
            closeQuietly(fs);
        }

        // Reached only when the whole zip was read.
        return dir.getAbsolutePath();
    }

    /**
     * Extract a zip file stream
     * @return The directory that can be used as the root for a watchface,
     * or null if it already exists or could not be created
     */
    public static String extractFile(String name, InputStream in, Context context) {
        /* returns the watch face sub-directory name*/

        File writePath = context.getDir("Faces", Context.MODE_PRIVATE);
        // Same naming rule as the File overload: "clock.zip" gives "clock".
        String dirName = name.substring(0, name.indexOf(".zip"));

        File dir = new File(writePath, dirName);
        if(dir.exists()) {
            return null;
        }else

        if(!dir.mkdir()) {
            Log.e("FileUtils", "Could not create directory " + dirName);
            return null;
        }else {
            Log.i("FileUtils", "Created directory " + dir.getAbsolutePath());
        }

        try {
            // The stream belongs to the caller; closing the ZipInputStream also closes it.
            InputStream fs = in;
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fs));

            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                File zipFile = new File(dir, ze.getName());
                // Skip entries that would be written outside the target directory
                if (!zipFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (ze.isDirectory()) {
                    zipFile.mkdirs();
                    continue;
                }
                zipFile.getParentFile().mkdirs();

                zipFile.createNewFile();
                OutputStream fos = new BufferedOutputStream(new FileOutputStream(zipFile));
                byte[] buffer = new byte[1024];
                int count;
                while ((count = zis.read(buffer)) != -1) {
                    fos.write(buffer, 0, count);
                }

                fos.close();
            }
            zis.close();
        }catch(FileNotFoundException e) {
            Log.e("FileUtils", e.getMessage());
        }catch(IOException e) {
            Log.e("FileUtils", e.getMessage());
        }

        return dir.getAbsolutePath();
    }
    
    /**
     * Closes c if not null and logs, rather than throws, a failed close, so several streams can be
     * closed in a row in a finally block.
     */
    static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Log.e("FileUtils", "close failed " + e);
            }
        }
    }

    private static boolean inDataDirectory(String path) {
        // A prefix test against the device data directory; paths from context.getDir or
        // getFilesDir fall under it, while relative asset paths do not.
        File dataDir = Environment.getDataDirectory();
        return path.startsWith(dataDir.getAbsolutePath());
    }
    
    public static InputStream openFile(Context context, String path) throws IOException {
        InputStream in;
        // A path under the data directory is opened as a file; anything else is opened from the
        // APK assets, relative to the assets root.
        if(inDataDirectory(path)) {
            File f = new File(path);
            in = new FileInputStream(f);
        }else {
            in = context.getAssets().open(path);
        }
        
        return in;
    }
    
    static String [] list(Context context, String path) throws IOException {
        String [] names;
        
        // File.list returns null when the path is not a readable directory; otherwise this gives
        // the names under the folder or asset folder.
        if(inDataDirectory(path)) {
            File f = new File(path);
            names = f.list();
        }else {
            names = context.getAssets().list(path);
        }
        
        return names;
    }
    
    /**
     * Refuses paths outside the data directory and non-directories with false; otherwise deletes
     * the direct entries, then the directory, and returns true only if that last delete succeeds.
     * Failures on single entries are only logged.
     */
    static boolean removeDirectory(String path) {
        if(!inDataDirectory(path)) {
            Log.e("FileUtils", "removeDirectory not in data dir: " + path);
            return false;
        }
        
        File f = new File(path);
        if(!f.isDirectory()) {
            Log.e("FileUtils", "removeDirectory not a dir: " + path);
            return false;
        }
        
        for(String name : f.list()) {
            File flist = new File(path + File.separator + name);
            if(!flist.delete()) {
                Log.e("FileUtils", "removeDirectory delete file failed: " + flist.getAbsolutePath());
            }
        }
        
        if(!f.delete()) {
            Log.e("FileUtils", "removeDirectory delete failed: " + path);
            return false;
        }
            
        Log.i("FileUtils", "removeDirectory " + path);
        return true;
    }
    
    //
    //Binary Object file routines
    //
    private static final String BINARY_OBJS_DIR = "BinaryObjs";
    /**
     * Folder names under the app's files directory used as fallbacks by the binary openers.
     */
    private static final String BINARY_CONFIGS_DIR = "BinaryConfigs";
    /**
     * Prefixes every later log message with the name of the component writing it, e.g.
     * "[Dials3Activity] ", so the faces' logs can be told apart.
     */
    public static void setLogPrefix(Context context) {
        Log.setPrefix("[" + context.getClass().getSimpleName() + "] ");
    }

    public static String getBinaryObjDirName(){
        return BINARY_OBJS_DIR;
    }
    public static String getBinaryConfigDirName(){
        return BINARY_CONFIGS_DIR;
    }

    /**
     * Tries the asset path first, then the file of the same base name under files/BinaryObjs; e.g.
     * "objects/dial/model.bin" falls back to "BinaryObjs/model.bin". Returns null when both fail
     * or an argument is null; the caller closes the stream.
     */
    public static InputStream openBinaryObjFile(Context context, String path) {
        InputStream inStream = null;
        if (context != null && path != null) {
            try {
                inStream = context.getAssets().open(path);
            } catch (IOException ioe) {
                Log.e("FileUtils", "Error opening asset file " + path + " " + ioe);
            }

            if (inStream == null) {
                // If we couldn't open up the file from the apk assets, look in the data directory
                int index = path.lastIndexOf("/");
                String dataPath = FileUtils.getBinaryObjDirName().concat("/" + path.substring(index + 1));

                File file = new File(context.getFilesDir(), dataPath);
                try {
                    inStream = new FileInputStream(file);
                } catch (FileNotFoundException fnfe) {
                    Log.e("FileUtils", "Error opening file " + file + " " + fnfe);
                }
            }
        }

        return inStream;
    }
    public static InputStream openBinaryConfigFile(Context context, String dirPath) {
        InputStream inStream = null;
        if (context != null && dirPath != null) {
            // Go from dirPath=objects/singletone/NO_DECORATIONS/0 -> objects/singletone/NO_DECORATIONS/0/0_config.bin
            String fileNameNoPath;
            int index = dirPath.lastIndexOf("/");
            fileNameNoPath = dirPath.substring(index + 1) + "_config.bin";

            String fileName = dirPath + "/" + fileNameNoPath;
            try {
                inStream = context.getAssets().open(fileName);
            } catch (IOException ioe) {
                Log.e("FileUtils", "Error opening asset file " + fileName + " " + ioe);
            }

            if (inStream == null) {
                // The fallback uses only the file name, e.g. "BinaryConfigs/0_config.bin" under
                // the files directory.
                String dataPath = FileUtils.getBinaryConfigDirName().concat("/" + fileNameNoPath);

                File file = new File(context.getFilesDir(), dataPath);
                try {
                    inStream = new FileInputStream(file);
                } catch (FileNotFoundException fnfe) {
                    Log.e("FileUtils", "Error opening file " + file + " " + fnfe);
                }
            }
        }

        return inStream;
    }

    /**
     * Writes each file directly inside srcFolder as an entry of a new zip at destZipFile; names
     * come from list, while the contents are read from srcFolder on the file system.
     */
    public static void zipFolder(Context context, String srcFolder, String destZipFile) {
        File destFile = new File(destZipFile);
                try {
                    FileOutputStream fos = new FileOutputStream(destFile);
                    ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
                    byte[] buffer = new byte[1024];
                    BufferedInputStream sourceab = null;
                    try {
                        String fileName[] = list(context, srcFolder);
                        for (int i = 0; i < fileName.length; i++) {
                            String newFileName = fileName[i];
                            FileInputStream fis = new FileInputStream(srcFolder + "/" + newFileName);
                            sourceab = new BufferedInputStream(fis);
                            // Entries carry only the file name, so the archive is flat and unpacks
                            // straight into the target folder in extractFile.
                            ZipEntry entry = new ZipEntry(newFileName);
                            zos.putNextEntry(entry);

                            int bytesRead;
                            while ((bytesRead = sourceab.read(buffer)) != -1) {
                                zos.write(buffer, 0, bytesRead);
                            }
                            sourceab.close();

                        }
                        // Closing the zip stream writes the archive's central directory; the file
                        // is not a complete zip until then.
                        zos.close();
                        fos.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                } finally {
                    closeQuietly(sourceab);
                    closeQuietly(zos);
                    closeQuietly(fos);
                }
            } catch (FileNotFoundException e1) {
                // Reached when destZipFile cannot be opened for writing; no archive is made.
                e1.printStackTrace();
            }
            }
}
