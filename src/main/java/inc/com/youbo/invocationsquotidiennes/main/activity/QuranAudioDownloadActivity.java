package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.FileUtils;
import app.util.LocaleManager;
import app.util.QuranDownloader;
import app.util.ViewHolderUtils;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.io.File;
import java.text.NumberFormat;
import java.util.HashMap;

public class QuranAudioDownloadActivity extends MainActivity2 {

    /**
     * Downloads every file of each selected surah in the background, showing a blocking progress
     * dialog; the first failure aborts the whole batch.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, String> {

        /**
         * Read once when the task is constructed, so formatProgress does not hit resources on each
         * progress update.
         */
        private String placeholderFormat = getString(R.string.download_quran_audio_files_placeholder);

        /**
         * Returns null on success or on cancellation, otherwise the error text from
         * QuranDownloader.downloadFile, which is shown in onPostExecute.
         */
        @Override
        protected String doInBackground(Void... param) {
            int totalSurates = toDownload.size();
            int counter = 1;
            // Iterates the HashMap keys, so surahs are fetched in hash order, not necessarily in
            // list order.
            for (Integer s : toDownload.keySet()) {
                int index = s+1;
                String[] fileNames = QuranDownloader.buildAudioFileNames(index, ayaCounts.get(index));
                int totalFiles = fileNames.length;
                for (int i=0 ; i<totalFiles ; i++) {
                    if (isCancelled())
                        return null;

                    // The remote URL is the server host, then the reciter key as a folder, then
                    // the file name.
                    String serverPath = serverHost + reciterKey + "/" + fileNames[i];
                    String downloadResult = QuranDownloader.downloadFile(QuranAudioDownloadActivity.this, reciterKey, serverPath, fileNames[i]);
                    // A non-null result means this file failed, and the remaining files and surahs
                    // are skipped.
                    if (downloadResult !=null)
                        return downloadResult;

                    // Reports the surah counter, the percentage of this surah's files done and the
                    // total; with 7 files, after the third file the percentage is (3*100)/7 = 42.
                    publishProgress(counter, ((i+1)*100)/totalFiles, totalSurates);
                }
                // counter counts surahs processed, not the surah number, so it runs from 1 up to
                // totalSurates.
                counter++;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // The initial message shows surah 1 of the selection at 0 percent, before the first
            // file finishes.
            String downloadTitle = getString(R.string.service_download_notif_message);
            String downloadMessage = formatProgress(1, 0, toDownload.size());
            showBlockingDialog(downloadTitle, downloadMessage, false);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            int currentSurah = values[0];
            int currentProgress = values[1];
            int totalSurates = values[2];
            setProgressMessage(formatProgress(currentSurah, currentProgress, totalSurates));
        }

        /**
         * On success the list is reloaded first, so the new state is visible once the dialog is
         * dismissed; on failure the selection is kept and the error is shown instead.
         */
        @Override
        protected void onPostExecute(String error) {
            if (error == null) {
                resetAndReload(true);
                dismissLoadingDialog();
            }
            else {
                dismissLoadingDialog();
                showMessageDialog(getString(R.string.download_all_files_title), error, true, true);
            }
        }

        /**
         * Fills the placeholder with the current surah, the surah total and the per-surah
         * percentage, in that order, each formatted with the locale's NumberFormat.
         */
        private String formatProgress(int currentSurah, int currentFileProgress, int totalSurates) {
            String msg = String.format(placeholderFormat,
                    numberFormat.format(currentSurah),
                    numberFormat.format(totalSurates),
                    numberFormat.format(currentFileProgress));

            return msg;
        }
    }
    /**
     * Removes, in the background, every audio file of one surah for the current reciter, then
     * reloads the list.
     */
    private class DeleteTask extends AsyncTask<Void, Void, Boolean> {
        private int surahIndex;

