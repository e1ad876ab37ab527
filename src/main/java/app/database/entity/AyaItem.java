/*
 * Serializable holder for one aya, built by three factories from the Arabic, translation or
 * transliteration entity by copying id, text, surah and aya number. None of them sets language,
 * which stays empty unless the caller fills it.
 */
package app.database.entity;

import java.io.Serializable;

public class AyaItem implements Serializable {
    public int    ayaId;
    public int    suratNumber;
    public int    ayaNumber;
    public String text;

    public String language = "";

    public static AyaItem fromArabicAya(ArabicAya item) {
        AyaItem aya = new AyaItem();
        // Unboxing these Integer fields throws NullPointerException if any of them is null.
        aya.ayaId = item.ayaId;
        aya.text = item.text;
        aya.ayaNumber = item.ayaNumber;
        aya.suratNumber = item.suratNumber;
        return aya;
    }

    public static AyaItem fromTranslation(AyaTranslation item) {
        AyaItem aya = new AyaItem();
        aya.ayaId = item.ayaId;
        aya.text = item.text;
        // For a translation, its own number column becomes the aya number.
        aya.ayaNumber = item.translationNumber;
        aya.suratNumber = item.suratNumber;
        return aya;
    }

    public static AyaItem fromTransliteration(AyaTransliteration item) {
        AyaItem aya = new AyaItem();
        aya.ayaId = item.ayaId;
        aya.text = item.text;
        aya.ayaNumber = item.ayaNumber;
        aya.suratNumber = item.suratNumber;
        return aya;
    }
}
