/*
 * Lists every surah in a RecyclerView, optionally preceded by one row that resumes reading at the
 * last saved aya. setLastAya decides whether that row exists: when it does, getItemCount grows by
 * one, getItemViewType gives type 0 at position 0, and onBindViewHolder and the click handler
 * shift positions back by one to index the per-surah arrays. Names, types and aya counts come from
 * parallel arrays indexed by surah number minus one, and which ones are shown depends on whether
 * the system language matches the given default language. Tapping a row opens the reader at that
 * surah or aya and brings an existing reader to the front.
 */
package app.quran.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.database.entity.ArabicAya;
import app.util.AppHelper;
import app.util.LocaleManager;
import app.util.ViewHolderUtils;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.text.NumberFormat;

public class SuratAdapter extends RecyclerView.Adapter<SuratAdapter.SuratViewHolder> {

    /**
     * Null means there is no resume row; it is set only through setLastAya.
     */
    private ArabicAya lastAya = null;
    private String[] suratNames;
    private String[] transliterations;
    private String[] arabicNames;
    /**
     * Parallel to the name arrays, so index 0 holds the aya count of surah 1.
     */
    private int[] ayaCounts;
    private String typeFormat;
    private String ayaPlaceholder;
    /**
     * Each entry picks one of the two surahTypeNames, so its values must be 0 or 1.
     */
    private int[] surahTypes;
    private String[] surahTypeNames;
    private boolean isDefaultLanguage;
    /**
     * Formats numbers with the digits of the default locale.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance();
    private Typeface quranTypeface;
    private Context context;

    public SuratAdapter(Context context, String defaultLanguage, String[] surahTransliterations,
                        String[] arabicNames, int[] ayaCounts) {
        this.context = context;
        Resources resources = context.getResources();
        this.suratNames = resources.getStringArray(R.array.surat_names);
        this.transliterations = surahTransliterations;
        this.arabicNames = arabicNames;
        String currentLanguage = LocaleManager.getInstance(context).getSystemLanguage();
        this.isDefaultLanguage = TextUtils.equals(currentLanguage, defaultLanguage);
        this.ayaCounts = ayaCounts;
        this.typeFormat = resources.getString(R.string.parenthesis_string);
        this.ayaPlaceholder = resources.getString(R.string.surat_aya_placeholder);
        this.surahTypes = resources.getIntArray(R.array.surat_type);
        this.surahTypeNames = new String[]{resources.getString(R.string.surat_type_0),
                resources.getString(R.string.surat_type_1)};

        // The font preference is stored as a numeric string with "1" as the default; a non-numeric
        // stored value makes parseInt throw.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        String fontId = sharedPreferences.getString(
                context.getString(R.string.key_font_quran), "1");
        int quranFont = Integer.parseInt(fontId);
        this.quranTypeface = AppHelper.getBundledFont(this.context, quranFont);
    }

    public class SuratViewHolder extends RecyclerView.ViewHolder {
        private View cardView;
        private TextView surahNameView;
        private TextView surahNumberView;
        private TextView transliterationView;
        private TextView typeCountView;
        private TextView lastAyaText;

        private SuratViewHolder(View itemView) {
            super(itemView);
            lastAyaText = itemView.findViewById(R.id.last_aya_text);
            // Only the resume-row layout contains last_aya_text, so finding it tells the two
            // layouts apart.
            if (lastAyaText != null) {
                View lastAyaContainer = itemView.findViewById(R.id.last_aya_container);
                // lastAya is checked when the holder is created; type 0 holders are only created
                // while lastAya is set, and the listener reads lastAya again at click time.
                if (lastAya != null) {
                    lastAyaContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent quranReader = AppHelper.createSuratAyaIntent(context,
                                    lastAya.suratNumber, lastAya.ayaNumber);
                            quranReader.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            context.startActivity(quranReader);
                        }
                    });
                }
            } else {
                this.surahNameView = itemView.findViewById(R.id.surat_name);
                if (quranTypeface != null) {
                    this.surahNameView.setTypeface(quranTypeface);
                }

                this.surahNumberView = itemView.findViewById(R.id.surat_number);
                this.transliterationView = itemView.findViewById(R.id.surat_transliteration);
                this.typeCountView = itemView.findViewById(R.id.surat_translation_type_count);
                this.cardView = itemView.findViewById(R.id.card_view);
                this.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Turns the adapter position into a one-based surah number: without the
                        // resume row, position 0 is surah 1, so one is added; with it, the resume
                        // row takes position 0 and position 1 already is surah 1.
                        int position = ViewHolderUtils.getSafePosition(SuratViewHolder.this);
                        if (lastAya == null) {
                            position += 1;
                        }
                        Intent quranReader = AppHelper.createSuratIntent(context, position);
                        quranReader.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        context.startActivity(quranReader);
                    }
                });
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull SuratViewHolder suratViewHolder, int position) {
        if (getItemViewType(position) == 0) {
            if (lastAya != null) {
                // The aya number is localised with numberFormat and put into the placeholder
                // together with the surah name.
                String translatedAyaNumber = numberFormat.format(lastAya.ayaNumber);
                int suratNumber = lastAya.suratNumber;
                // Same language choice as the surah rows: the transliteration in the default
                // language, the Arabic name otherwise.
                String transliteration = isDefaultLanguage ?
                        transliterations[suratNumber - 1] : arabicNames[suratNumber - 1];
                suratViewHolder.lastAyaText.setText(String.format(ayaPlaceholder,
                        transliteration, translatedAyaNumber));
            }
        } else {
            // Removes the resume row's shift, so adapter position 1 reads array index 0, which is
            // surah 1.
            if (lastAya != null) {
                position -= 1;
            }
            int surahNumber = position + 1;
            String surahIdentity = AppHelper.identity(this.transliterations[position]);
            suratViewHolder.surahNameView.setText(surahIdentity);
            suratViewHolder.surahNumberView.setText(numberFormat.format(surahNumber));
            String type;
            String secondTitle;
            // In the default language the second line shows the transliteration and the type name;
            // otherwise it shows the Arabic name, with the suratNames entry as the type text.
            if (isDefaultLanguage) {
                type = surahTypeNames[surahTypes[position]];
                secondTitle = transliterations[position];
            } else {
                type = suratNames[position];
                secondTitle = arabicNames[position];
            }
            suratViewHolder.transliterationView.setText(secondTitle);
            // typeFormat joins the type text and the localised aya count of this surah.
            suratViewHolder.typeCountView.setText(String.format(typeFormat, type,
                    numberFormat.format(ayaCounts[position])));
        }
    }

    @NonNull
    @Override
    public SuratViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // View type 0 inflates the resume row; any other type inflates the surah card.
        return new SuratViewHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(type == 0 ? R.layout.quran_regular_last_aya_item_layout : R.layout.quran_surat_layout, viewGroup, false));
    }

    /**
     * Adding or removing the resume row moves every other row, so the whole list is redrawn; null
     * removes the row.
     */
    public void setLastAya(ArabicAya last) {
        lastAya = last;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // N surah names give N rows, or N + 1 when the resume row is present.
        return lastAya == null ? suratNames.length : suratNames.length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 && lastAya != null ? 0 : 1;
    }
}