        DeleteTask(int index) {
            surahIndex = index;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The stored index is a 0-based list position; ayaCounts and the file names use the
            // 1-based surah number.
            int index = surahIndex+1;
            String[] fileNames = QuranDownloader.buildAudioFileNames(index, ayaCounts.get(index));
            for (String name : fileNames) {
                if (isCancelled())
                    return null;

                // Files that are not present are skipped, so a partly downloaded surah can be
                // deleted too.
                File destPath = new File(FileUtils.getAudioPath(QuranAudioDownloadActivity.this, reciterKey), name);
                if (destPath.exists())
                    destPath.delete();
            }
            return null;
        }

        /**
         * The result is ignored; the list is reloaded whatever was deleted.
         */
        @Override
        protected void onPostExecute(Boolean resultCode) {
            resetAndReload(true);
        }
    }
    /**
     * Aya count per surah, keyed by 1-based surah number, as filled in onCreate.
     */
    private SparseIntArray ayaCounts;
    private Parcelable listState;
    private RecyclerView suratList;
    private RecyclerView.LayoutManager layoutManager = null;
    private String[] suratNames;
    /**
     * True for a 0-based position when all of that surah's files exist for reciterKey.
     */
    private HashMap<Integer, Boolean> downloadedState;
    /**
     * Total size on disk, present only for positions whose surah is fully downloaded.
     */
    private HashMap<Integer, Long> fileSizes;
    private String serverHost;
    private NumberFormat numberFormat;
    private AdapterView.OnItemSelectedListener reciterSelectListener;
    private String reciterKey;
    /**
     * Positions ticked for download; key and value are the same position.
     */
    private HashMap<Integer, Integer> toDownload;
    private int downloadedCount;
    private int reciterIndex;
    private DownloadTask downloadTask;
    private DeleteTask deleteTask;
    private String suratNameFormat;
    private ArrayAdapter reciterAdapter;

    private String sizeFormat;

    /**
     * Cancelling asks the background loop to stop at its next isCancelled check.
     */
    private void cancelDeleteTask() {
        if (deleteTask !=null)
            deleteTask.cancel(true);
    }

    private void cancelDownloadTask() {
        if (downloadTask !=null)
            downloadTask.cancel(true);
    }
    /**
     * A new adapter is built on every reload, so each bind reads the maps as they are now.
     */
    private void rebindList() {
        suratList.setLayoutManager(layoutManager);
        RecyclerView.Adapter adapter = new SuratListAdapter();
        suratList.setAdapter(adapter);
    }

    /**
     * Rebuilds the download maps from disk for reciterKey; must run before rebindList, since
     * onBindViewHolder reads downloadedState for every position.
     */
    private void updateDownloadState() {
        downloadedCount = 0;
        downloadedState = new HashMap<>();
        fileSizes = new HashMap<>();
        for (int i=0 ; i< ayaCounts.size() ; i++) {
            boolean isDownloaded;
            int index = ayaCounts.keyAt(i);
            String[] fileNames = QuranDownloader.buildAudioFileNames(index, ayaCounts.get(index));
            // -1 means the surah's audio files are not all present
            long size = QuranDownloader.getAudioSize(this, fileNames, reciterKey);
            if (size != -1)
                isDownloaded = true;
            else
                isDownloaded = false;
            downloadedState.put(index - 1, isDownloaded);
            if (isDownloaded)
                fileSizes.put(index-1, size);

            if (isDownloaded)
                this.downloadedCount++;
        }
    }
    /**
     * Discards the current selection, then rescans and rebinds.
     */
    private void resetAndReload(boolean permanent) {
        toDownload = new HashMap<>();
        reloadPreservingScroll(permanent);
    }

    /**
     * With permanent set, the layout manager's scroll state is saved before the adapter is
     * replaced and restored after, so the list does not jump back to the top.
     */
    private void reloadPreservingScroll(boolean permanent) {
        updateDownloadState();
        if (permanent) {
            if (layoutManager !=null)
                listState = layoutManager.onSaveInstanceState();
            rebindList();
            if (listState !=null && layoutManager !=null)
                layoutManager.onRestoreInstanceState(listState);
        }
        else {
            rebindList();
        }
    }

