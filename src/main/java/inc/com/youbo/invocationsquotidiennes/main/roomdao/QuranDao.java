/*
 * Declares the Room queries over the Quran tables: Arabic ayas, translations, transliteration,
 * juz, quarters and the surat-to-juz map. It also adds a few concrete helpers that choose or
 * combine those queries. Room generates the abstract methods. The concrete ones (getAyasInRange,
 * getJuzForSurats, getAyasWithTranslations and the two existence checks) only call other methods
 * of this class and keep no state. The List-returning methods block the calling thread. The
 * LiveData ones are observed and re-emit when their tables change.
 */
package inc.com.youbo.invocationsquotidiennes.main.roomdao;

import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import app.database.entity.ArabicAya;
import app.database.entity.AyaTranslation;
import app.database.entity.AyaTransliteration;
import app.database.entity.Juz;
import app.database.entity.Quarter;
import app.database.entity.SurahJuz;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO for all Quran-related queries.
 */
@Dao
public abstract class QuranDao {

    // ===================================================================
    //  TRANSLATION / TRANSLITERATION — existence checks
    // ===================================================================

    @Query("SELECT COUNT(*) FROM ayas_translations WHERE language = :language")
    abstract int countTranslations(String language);

    /**
     * True when at least one translation row has that language value; a language with no rows
     * counts zero and gives false.
     */
    public boolean hasTranslation(String language) {
        return countTranslations(language) > 0;
    }

    @Query("SELECT COUNT(*) FROM ayas_transliteration")
    abstract int countTransliterations();

    /**
     * Counts rows in ayas_transliteration; that table is not split by language, so the answer
     * is the same for every language.
     */
    public boolean hasTransliteration(String language) {
        return countTransliterations() > 0;
    }

    // ===================================================================
    //  AYAS — basic fetches
    // ===================================================================

    /** All ayas unfiltered */
    @Query("SELECT * FROM ayas_ar ORDER BY id ASC")
    public abstract List<ArabicAya> getAllAyas();

    /**
     * One value per surat in surat id order, so index 0 holds the aya count of surat id 1.
     */
    @Query("SELECT aya_count FROM surats ORDER BY id")
    public abstract List<Integer> getAyaCounts();

    /**
     * Looks up by primary key; Room returns null for this single-object query when no row has that
     * id.
     */
    @Query("SELECT * FROM ayas_ar WHERE id = :id LIMIT 1")
    public abstract ArabicAya getAyaById(int id);

    /**
     * Room re-runs this query whenever ayas_ar changes, so edits made through updateAya or
     * updateNote reach observers.
     */
    @Query("SELECT * FROM ayas_ar WHERE surat_number = :number ORDER BY id")
    public abstract LiveData<List<ArabicAya>> getAyasOfSuratLive(int number);

    /**
     * Each aya is returned once, even when it is both a favorite and noted, because the OR is
     * tested per row.
     */
    @Query("SELECT * FROM ayas_ar WHERE favorite = 1 OR note IS NOT NULL ORDER BY id ASC")
    public abstract LiveData<List<ArabicAya>> getFavoritesOrNotedLive();

    // ===================================================================
    //  AYAS — range fetches
    // ===================================================================

    @Query("SELECT * FROM ayas_ar WHERE surat_number = :surat ORDER BY id ASC")
    abstract List<ArabicAya> getAyasOfSurat(int surat);

    /**
     * The lower bound is inclusive: begin 5 returns aya 5 through the last aya of the surat.
     */
    @Query("SELECT * FROM ayas_ar WHERE aya_number >= :begin AND surat_number = :surat ORDER BY id ASC")
    abstract List<ArabicAya> getAyasFromAya(int surat, int begin);

    /**
     * The upper bound is inclusive: end 3 returns ayas 1 to 3 of the surat.
     */
    @Query("SELECT * FROM ayas_ar WHERE aya_number <= :end AND surat_number = :surat ORDER BY id ASC")
    abstract List<ArabicAya> getAyasUpToAya(int surat, int end);

    /**
     * Both bounds are inclusive: begin 3 and end 5 return ayas 3, 4 and 5; begin greater than end
     * returns an empty list.
     */
    @Query("SELECT * FROM ayas_ar WHERE aya_number <= :end AND aya_number >= :begin AND surat_number = :surat ORDER BY id ASC")
    abstract List<ArabicAya> getAyasInAyaRange(int surat, int begin, int end);

    /** Routes to the correct query based on which bounds are specified. begin/end = -1 means "not set". */
    public List<ArabicAya> getAyasInRange(int surat, int begin, int end) {
        // Only -1 means unset, so 0 counts as a real bound. For example, begin 5 with end -1 fails
        // this test and goes to getAyasFromAya.
        if (begin != -1 && end != -1) return getAyasInAyaRange(surat, begin, end);
        if (begin != -1) return getAyasFromAya(surat, begin);
        if (end != -1)   return getAyasUpToAya(surat, end);
        // With neither bound set, the whole surat is returned.
        return getAyasOfSurat(surat);
    }

    // ===================================================================
    //  AYAS — update / note
    // ===================================================================

    @Update(onConflict = OnConflictStrategy.REPLACE)
    public abstract void updateAya(ArabicAya aya);

