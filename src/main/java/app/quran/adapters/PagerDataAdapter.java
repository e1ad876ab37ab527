/*
 * Selection adapter that builds its pager data from the inherited items list. Each entry's type
 * leads to a category location. That location's lists are loaded once through PagerDataSource and
 * kept by key, and the entry's supplication id indexes into them. The built AyaLists is kept until
 * invalidateCache or onSourceChanged clears it, and onSourceChanged also drops the per-source
 * lists.
 */
package app.quran.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.NonNull;

import app.ayah.model.AyaLists;
import app.ayah.model.AyaLocation;
import app.database.entity.SupplicationEntry;
import app.settings.SupplicationCategory;

import java.util.ArrayList;

public class PagerDataAdapter extends AbstractSelectionAdapter {
    private PagerDataSource dataSource;
    /**
     * Loaded source lists, keyed by the aya value of their AyaLocation, so entries that share a
     * source cause only one load.
     */
    private SparseArray<AyaLists> cacheByKey;
    /**
     * Null means the data must be rebuilt; buildPagerData fills it on its next call.
     */
    private AyaLists cachedPagerData = null;

    public interface PagerDataSource {
        AyaLists loadPagerData(AyaLocation loc);
    }

    public PagerDataAdapter(Context context, SelectionListener listener,
                            PagerDataSource dataSource, int maxPerStep,
                            boolean checkAndStep) {
        super(context, listener, maxPerStep, checkAndStep, 0, -1);
        this.dataSource = dataSource;
        this.cacheByKey = new SparseArray<>();
        this.cacheEnabled = true;
    }

    @Override
    public AyaLists buildPagerData() {
        if (cachedPagerData == null) {
            int size = items.size();
            ArrayList<String> arabicTexts = new ArrayList<>();
            ArrayList<String> translations = new ArrayList<>();
            ArrayList<String> transliterations = new ArrayList<>();
            ArrayList<String> notes = new ArrayList<>();
            ArrayList<Integer> ayaNumbers = new ArrayList<>();
            ArrayList<Integer> suratNumbers = new ArrayList<>();
            ArrayList<String> audioUrls = new ArrayList<>();
            ArrayList<String> surahNames = new ArrayList<>();

            for (int i = 0; i < size; i++) {
                SupplicationEntry entry = items.get(i);
                final int supplicationId = entry.supplicationId;
                final int typeId = entry.type;
                SupplicationCategory category = SupplicationCategory.findByItemId(typeId);
                // Entries whose type has no category are skipped, so they are missing from every
                // output list.
                if (category != null) {
                    AyaLocation loc = category.findItem(typeId);
                    int listId = loc.getAya();

                    if (cacheByKey.indexOfKey(listId) < 0) {
                        AyaLists lists = dataSource.loadPagerData(loc);
                        cacheByKey.put(listId, lists);
                    }

                    // supplicationId is used as an index into each list of the loaded source, so
                    // it must be in range for all of them.
                    ayaNumbers.add(supplicationId);
                    suratNumbers.add(typeId);
                    arabicTexts.add(cacheByKey.get(listId).getArabicTexts().get(supplicationId));
                    // Translations and notes are appended only when the source has them, so these
                    // two lists can stay empty while the others fill. Surah names get a null
                    // placeholder instead, which keeps that list aligned by position.
                    if (!cacheByKey.get(listId).getTranslations().isEmpty()) {
                        translations.add(cacheByKey.get(listId).getTranslations().get(supplicationId));
                    }
                    transliterations.add(cacheByKey.get(listId).getTransliterations().get(supplicationId));
                    if (!cacheByKey.get(listId).getNotes().isEmpty()) {
                        notes.add(cacheByKey.get(listId).getNotes().get(supplicationId));
                    }
                    audioUrls.add(cacheByKey.get(listId).getAudioUrls().get(supplicationId));
                    if (!cacheByKey.get(listId).getSurahNames().isEmpty()) {
                        surahNames.add(cacheByKey.get(listId).getSurahNames().get(supplicationId));
                    } else {
                        surahNames.add(null);
                    }
                }

            }
            cachedPagerData = new AyaLists(arabicTexts, translations, transliterations, notes, ayaNumbers, suratNumbers, audioUrls, surahNames);
        }
        return cachedPagerData;
    }

    @Override
    public void onBindViewHolder(@NonNull SelectionViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The header is shown for every row after the superclass binds it.
        holder.headerView.setVisibility(View.VISIBLE);
    }

    @Override
    void invalidateCache() {
        cachedPagerData = null;
    }

    @Override
    public void onSourceChanged(AyaLists lists) {
        // The per-source lists are replaced as well, so the next build reloads every source
        // through dataSource.
        cachedPagerData = null;
        cacheByKey = new SparseArray<>();
    }
}
