/*
 * Downloads a list of files one after another, over HTTP GET, into the audio directory or the
 * audio cache directory. Before each file is written, the running total of the reported sizes is
 * checked against the free space measured once at the start. The method returns a localized error
 * string on failure and null when every file has been written.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * This class downloads audio files.
 */

public class FileDownloader {

    /**
     * This is a performing, blocking and potentially long method that downloads all given files.
     * <p>
     * If something went wrong, the last created file is deleted.
     *
     * @param context Needed context
     * @param files The name of all files to be downloaded
     * @param baseUrl The base URL of the audio files
     * @param cache Whether the files go to the audio cache directory instead of the audio directory
     * @return An error message, or null in case of a success
     */
    public static String downloadFiles(Context context, List<String> files, String baseUrl, boolean cache) {

        // --- First of all, we need to get the disk capacity to check that we don't break the permitted memory usage ---

        StatFs statFs = new StatFs(context.getFilesDir().getPath());
        // Free space in megabytes. For example, 2,000,000 free blocks of 4096 bytes gives
        // 8192000000 / 1048576, about 7812.5 MB. The measurement is taken once, before any
        // download.
        double availableFileSpace;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            availableFileSpace = (double) statFs.getAvailableBlocksLong() * (double) statFs.getBlockSizeLong() / 1048576.0D;
        else
            availableFileSpace = (double) statFs.getAvailableBlocks()* (double) statFs.getBlockSize() / 1048576.0D;



        // --- Initialise all needed variables and loop through every given file URL ---
        File created = null;
        try {
            // Running total in whole megabytes. Each content length is truncated by integer
            // division, so files smaller than 1 MB add 0.
            int totalSize = 0;

            for (String file : files) {

                // Null names are skipped without counting toward the size total.
                if (file == null)
                    continue;

                // First of all, let's get the disk directory of the cache or data dir
                File mainDir;
                if (cache)
                    mainDir = FileUtils.getAudioCacheDir(context);
                else
                    mainDir = new File(FileUtils.getAudioDir(context));

                // Create it if needed
                if (!mainDir.exists() || !mainDir.isDirectory())
                    mainDir.mkdirs();



                // --- Then open a connection to the URL ---
                URL url = new URL(baseUrl + file);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoOutput(true);
                connection.connect();

                // We just check the memory size
                totalSize += connection.getContentLength() / (1024 * 1024); // MB
                // Stops once the remaining space would fall to 100 MB or less. With 500 MB free, a
                // total reaching 400 MB returns the no-memory message, and files written before
                // that remain on disk.
                if ((availableFileSpace - 100) <= totalSize) { // Just one hundred mega bytes should be free, at the completion of the operation
                    connection.disconnect();
                    return context.getString(R.string.service_notification_no_memory);
                }

                // --- Create the file, and open the input and output streams ---
                // In this paragraph, each file content gets downloaded.
                File newFile = new File(mainDir.getPath(), file);
                // Only the file currently being written is remembered, so the catch block removes
                // that one file and leaves files finished earlier in place.
                created = newFile;
                FileOutputStream fileOutput = new FileOutputStream(newFile);
                InputStream inputStream = connection.getInputStream();

                // The response is copied into the file chunk by chunk
                byte[] buffer = new byte[1024];
                int read; // Eventual number of bytes read

                // Copies until read returns -1 at end of stream. Each write uses the exact count
                // read, so a final partial buffer is not padded.
                while ((read = inputStream.read(buffer)) > 0) {
                    fileOutput.write(buffer, 0, read); // Copy each byte in the buffer
                }

                // --- Once the task is finished, close the streams and return null to report a success ---
                fileOutput.close();
            }

            return null;
        } catch (Exception e) {
            // Let's delete the file if we managed to create it
            if (created != null && created.exists())
                created.delete();

            // Any exception, whether from the URL, the connection or the file, is reported with
            // the same connection error message.
            return context.getString(R.string.service_notification_connection_error);
        }
    }
}