    /**
     * Changes only the note column. Passing null clears the note, which drops the aya from
     * getNotedAyas and, unless it is a favorite, from getFavoritesOrNotedLive.
     */
    @Query("UPDATE ayas_ar SET note = :note WHERE id = :id")
    public abstract void updateNote(int id, @Nullable String note);

    // ===================================================================
    //  JUZ
    // ===================================================================

    @Query("SELECT * FROM juz ORDER BY id ASC")
    public abstract LiveData<List<Juz>> getJuzLive();

    /**
     * Same query as getJuzLive but synchronous, so it blocks the calling thread.
     */
    @Query("SELECT * FROM juz ORDER BY id ASC")
    public abstract List<Juz> getJuzList();

    /**
     * Identical SQL to getJuzList; both return every juz row ordered by id.
     */
    @Query("SELECT * FROM juz ORDER BY id ASC")
    public abstract List<Juz> getAllJuz();

    /**
     * Filters juz rows by their own surat_number column.
     */
    @Query("SELECT * FROM juz WHERE surat_number = :number ORDER BY id ASC")
    public abstract List<Juz> getJuzOfSurat(int number);

    /**
     * Runs one getJuzOfSurat query per entry and appends the results in the array's order. The
     * result is grouped by surat as passed, not sorted by juz id. An empty array gives an empty
     * list, and a null entry throws when it is unboxed to int.
     */
    public List<Juz> getJuzForSurats(Integer[] surats) {
        List<Juz> juzList = new ArrayList<>();
        for (int surat : surats)
            juzList.addAll(getJuzOfSurat(surat));
        return juzList;
    }

    // ===================================================================
    //  QUARTER
    // ===================================================================

    @Query("SELECT * FROM quarter ORDER BY id ASC")
    public abstract List<Quarter> getQuarters();

    // ===================================================================
    //  SURAT JUZ
    // ===================================================================

    @Query("SELECT * FROM surats_juz ORDER BY surat_number ASC, juz ASC")
    public abstract List<SurahJuz> getAllSuratsJuz();

    /**
     * Orders by aya within one surat, while getAllSuratsJuz orders by juz.
     */
    @Query("SELECT * FROM surats_juz WHERE surat_number = :number ORDER BY aya")
    public abstract List<SurahJuz> getSuratJuz(int number);

    // ===================================================================
    //  FAVORITES AND NOTES
    // ===================================================================

    @Query("SELECT * FROM ayas_ar WHERE favorite = 1 ORDER BY id ASC")
    public abstract List<ArabicAya> getFavoriteAyas();

    @Query("SELECT * FROM ayas_ar WHERE note IS NOT NULL ORDER BY id ASC")
    public abstract List<ArabicAya> getNotedAyas();

    // ===================================================================
    //  TRANSLATIONS — lookup (single surat)
    // ===================================================================

    @Query("SELECT * FROM ayas_translations WHERE surat_number = :number AND language = :language ORDER BY id")
    public abstract List<AyaTranslation> getTranslationsOfSurat(int number, String language);

    /**
     * Has no language filter, which matches hasTransliteration counting the whole table.
     */
    @Query("SELECT * FROM ayas_transliteration WHERE surat_number = :number ORDER BY id")
    public abstract List<AyaTransliteration> getTransliterationsOfSurat(int number);

    // ===================================================================
    //  TRANSLATIONS / TRANSLITERATIONS — lookup (surat + aya range)
    // ===================================================================

    @Query("SELECT * FROM ayas_translations"
            + " WHERE language = :language AND surat_number = :surat"
            + " AND number <= :end AND number >= :begin"
            + " ORDER BY id ASC")
    public abstract List<AyaTranslation> getTranslationsInRange(int surat, int end, int begin, String language);

    /**
     * Parameters come as surat, end, begin (end before begin), as in getTranslationsInRange. Both
     * bounds are inclusive.
     */
    @Query("SELECT * FROM ayas_transliteration"
            + " WHERE surat_number = :surat AND aya_number <= :end AND aya_number >= :begin"
            + " ORDER BY id ASC")
    public abstract List<AyaTransliteration> getTransliterationsInRange(int surat, int end, int begin);

    // ===================================================================
    //  Combined loader
    // ===================================================================

    /**
     * Fetches transliterations (when needed) and translations for the given
     * language in a single synchronous call.
     */
    public Pair<List<AyaTransliteration>, List<AyaTranslation>> getAyasWithTranslations(
            boolean includeTransliterations, @Nullable String language) {

        // A null language yields an empty list without a query, and includeTransliterations false
        // does the same for transliterations. Any list that is fetched covers the whole book in id
        // order.
        List<AyaTranslation>     translations = language != null ? getTranslations(language) : new ArrayList<>();
        List<AyaTransliteration> transliterations = includeTransliterations ? getTransliterations() : new ArrayList<>();
        // Pair.first holds the transliterations and Pair.second holds the translations.
        return new Pair<>(transliterations, translations);
    }

    @Query("SELECT * FROM ayas_transliteration ORDER BY id ASC")
    abstract List<AyaTransliteration> getTransliterations();

    /**
     * Every translation row for the language across all surats, unlike the per-surat lookups
     * above.
     */
    @Query("SELECT * FROM ayas_translations WHERE language = :language ORDER BY id ASC")
    abstract List<AyaTranslation> getTranslations(String language);
}