    private void reloadAll(boolean permanent) {
        reloadPreservingScroll(permanent);
    }
    private void startDelete(int index) {
        cancelDeleteTask();
        deleteTask = new DeleteTask(index);
        deleteTask.execute();
    }

    /**
     * Any running download is cancelled before a new task is started.
     */
    private void startDownload() {
        cancelDownloadTask();
        downloadTask = new DownloadTask();
        downloadTask.execute();
    }

    /**
     * Cancels whichever background task is running, download or delete.
     */
    @Override
    void onCancelClicked() {
        cancelDownloadTask();
        cancelDeleteTask();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_quran_activity);
        configureActionBarElevation();
        setTitle(R.string.category_audio);
        suratList = findViewById(R.id.surats_download_state);
        layoutManager = new LinearLayoutManager(this);
        Resources res = getResources();
        String[] arabicNames = res.getStringArray(R.array.surat_arabic_names);
        String[] transliteratedNames = res.getStringArray(R.array.surat_transliterations);

        this.serverHost = getString(R.string.server_host);
        // Transliterated names are used when the system language differs from defaultLanguage;
        // otherwise the Arabic names are shown.
        if (!TextUtils.equals(defaultLanguage, LocaleManager.getInstance(this).getSystemLanguage())) {
            this.suratNames = transliteratedNames;
        }
        else {
            suratNames = arabicNames;
        }

        String[] reciterTitles = res.getStringArray(R.array.reciters_quran);
        final String[] reciters = res.getStringArray(R.array.reciters_quran_keys);

        int[] arrayFromResources = getResources().getIntArray(R.array.surat_ayas_nb);
        this.ayaCounts = new SparseIntArray();
        // Resource entry i holds the aya count of surah i+1.
        for (int i=0 ; i<arrayFromResources.length ; i++) {
            ayaCounts.put(i+1, arrayFromResources[i]);
        }
        this.suratNameFormat = getString(R.string.surat_name_placeholder);
        this.sizeFormat = getString(R.string.parenthesis_string);
        this.numberFormat = NumberFormat.getInstance();

        // On first start the first reciter is chosen and the disk is scanned; after recreation the
        // saved maps and counter are restored instead of rescanned.
        if (savedInstanceState == null) {
            this.toDownload = new HashMap<>();
            this.reciterIndex = 0;
            this.reciterKey = reciters[reciterIndex];
            updateDownloadState();
        }
        else {
            this.toDownload = (HashMap<Integer, Integer>) savedInstanceState.getSerializable("TO_DOWNLOAD");
            this.downloadedState = (HashMap<Integer, Boolean>) savedInstanceState.getSerializable("DOWNLOAD");
            this.fileSizes = (HashMap<Integer, Long>) savedInstanceState.getSerializable("MAP_SIZES");
            this.reciterIndex = savedInstanceState.getInt("RECITER_INDEX");
            // reciterKey is not saved; it is rebuilt from the restored index.
            this.reciterKey = reciters[reciterIndex];
            this.downloadedCount = savedInstanceState.getInt("DOWNLOADED_COUNTER");
        }

