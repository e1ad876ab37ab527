/*
 * Locates the app's audio folders and checks files in them. Cached audio lives under an
 * audio-cache folder in the cache directory, which is on external storage when that is mounted and
 * can be created, and in the internal cache otherwise. Downloaded audio lives under an audio
 * folder in the internal files directory. Either folder may hold one subfolder per reciter. The
 * path methods return absolute paths only when every named file exists, and the rest of the class
 * deletes folder trees and formats sizes and names.
 */
package app.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
    private static final String TAG = "FILEUTILS";
    private static final String AUDIO_CACHE_DIR = "audio-cache";
    private static final String AUDIO_DIR = "audio";

    private static File getCacheDir(Context context, boolean preferExternal) {
        File appCacheDir = null;
        String externalStorageState;
        // A NullPointerException from the storage state is treated as unmounted storage.
        try {
            externalStorageState = Environment
                    .getExternalStorageState();
        } catch (NullPointerException e) {
            externalStorageState = "";
        }

        if (preferExternal && Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            appCacheDir = getExternalCacheDir(context);
        }

        // Falls back to the internal cache when external storage is not preferred, not mounted, or
        // its folder could not be created.
        if (appCacheDir == null) {
            appCacheDir = context.getCacheDir();
        }

        // Last resort: a fixed path under the package's data folder, which is not created here.
        if (appCacheDir == null) {
            String cacheDirPath = "/data/data/" + context.getPackageName()
                    + "/cache/";
            Log.w(TAG, "Can't define system cache directory! '" + cacheDirPath
                    + "%s' will be used.");
            appCacheDir = new File(cacheDirPath);
        }
        return appCacheDir;
    }

    private static File getExternalCacheDir(Context context) {
        // Builds <external storage>/Android/data/<package>/cache and creates it if needed;
        // returning null on failure lets getCacheDir fall back.
        File dataDir = new File(new File(
                Environment.getExternalStorageDirectory(), "Android"), "data");
        File appCacheDir = new File(new File(dataDir, context.getPackageName()),
                "cache");
        if (!appCacheDir.exists()) {
            if (!appCacheDir.mkdirs()) {
                Log.w(TAG, "Unable to create external cache directory");
                return null;
            }
        }
        return appCacheDir;
    }

    public static File getAudioCacheDir(Context ctx) {
        // The audio-cache subfolder is only named here, not created.
        return new File(getCacheDir(ctx, true), AUDIO_CACHE_DIR);
    }

    public static File getAudioCacheDirFor(Context context, String reciter) {
        File cacheDir = getCacheDir(context, true);
        return new File(cacheDir, AUDIO_CACHE_DIR + File.separator + reciter);
    }

    public static String[] getCachedPaths(Context context, String reciter, String[] fileNames) {
        List<String> pathList = new ArrayList<>();
        File cacheDirFor = getAudioCacheDirFor(context, reciter);
        // All or nothing: null names are skipped, and a single missing file makes the whole result
        // null. For ["a.mp3", null, "b.mp3"] with both files present the result holds two paths in
        // that order; an empty input gives an empty array.
        for (int i = 0; i < fileNames.length; i++) {
            if (fileNames[i] == null) continue;
            File pathFile = new File(cacheDirFor, fileNames[i]);
            if (!pathFile.exists()) return null;
            pathList.add(pathFile.getAbsolutePath());
        }

        return pathList.toArray(new String[pathList.size()]);
    }

    public static String[] getCachedPathList(Context context, List<String> fileNames) {
        List<String> pathList = new ArrayList<>();
        // Same rule as getCachedPaths, but in the audio-cache root with no reciter subfolder.
        File cacheDirFor = getAudioCacheDir(context);
        for (int i = 0; i < fileNames.size(); i++) {
            if (fileNames.get(i) == null) continue;
            File pathFile = new File(cacheDirFor, fileNames.get(i));
            if (!pathFile.exists()) return null;
            pathList.add(pathFile.getAbsolutePath());
        }

        return pathList.toArray(new String[pathList.size()]);
    }

    public static String[] getAudioPaths(Context context, String reciter,
                                         String[] fileNames) {
        List<String> pathList = new ArrayList<>();
        // Same rule again, against files/audio/<reciter> instead of the cache.
        String audioPathFor = getAudioPath(context, reciter);
        for (int i = 0; i < fileNames.length; i++) {
            if (fileNames[i] == null) continue;
            File pathFile = new File(audioPathFor, fileNames[i]);
            if (!pathFile.exists()) return null;
            pathList.add(pathFile.getAbsolutePath());
        }

        return pathList.toArray(new String[pathList.size()]);
    }

    public static String[] getAudioPathList(Context context, List<String> fileNames) {
        List<String> pathList = new ArrayList<>();
        // Same rule, against files/audio itself.
        String audioDir = getAudioDir(context);
        for (int i = 0; i < fileNames.size(); i++) {
            if (fileNames.get(i) == null) continue;
            File pathFile = new File(audioDir, fileNames.get(i));
            if (!pathFile.exists()) return null;
            pathList.add(pathFile.getAbsolutePath());
        }

        return pathList.toArray(new String[pathList.size()]);
    }

    public static String getAudioDir(Context context) {
        // Built as a string from the files directory, so it resolves to <files>/audio; nothing is
        // created.
        return context.getFilesDir() + File.separator + AUDIO_DIR;
    }

    public static String getAudioPath(Context context, String reciter) {
        return String.valueOf(context.getFilesDir()) + File.separator
                + AUDIO_DIR + File.separator + reciter;
    }

    public static boolean existsInFilesAudio(Context context, String filename, String reciter) {
        File pathFile = new File(getAudioPath(context, reciter), filename);
        return pathFile.exists();
    }

    public static boolean existsInAudioDir(Context context, String filename) {
        File pathFile = new File(getAudioDir(context), filename);
        return pathFile.exists();
    }

    public static File getCachedFile(Context context, String filename) {
        // Returns null, not a File, when the cached copy is absent, so callers must check.
        File output = new File(getAudioCacheDir(context), filename);
        if (output.exists()) {
            return output;
        }
        return null;
    }

    public static File getAudioFile(Context context, String filename) {
        // Same as getCachedFile, but looks in files/audio.
        File output = new File(getAudioDir(context), filename);
        if (output.exists()) {
            return output;
        }
        return null;
    }

    public static void clearDirectory(File dir) throws IOException {
        // Removes everything inside dir but leaves dir itself; a missing dir does nothing.
        if (!dir.exists()) return;
        // listFiles returns null when dir is not a directory or cannot be read, and then nothing
        // is removed.
        File[] filesList = dir.listFiles();
        if (filesList != null) {
            for (File f: filesList) {
                deleteRecursively(f);
            }
        }
    }

    private static void deleteRecursively(File f) throws IOException {
        // Anything that is not an existing regular file is treated as a folder: it is emptied
        // first, since File.delete cannot remove a non-empty directory, and then deleted.
        if (f.isFile() && f.exists()) {
            deleteFile(f);
        } else {
            clearDirectory(f);
            deleteFile(f);
        }
    }

    private static void deleteFile(File file) throws IOException {
        // A file that is already gone is not an error; a delete that fails throws, which stops the
        // walk and leaves the remaining entries in place.
        if (file.exists() && !file.delete()) {
            throw new IOException(String.format("File %s can't be deleted", file.getAbsolutePath()));
        }
    }

    public static String formatFileSize(long filesize) {
        // Units are 1024-based: 1536 bytes gives 1.50KB and 3145728 gives 3.00MB, while exactly
        // 1048576 gives 1024.00KB because MB needs a value above 1. The decimal separator follows
        // the default locale.
        double sizeAsDouble = filesize;
        double sizeInKB = sizeAsDouble / 1024;
        double sizeInMB = sizeInKB / 1024;
        DecimalFormat df = new DecimalFormat("0.00");
        if (sizeInMB > 1) {
            return df.format(sizeInMB).concat("MB");
        } else {
            return df.format(sizeInKB).concat("KB");
        }
    }

    public static String getFileName(String pathName) {
        // Keeps what follows the last slash, so "audio/a.mp3" gives "a.mp3", and a name without a
        // slash comes back unchanged.
        int i = pathName.lastIndexOf("/");
        if (i > 0) {
            pathName = pathName.substring(i + 1);
        }
        return pathName;
    }
}
