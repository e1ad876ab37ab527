/*
 * Fetches Quran SQL dumps and recitation audio over HTTP into app storage, replays the dumps into
 * the Room database, and tracks in SharedPreferences which dump version each language has. Remote
 * versions come from a text list parsed by fetchRemoteVersions; getOutdatedDbs compares them with
 * the stored ones, and the save methods write them back. Downloads check free space first and
 * delete partial files on failure. The class also stores and expires a dated reading program,
 * starts DownloadDBService from an activity, and builds the lists of audio file names, sura
 * numbers and aya numbers used for playback.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StatFs;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.sqlite.db.SupportSQLiteDatabase;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity2;
import inc.com.youbo.invocationsquotidiennes.main.activity.RangeAyaActivity;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.main.service.DownloadDBService;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.LocalDate;

public class QuranDownloader {

    /**
     * Save database version of the Arabic text
     * @param preferences Shared preferences
     * @param versions provided language configuration
     */
    public static void saveArabicVersion(SharedPreferences preferences, Map<String, Integer> versions) {

        // A null map is ignored; only the arabic key is written.
        if (versions != null)
            saveVersion(preferences, versions, "arabic");
    }

    /**
     * Save downloaded file input stream to destination path
     *
     * @param filedirectory destination file path
     * @param filename      file name of downloaded item
     * @param urlConnection Connection object with Http resource
     * @return File object
     * @throws IOException Error on save file
     */
    private static File writeDownload(File filedirectory, String filename, HttpURLConnection urlConnection) throws IOException {

        File destFile = new File(filedirectory.getPath(), filename);

        FileOutputStream fileOutput = new FileOutputStream(destFile);

        InputStream inputStream = urlConnection.getInputStream();

        // Copies in 1 KB chunks until read returns -1 at the end of the stream.
        byte[] buffer = new byte[1024];
        int bufferLength;

        while ((bufferLength = inputStream.read(buffer)) > 0) {
            fileOutput.write(buffer, 0, bufferLength);
        }

        fileOutput.close();

        return destFile;
    }

    /**
     * Save language database version to specific preferences object
     *
     * @param preferences Shared preferences
     * @param versions provided language configuration
     * @param language language code
     */
    private static void saveVersion(SharedPreferences preferences, @NonNull Map<String, Integer> versions, String language) {

        // Languages missing from the map leave their stored version unchanged.
        Integer version = versions.get(language);

        if (version != null)
            preferences.edit().putInt("KEY_DB_QURAN_VERSION" + (("arabic".equals(language)) ? "" : language), version).apply();
    }

    public static Boolean downloadBaseDatabases(Context context, String folderVersionURL) {

        // The URL and the local file name share the same base, so the dump is saved under the name
        // it has on the server.
        String DOWNLOAD_DB_ARABIC_PATH = folderVersionURL + dbFileName("quran_" + context.getString(R.string.language_default_ar)) + ".sql";
        String DB_ARABIC_FILENAME = dbFileName("quran_" + context.getString(R.string.language_default_ar)) + ".sql";

        String DOWNLOAD_DB_TAJWEEDS_PATH = folderVersionURL + dbFileName("quran_tajweeds") + ".sql";
        String DB_TAJWEEDS_FILENAME = dbFileName("quran_tajweeds") + ".sql";

        // Tajweed data is fetched only after the Arabic import returns true; a false or null from
        // the Arabic step is returned as is, so null still means not enough space.
        Boolean downloadArDB = importSqlDatabase(context, DOWNLOAD_DB_ARABIC_PATH, DB_ARABIC_FILENAME);

        if (downloadArDB != null && downloadArDB) {

            return importSqlDatabase(context, DOWNLOAD_DB_TAJWEEDS_PATH, DB_TAJWEEDS_FILENAME);
        } else
            return downloadArDB;
    }

    /**
     * Download url resource to specific path in internal memory
     *
     * @param context context object of app
     * @param folder destination folder to save downloaded file
     * @param ayaURL remote url link to resource
     * @param fileName local file name of downloaded resource
     * @return null on success or if the file already exists, otherwise an error message
     */
    public static String downloadFile(Context context, String folder, String ayaURL, String fileName) {

        return downloadFileTo(context, folder, ayaURL, fileName, false);
    }

    /**
     * Download url resource to specific path in internal memory
     * @param context context object of app
     * @param folder destination folder to save downloaded file
     * @param ayaURL remote url link to resource
     * @param fileName local file name of downloaded resource
     * @param asCache True to save on internal cache, otherwise false
     * @return null on success or if the file already exists, otherwise an error message
     */
    public static String downloadFileTo(Context context, String folder, String ayaURL, String fileName, boolean asCache) {

        // Download file to folder
        double availableMemory;
        File audioFile;
        File parentFile;

        // Create a new directory
        if (asCache) {

            // Cache downloads go under FileUtils.getAudioCacheDirFor and others under
            // FileUtils.getAudioPath; either folder is created below when missing.
            parentFile = FileUtils.getAudioCacheDirFor(context, folder);
        } else {

            parentFile = new File(FileUtils.getAudioPath(context, folder));
        }

        if (!parentFile.exists() || !parentFile.isDirectory()) {

            parentFile.mkdirs();
        }

        audioFile = new File(parentFile.getPath(), fileName);

        // An existing file counts as done, and null is returned without any network access.
        if (!audioFile.exists()) {

            // Free space is measured in MB on the internal files directory, whichever folder was
            // chosen; JELLY_BEAN_MR2 and later use the long variants, older versions the int ones.
            StatFs stat = new StatFs(context.getFilesDir().getPath());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                availableMemory = (double) stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / (1024D * 1024D);
            } else {

                //noinspection deprecation
                availableMemory = (double) stat.getAvailableBlocks() * stat.getBlockSize() / (1024D * 1024D);
            }

            try {

                URL url = new URL(ayaURL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(true);
                urlConnection.connect();

                // Requires more than 100 MB beyond the file size. Example: 150 MB free and a 40 MB
                // file give 50 > 40, so the download proceeds. The content length is truncated to
                // whole MB, and an unknown length of -1 counts as 0.
                boolean available = availableMemory - 100 > (urlConnection.getContentLength() / (1024 * 1024));

                if (!available) {
                    // Not enough free space
                    urlConnection.disconnect();
                    return context.getString(R.string.service_notification_no_memory);
                }

                audioFile = new File(parentFile.getPath(), fileName);
                FileOutputStream fileOutput = new FileOutputStream(audioFile);

                InputStream inputStream = urlConnection.getInputStream();


                byte[] buffer = new byte[4090];
                int bufferLength;

                while ((bufferLength = inputStream.read(buffer)) > 0) {

                    fileOutput.write(buffer, 0, bufferLength);
                }

                fileOutput.close();
                urlConnection.disconnect();

                return null;
            } catch (Exception ex) {

                // Removes the partial file, since existing files are skipped and a leftover would
                // be taken as complete on the next call.
                if (audioFile.exists()) {
                    audioFile.delete();
                }

                return context.getString(R.string.service_notification_connection_error);
            }
        }

        // Reached when the file already exists.
        return null;
    }

    /**
     * Import sql database in local path of device
     *
     * @param context object of current object
     * @param pathName path to sql database
     * @param fileName file name of downloaded database resource
     * @return true on success, false on error, null when there is not enough free space
     */
    public static Boolean importSqlDatabase(Context context, String pathName, String fileName) {

        // Check free space before downloading
        double availableMemory = getFreeSpaceMb(context);
        // Declared outside the try so that the catch can remove a partly written or unimported
        // file.
        File dbFile = null;

        try {

            File filedirectory = getDbDir(context);

            HttpURLConnection connection = openConnection2(pathName);
            // Same 100 MB headroom rule as downloadFileTo; failing it returns null, which callers
            // can tell apart from false.
            boolean available = availableMemory - 100 > connection.getContentLength() / (1024 * 1024);

            if (!available) {

                connection.disconnect();

                return null;
            }

            // Assigned before writeDownload so that, if the copy throws after creating the file,
            // the catch still knows which file to delete.
            dbFile = new File(filedirectory.getPath(), fileName);
            dbFile = writeDownload(filedirectory, fileName, connection);

            // Statements run on the Room database's own writable connection, so the rows land in
            // the tables Room manages.
            SupportSQLiteDatabase db = AppDatabase.getInstance(context).getOpenHelper().getWritableDatabase();
            InputStream inputStream = new FileInputStream(dbFile);
            // The whole dump is read into memory with the platform default charset.
            Reader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();

            final char[] buffer = new char[8192];

            int read;

            while ((read = reader.read(buffer, 0, buffer.length)) > 0) {
                sb.append(buffer, 0, read);
            }

            List<String> cmds = splitSqlStatements(sb.toString());

            for (String cmd : cmds) {

                // DROP TABLE and CREATE TABLE statements are skipped, so only the data statements
                // run against the tables already in place. No transaction wraps them, so on a
                // failure the statements before it stay applied.
                if (!cmd.trim().startsWith("DROP TABLE ") &&
                        !cmd.trim().startsWith("CREATE TABLE "))
                    db.execSQL(cmd.trim());
            }

            // The dump is deleted once every statement has run.
            dbFile.delete();

            return true;
        } catch (Exception ee) {

            if (dbFile != null && dbFile.exists()) {

                dbFile.delete(); // Delete downloaded file
            }

            // Any failure, whether network, file or SQL, ends here as false.
            return false;
        }
    }

    /**
     * Splits on semicolons outside single-quoted strings. Example: "INSERT INTO t
     * VALUES('a;b');DELETE FROM t" gives two pieces, the first keeping 'a;b' whole. Pieces are not
     * trimmed, and any text after the last semicolon becomes a final piece.
     */
    private static List<String> splitSqlStatements(String sql) {

        List<String> cmds = new ArrayList<>();
        boolean inQuote = false;
        int start = 0;

        for (int i = 0; i < sql.length(); i++) {

            char c = sql.charAt(i);

            if (c == '\'') {
                // A quote escaped as two quotes toggles twice, so the state after the pair is the
                // same as inside the string; no character can sit between them.
                inQuote = !inQuote;
            } else if (c == ';' && !inQuote) {
                cmds.add(sql.substring(start, i));
                start = i + 1;
            }
        }

        if (start < sql.length())
            cmds.add(sql.substring(start));

        return cmds;
    }

    public static Boolean importTranslation(Context context, String folderVersionURL, String language) {

        // Example: language "fr" gives quran_fr_room.sql, or quran_fr_room_old.sql below Jelly
        // Bean.
        String DOWNLOAD_TRANSLATION_PATH = folderVersionURL + dbFileName("quran_" + language + "_room") + ".sql";
        String TRANSLATION_FILENAME = dbFileName("quran_" + language + "_room") + ".sql";

        return importSqlDatabase(context, DOWNLOAD_TRANSLATION_PATH, TRANSLATION_FILENAME);
    }

    private static void resetQuranProgress(Context context, SharedPreferences preferences) {

        // Reset program
        new Thread(new Runnable() {
            @Override
            public void run() {

                AppDatabase.getInstance(context).quranCompletionDao().deleteAll();
            }
        }).start();

        // Clearing PREF_QURAN_PROGRAM makes hasSavedProgram false and keeps checkProgramExpired
        // from firing again.
        preferences.edit().putString("PREF_QURAN_PROGRAM", null).apply();
        preferences.edit().putString(context.getString(R.string.key_quran_completion_last_aya), null).apply();
        preferences.edit().putBoolean(context.getString(R.string.key_quran_completion_notify), false).apply();
    }

    public static boolean checkProgramExpired(Context context, SharedPreferences preferences, LocalDate date) {

        boolean intiated = false;
        String program = preferences.getString("PREF_QURAN_PROGRAM", null);

        if (program != null) {

            // Reads the layout written by saveProgram: R or N, then year, month and day; the flag
            // at index 0 is not used here.
            String[] data = program.split("-");

            int creationYear = Integer.parseInt(data[1]);
            int creationMonth = Integer.parseInt(data[2]);
            int creationDay = Integer.parseInt(data[3]);

            // True only when date is strictly after the stored day. Example: stored month 3 day 10
            // expires on month 3 day 11, in any later month or in any later year, but not on day
            // 10 itself. Joda months run from 1 to 12, so the saved month must be 1-based too.
            intiated = date.getYear() > creationYear
                    || (date.getYear() == creationYear && date.getMonthOfYear() > creationMonth)
                    || (date.getYear() == creationYear && date.getMonthOfYear() == creationMonth && date.getDayOfMonth() > creationDay);

            if (intiated)
                resetQuranProgress(context, preferences);
        }

        return intiated;
    }

    public static void saveProgram(SharedPreferences preferences, boolean repeat, int year, int month, int day) {

        StringBuilder program = new StringBuilder();

        // R marks a repeating program and N a single one.
        if (repeat)
            program.append("R-");
        else
            program.append("N-");

        // Locale.US keeps ASCII digits, so Integer.parseInt in checkProgramExpired can read them
        // back.
        program.append(String.format(Locale.US, "%d-%d-%d", year, month, day));
        preferences.edit().putString("PREF_QURAN_PROGRAM", program.toString()).apply();
    }

    private static double getFreeSpaceMb(Context context) {

        double availableMemory;

        try {

            // Same measurement as in downloadFileTo, in MB on the internal files directory.
            StatFs stat = new StatFs(context.getFilesDir().getPath());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                availableMemory = (double) stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / (1024D * 1024D);
            } else {

                //noinspection deprecation
                availableMemory = (double) stat.getAvailableBlocks() * stat.getBlockSize() / (1024D * 1024D);
            }
        } catch (Exception ee) {

            // 500 MB as default
            availableMemory = 500;
        }

        return availableMemory;
    }

    /**
     * Fetch Database version
     *
     * @param context context object of app
     * @return Hash map of language name to number versions
     */
    public static Map<String, Integer> fetchRemoteVersions(Context context) {

        // Each line of the response is expected as name|number, for example arabic|3.
        String serverVersionSQL = fetchText(context.getString(R.string.server_host) + "quran_db_version_new.sql");

        if (serverVersionSQL != null) {

            try {

                String[] serverLines = serverVersionSQL.split("\n");

                // A single-line response is treated as no data and gives null.
                if (serverLines.length > 1) {

                    Map<String, Integer> versions = new HashMap<>();

                    for (String serverLine : serverLines) {

                        // The pipe is escaped because split takes a regular expression. Lines
                        // without exactly two parts are skipped, and a number that fails to parse
                        // makes the whole result null.
                        String[] nodes = serverLine.split("\\|");

                        if (nodes.length == 2) {

                            versions.put(nodes[0], Integer.parseInt(nodes[1].trim()));
                        }
                    }

                    return versions;
                } else {

                    return null;
                }
            } catch (Exception ignored) {

                return null;
            }
        } else {

            return null;
        }
    }

    public static Triple<String[], int[], int[]> buildSuraFiles(int suratId, boolean isBismillahMissed, int ayasCount) {

        // Three-digit padding: sura 2 becomes 002.
        String suraNumberCode = String.format(Locale.US, "%03d", suratId);
        String fileName;

        String[] files;
        int[] suraNums;
        int[] ayaNums;

        // A missing bismillah adds one leading slot. Example: suratId 2, ayasCount 3 and the flag
        // set give bismillah.mp3 with aya 0, then 002001.mp3, 002002.mp3 and 002003.mp3; without
        // the flag, only the three aya files.
        if (isBismillahMissed)
            ayasCount++;

        files = new String[ayasCount];
        suraNums = new int[ayasCount];
        ayaNums = new int[ayasCount];

        for (int ayaNum = 1; ayaNum <= ayasCount; ayaNum++) {

            int ayaIndex = ayaNum - 1;
            int suraNum = suratId;
            suraNums[ayaIndex] = suraNum;

            if (ayaNum == 1 && isBismillahMissed) {

                fileName = "bismillah.mp3";
                files[ayaIndex] = fileName;
                ayaNums[ayaIndex] = 0;
            } else {

                int ayaNumber = 0;

                // With the extra slot the indexes shift by one, so the slot index equals the real
                // aya number.
                if (isBismillahMissed)
                    ayaNumber = ayaIndex;
                else
                    ayaNumber = ayaNum;

                fileName = suraNumberCode + String.format(Locale.US, "%03d", ayaNumber) + ".mp3";
                files[ayaIndex] = fileName;
                ayaNums[ayaIndex] = ayaNumber;
            }
        }

        return new Triple<>(files, suraNums, ayaNums);
    }

    public static Triple<String[], int[], int[]> buildAyaFiles(List<RangeAyaActivity.AyaItem> items) {

        String fileName;

        String[] files;
        int[] suraNums;
        int[] ayaNums;

        files = new String[items.size()];
        suraNums = new int[items.size()];
        ayaNums = new int[items.size()];

        int idx = 0;
        for (RangeAyaActivity.AyaItem item : items) {

            int suraNum = item.suratNumber;
            int ayaNum = item.ayaNumber;

            // ayaId -1 marks an inserted clip rather than an aya: bismillah when it has Arabic
            // text, a3odobillah when not. Its aya number is recorded as 0.
            if (item.ayaId == -1) {

                if (item.arabicText != null)
                    fileName = "bismillah.mp3";
                else
                    fileName = "a3odobillah.mp3";
            } else
                fileName = String.format(Locale.US, "%03d%03d.mp3", suraNum, ayaNum);

            files[idx] = fileName;
            ayaNums[idx] = (item.ayaId == -1) ? 0 : ayaNum;
            suraNums[idx] = suraNum;

            idx++;
        }

        return new Triple<>(files, suraNums, ayaNums);
    }

    /**
     * Generate audio file names of surat given index and aya counts
     *
     * @param suratId surat index
     * @param ayaCounts counts of ayas in provided surat
     * @return Array of audio names
     */
    public static String[] buildAudioFileNames(int suratId, int ayaCounts) {

        // Example: suratId 36 and ayaCounts 3 give 036001.mp3, 036002.mp3 and 036003.mp3; a count
        // of 0 gives an empty array.
        String suraNumberCode = String.format(Locale.US, "%03d", suratId);

        String[] audioNames = new String[ayaCounts];

        for (int ayaNum = 1; ayaNum <= ayaCounts; ayaNum++) {

            audioNames[ayaNum - 1] = suraNumberCode + String.format(Locale.US, "%03d", ayaNum) + ".mp3";
        }

        return audioNames;
    }

    private static String dbFileName(String alias) {

        // Below Jelly Bean every database name gets _old appended, both for downloads and for the
        // names passed to DownloadDBService.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

            return alias + "_old";
        } else {

            return alias;
        }
    }

    /**
     * Returns the download directory for database files, creating it if missing
     * @param context context object of app
     * @return download directory
     */
    private static File getDbDir(Context context) {

        // Database dumps share the directory returned by FileUtils.getAudioDir.
        File audioDir = new File(FileUtils.getAudioDir(context));

        if (!audioDir.exists() || !audioDir.isDirectory()) {

            audioDir.mkdirs();
        }

        return audioDir;
    }

    /**
     * Open connection to downloadable Http URL
     * @param urlString string url link
     * @return Connection object of url
     * @throws IOException Error on connect to
     */
    private static HttpURLConnection openConnection2(String urlString) throws IOException {

        URL url = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.setDoOutput(true);
        urlConnection.connect();
        return urlConnection;
    }

    /**
     * Find outdated languages of quran database files
     * @param preferences shared preferences of app
     * @param remoteVersions remote database versions
     * @return List of outdated languages
     */
    public static List<String> getOutdatedDbs(SharedPreferences preferences, Map<String, Integer> remoteVersions) {

        List<String> outdated = new ArrayList<>();

        if (remoteVersions != null) {

            for (String language : remoteVersions.keySet()) {

                Integer remoteVersion = remoteVersions.get(language);
                // Languages never saved default to version 1, so a remote version of 1 never
                // counts as outdated while 2 does.
                int localVersion = preferences.getInt("KEY_DB_QURAN_VERSION" + (("arabic".equals(language)) ? "" : language), 1);

                if (remoteVersion != null && remoteVersion > localVersion) {

                    outdated.add(language);
                }
            }
        }

        return outdated;
    }

    /**
     * Check that user has program of Quran reading
     * @param preferences shared preferences of app
     * @return True if has a quran reading program
     */
    public static boolean hasSavedProgram(SharedPreferences preferences) {

        // Any stored string counts, whatever its content.
        return preferences.getString("PREF_QURAN_PROGRAM", null) != null;
    }

    /**
     * Call database download service to download quran database
     * @param activity instance of activity to call service
     */
    public static void startBaseDownload(MainActivity2 activity) {

        // Without a connection only a toast is shown, and no service starts.
        if (!AppHelper.isNetworkConnected(activity)) {

            activity.showToast(activity.getResources().getString(R.string.error_message_no_connection), Toast.LENGTH_LONG);
            return;
        }

        Intent intent = new Intent(activity, DownloadDBService.class);

        // Base names without .sql, already adjusted by dbFileName.
        intent.putExtra("FILENAME_DB", dbFileName("quran_ar"));
        intent.putExtra("EXTRA_FILENAME_DB", dbFileName("quran_tajweeds"));
        activity.startService(intent);

        activity.showToast(activity.getResources().getString(R.string.service_download_db_notif_message), Toast.LENGTH_SHORT);
    }

    /**
     * Start downloading translation text file from file versions
     * @param activity instance of activity to request download
     * @param language language code
     * @param downloadId index of translation item, or -1 for none
     */
    public static Boolean downloadTranslation(MainActivity2 activity, String language, int downloadId) {

        // Start the download service for the translation
        if (!AppHelper.isNetworkConnected(activity)) {

            activity.showToast(activity.getResources().getString(R.string.error_message_no_connection), Toast.LENGTH_LONG);
            // Null means offline; a started service returns true, so false is never returned.
            return null;
        }

        Intent intent = new Intent(activity, DownloadDBService.class);
        intent.putExtra("QURAN_TRANS_DOWNLOAD_INTENT", language);

        // The index extra is left out when downloadId is -1.
        if (downloadId != -1) {

            intent.putExtra("QURAN_TRANS_DOWNLOAD_INDEX_INTENT", downloadId);
        }

        intent.putExtra("FILENAME_DB", dbFileName("quran_" + language + "_room"));

        activity.startService(intent);

        activity.showToast(activity.getResources().getString(R.string.service_download_db_notif_message), Toast.LENGTH_SHORT);

        return true;
    }

    /**
     * Check surah or aya file availability in device and return size of it
     * @param context context object of app
     * @param files file name of ayas or surahs
     * @param type folder name of recitation
     * @return Total size of the files in bytes, or -1 if one is missing
     */
    public static long getAudioSize(Context context, String[] files, String type) {

        long size = 0;
        // Always looks under files/audio/type, not in the cache folder that downloadFileTo can
        // use.
        String audioPath = String.valueOf(context.getFilesDir()) + File.separator + "audio" + File.separator + type;

        for (String file : files) {

            File f = new File(audioPath, file);

            // Stops at the first missing file and returns -1; an empty array gives 0.
            if (!f.exists())
                return -1;
            else
                size += f.length();
        }

        return size;
    }

    /**
     * Fetch text file string in provided url
     * @param url text file url
     * @return Text string of fetched file, or null on error
     */
    private static String fetchText(String url) {

        String content = null;
        InputStream in = null;

        try {

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(true);
            connection.connect();

            in = connection.getInputStream();
            StringBuilder sb = new StringBuilder();

            // Reads one byte at a time and casts each to char, so each byte becomes one character
            // and multi-byte text is not decoded.
            for (int c; (c = in.read()) != -1; )
                sb.append((char) c);

            in.close();

            content = sb.toString();
        } catch (IOException e) {

            if (in != null) {

                try {

                    in.close();
                } catch (Exception ignored) {

                }
            }
        }

        // Null after any IOException, including a failed connect.
        return content;
    }

    public static void saveVersionFor(SharedPreferences preferences, Context context, String language) {

        // Makes a network request, so it must not run on the main thread, where Android rejects
        // network calls.
        Map<String, Integer> remoteVersions = fetchRemoteVersions(context);

        if (remoteVersions != null) {

            // Only the key for the given language is written.
            saveVersion(preferences, remoteVersions, language);
        }
    }

    /**
     * Save all databases versions
     * @param preferences shared preferences of app
     * @param versions provided language configuration
     */
    public static void saveAllVersions(SharedPreferences preferences, Map<String, Integer> versions) {

        if (versions != null) {

            // Writes every language in the map, with arabic under the bare key.
            for (String lang : versions.keySet())
                saveVersion(preferences, versions, lang);
        }
    }
}
