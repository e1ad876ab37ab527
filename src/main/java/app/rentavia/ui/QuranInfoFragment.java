/*
 * Builds one block of text from resource arrays and preferences: the surah count, the total aya
 * count, the Meccan and Medinan counts, and the names of the downloaded translations. Each line
 * comes from the same quran_info_line format, filled with a label and a value.
 */
package app.rentavia.ui;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Info tab of the Quran screen: counts of surahs, ayas, Meccan and Medinan surahs, and the
 * translations already downloaded.
 */
public class QuranInfoFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.quran_info_fragment, container, false);
        Resources res = getResources();
        NumberFormat numberFormat = NumberFormat.getInstance();
        String line = getString(R.string.quran_info_line);

        int ayaCount = 0;
        // The total aya count is the sum of the per-surah counts.
        for (int count : res.getIntArray(R.array.surat_ayas_nb))
            ayaCount += count;
        // surat_type holds 0 for a Meccan surah and 1 for a Medinan one.
        int[] types = res.getIntArray(R.array.surat_type);
        // Because each type is 0 or 1, the sum counts Medinan surahs. For example, types {0,1,1,0}
        // give 2 Medinan, and total minus Medinan gives 2 Meccan.
        int medinan = 0;
        for (int type : types)
            medinan += type;

        // Index 0 is the Arabic text itself, never downloaded as a translation.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        String[] keys = res.getStringArray(R.array.languages_quran_keys);
        String[] names = res.getStringArray(R.array.languages_quran);
        List<String> translations = new ArrayList<>();
        // keys and names are parallel arrays. A translation counts as downloaded when its
        // PREF_QURAN_DOWNLOADED_<key> flag is true.
        for (int i = 1; i < keys.length; i++) {
            if (preferences.getBoolean(String.format("PREF_QURAN_DOWNLOADED_%s", keys[i]), false))
                translations.add(names[i]);
        }

        // The surah count is the length of surat_type. With no downloads, join gives an empty
        // value on the last line.
        String text = String.format(line, getString(R.string.quran_info_surats), numberFormat.format(types.length)) + "\n"
                + String.format(line, getString(R.string.quran_info_ayas), numberFormat.format(ayaCount)) + "\n"
                + String.format(line, getString(R.string.surat_mekka_type), numberFormat.format(types.length - medinan)) + "\n"
                + String.format(line, getString(R.string.surat_medina_type), numberFormat.format(medinan)) + "\n"
                + String.format(line, getString(R.string.quran_info_translations), TextUtils.join(", ", translations));
        ((TextView) view.findViewById(R.id.quran_info_text)).setText(text);
        return view;
    }
}
