/*
 * Points a MediaPlayer at a local file. On API 15 and below it first tries a file-descriptor
 * source and falls back to the absolute path if that throws; newer versions go straight to the
 * path.
 */
package app.util;

import android.media.MediaPlayer;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MediaSourceHelper {

    public static void setPlayerSource(MediaPlayer player, final File fileInput) throws IOException {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            try {
                FileInputStream inputStream = new FileInputStream(fileInput);
                player.setDataSource(inputStream.getFD(), 0, fileInput.getTotalSpace());
            } catch (Exception ignore) {
                player.setDataSource(fileInput.getAbsolutePath());
            }
        } else {
            player.setDataSource(fileInput.getAbsolutePath());
        }
    }
}
