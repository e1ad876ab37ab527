/*
 * Bundles eight parallel lists describing a set of ayas or supplications: texts, translations,
 * transliterations, notes, aya and surah numbers, audio URLs and surah names. They are handed in
 * through the constructor and read back through getters. The lists are stored as given, not
 * copied, so a change made through one getter is seen by every holder of the same list.
 */
package app.ayah.model;

import java.util.ArrayList;

public class AyaLists {

    private ArrayList<String> arabicTexts;
    private ArrayList<String> translations;
    private ArrayList<String> transliterations;
    private ArrayList<String> notes;
    private ArrayList<Integer> ayaNumbers;
    private ArrayList<Integer> suratNumbers;
    private ArrayList<String> audioUrls;
    private ArrayList<String> surahNames;

    /**
     * Nothing here checks that the lists are non-null or of equal length, so code that reads them
     * by a shared index depends on its caller for that.
     */
    public AyaLists(ArrayList<String> arabicTexts, ArrayList<String> translations,
                    ArrayList<String> transliterations, ArrayList<String> notes,
                    ArrayList<Integer> ayaNumbers, ArrayList<Integer> suratNumbers,
                    ArrayList<String> audioUrls, ArrayList<String> surahNames) {
        this.arabicTexts = arabicTexts;
        this.translations = translations;
        this.transliterations = transliterations;
        this.notes = notes;
        this.ayaNumbers = ayaNumbers;
        this.suratNumbers = suratNumbers;
        this.audioUrls = audioUrls;
        this.surahNames = surahNames;
    }

    public ArrayList<String> getTransliterations() {
        return transliterations;
    }

    /**
     * The audio file names, which supplication lists keep in the transliterations slot.
     */
    public ArrayList<String> getFileNames() {
        // Returns the same list as getTransliterations, so the two getters are aliases over one
        // field.
        return transliterations;
    }

    public ArrayList<String> getTranslations() {
        return translations;
    }

    public ArrayList<Integer> getAyaNumbers() {
        return ayaNumbers;
    }

    public ArrayList<String> getSurahNames() {
        return surahNames;
    }

    public ArrayList<String> getArabicTexts() {
        return arabicTexts;
    }

    public ArrayList<String> getNotes() {
        return notes;
    }

    public ArrayList<String> getAudioUrls() {
        return audioUrls;
    }

    public ArrayList<Integer> getSuratNumbers() {
        return suratNumbers;
    }
}