        // The collapsed spinner always shows the same fixed label in white, whatever reciter is
        // selected; the dropdown rows use the reciter titles.
        this.reciterAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, reciterTitles) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View ret = super.getView(position, convertView, parent);
                TextView text = ret.findViewById(android.R.id.text1);
                text.setText(R.string.reciter_quran_text);
                text.setTextColor(Color.WHITE);
                return ret;
            }
        };
        reciterAdapter.setDropDownViewResource(R.layout.select_dialog_singlechoice_item);

        reciterSelectListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting the reciter already in use does nothing, so the setSelection call in
                // onCreateOptionsMenu does not trigger a reload.
                if (position !=reciterIndex) {
                    reciterIndex = position;
                    reciterKey = reciters[reciterIndex];
                    resetAndReload(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
        // Binds the list once the maps are ready from either branch above.
        rebindList();

    }

    /**
     * The reciter spinner is the action view of the reciters menu item and gets its adapter,
     * current index and listener here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.quran_download_menu, menu);
        MenuItem reciters = menu.findItem(R.id.reciters);
        Spinner reciterSelect = (Spinner) reciters.getActionView();
        reciterSelect.setAdapter(reciterAdapter);
        reciterSelect.setSelection(reciterIndex);
        reciterSelect.setOnItemSelectedListener(reciterSelectListener);

        return true;
    }
    /**
     * Background tasks are cancelled so they stop working against a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        cancelDownloadTask();
        cancelDeleteTask();
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.select_all:
                // Select every missing surah, or clear the selection when all are already selected or downloaded
                int totalSurates = this.toDownload.size() + this.downloadedCount;
                // Compares selected plus downloaded surahs against 114; with 10 downloaded and 20
                // selected the sum is 30, so every missing surah is added, while with 10
                // downloaded and 104 selected the sum is 114 and the selection is cleared.
                if (totalSurates < 114) {
                    for (int k : downloadedState.keySet()) {
                        if (!downloadedState.get(k))
                            toDownload.put(k, k);
                    }
                    reloadAll(true);
                }
                else
                    resetAndReload(true);
                return true;
            // The download starts only if at least one surah is ticked.
            case R.id.done:
                if (toDownload.size()>0) {
                    startDownload();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The keys must match those read back in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("TO_DOWNLOAD", toDownload);
        outState.putSerializable("DOWNLOAD", downloadedState);
        outState.putSerializable("MAP_SIZES", fileSizes);
        outState.putInt("RECITER_INDEX", reciterIndex);
        outState.putInt("DOWNLOADED_COUNTER", downloadedCount);
    }

    /**
     * Binds one row per surah name, reading the activity's maps for size, download state and
     * selection.
     */
    class SuratListAdapter extends RecyclerView.Adapter<SuratListAdapter.SuratViewHolder> {
        @Override
        public int getItemCount() {
            return QuranAudioDownloadActivity.this.suratNames.length;
        }
        @Override
        public void onBindViewHolder(@NonNull QuranAudioDownloadActivity.SuratListAdapter.SuratViewHolder holder, int position) {
            // Builds the numbered title, 1-based, then appends the formatted size in parentheses
            // only for downloaded surahs.
            String text = String.format(suratNameFormat, numberFormat.format(position+1), suratNames[position]);
            String size;
            if (fileSizes.containsKey(position)) {
                size = String.format(sizeFormat, text, FileUtils.formatFileSize(fileSizes.get(position)));
            }
            else
                size = text;
            holder.title.setText(size);
            boolean isDownloaded = downloadedState.get(position);
            holder.deleteButton.setVisibility(isDownloaded?View.VISIBLE:View.INVISIBLE);
            holder.checkBox.setVisibility(isDownloaded?View.INVISIBLE:View.VISIBLE);
            holder.checkBox.setChecked(toDownload.containsKey(position));
        }

        @NonNull
        @Override
        public QuranAudioDownloadActivity.SuratListAdapter.SuratViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.surat_download_item_layout,
                    parent,
                    false);
            return new QuranAudioDownloadActivity.SuratListAdapter.SuratViewHolder(itemView);
        }

        /**
         * Holds one row's views; listeners are installed once per holder and look up its current
         * position when they fire, since holders are recycled.
         */
        class SuratViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            ImageView deleteButton;
            CheckBox checkBox;

            SuratViewHolder(View itemView) {
                super(itemView);
                final QuranAudioDownloadActivity.SuratListAdapter.SuratViewHolder holder = this;
                this.title = itemView.findViewById(R.id.surat_name);

                this.deleteButton = itemView.findViewById(R.id.download_delete);
                this.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletes the files of the surah at this row's current position.
                        int position = ViewHolderUtils.getSafePosition(holder);
                        startDelete(position);
                    }
                });

                this.checkBox = itemView.findViewById(R.id.download_check);
                this.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        // Adds or removes this row's position in the selection used by select-all
                        // and DownloadTask.
                        int position = ViewHolderUtils.getSafePosition(holder);
                        if (isChecked) {
                            toDownload.put(position, position);
                        }
                        else
                            toDownload.remove(position);
                    }
                });
            }
        }
    }
}
