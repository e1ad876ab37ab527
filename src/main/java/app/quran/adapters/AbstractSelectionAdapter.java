/*
 * Shows supplication entries as cards in a RecyclerView. setRentavia supplies the rows. Each bind
 * reads the texts from the AyaLists that buildPagerData returns, at the index that dataIndex
 * picks. Text sizes and the font are read from preferences once, in the constructor, and applied
 * when each holder is created. Taps go out through SelectionListener: share, play or stop,
 * favourite toggle, and opening the detail screen. The mark* calls rebind every row, so the play
 * and pause icons follow the player state.
 */
package app.quran.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.player.AudioPlayer;
import app.ayah.model.AyaLists;
import app.database.entity.SupplicationEntry;
import app.util.AppHelper;
import app.util.AppUtils;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * List of supplication entries shown as cards. The texts come from the AyaLists of
 * buildPagerData: indexed by the entry's supplicationId, or by the row position when
 * cacheEnabled (lists built entry by entry, as for the favourites).
 */
public abstract class AbstractSelectionAdapter extends RecyclerView.Adapter<AbstractSelectionAdapter.SelectionViewHolder> {

    /**
     * Callbacks that the cards fire. The adapter never changes favourites or playback itself; it
     * only reports them here. The boolean returned by onPlay is not read in this file.
     */
    public interface SelectionListener {
        void onShare(String title, String text);
        boolean onPlay(List<String> files, int index);
        void onDayChanged(int number, int supplicationId, int type);
        void onDayStateChanged(SupplicationEntry entry, int dayState);
        void launchIntent(Intent intent);
        void stop();
    }

    /**
     * Looks up every card view once, when the holder is created, so that binding only sets values.
     */
    public static class SelectionViewHolder extends RecyclerView.ViewHolder {
        TextView headerView;
        TextView textView;
        TextView translationView;
        TextView transliterationView;
        TextView referenceView;
        Button counterButton;
        ImageView playButton;
        ImageView favoriteButton;
        ImageView shareButton;

        SelectionViewHolder(@NonNull View itemView) {
            super(itemView);
            headerView = itemView.findViewById(R.id.selection_header);
            textView = itemView.findViewById(R.id.selection_text);
            translationView = itemView.findViewById(R.id.selection_translation);
            transliterationView = itemView.findViewById(R.id.selection_transliteration);
            referenceView = itemView.findViewById(R.id.selection_reference);
            counterButton = itemView.findViewById(R.id.selection_counter);
            playButton = itemView.findViewById(R.id.selection_play);
            favoriteButton = itemView.findViewById(R.id.selection_favorite);
            shareButton = itemView.findViewById(R.id.selection_share);
        }
    }

    final Context context;
    final SelectionListener listener;
    final int titleRes;
    final int sectionId;
    final int supplicationType;
    /**
     * Rows in display order. Each row's supplicationId, or its position when cacheEnabled is set,
     * selects the texts to show.
     */
    List<SupplicationEntry> items = new ArrayList<>();
    /**
     * When true, rows are looked up by position, and the flag is also passed to the detail intent
     * as its isFavourite argument.
     */
    boolean cacheEnabled = false;
    final NumberFormat numberFormat = NumberFormat.getInstance();
    private final int textSize;
    private final int translationTextSize;
    private final Typeface typeface;

    AbstractSelectionAdapter(Context context, SelectionListener listener, int titleRes,
                             boolean isRtl, int sectionId, int supplicationType) {
        this.context = context;
        this.listener = listener;
        this.titleRes = titleRes;
        this.sectionId = sectionId;
        this.supplicationType = supplicationType;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Resources res = context.getResources();
        // The preference stores an index into text_sizes_values_keys, with 0 (the first size) as
        // the default, so the stored value must be a valid index into that array. The translation
        // size at the next line works the same way.
        textSize = res.getIntArray(R.array.text_sizes_values_keys)[preferences.getInt(
                res.getString(R.string.key_supplication_size_int), 0)];
        translationTextSize = res.getIntArray(R.array.text_translation_sizes_values_keys)[preferences.getInt(
                res.getString(R.string.key_supplication_translation_size_int), 0)];
        // The font choice is stored as a numeric string, with "1" as the default. getFontByIndex
        // returns null when the asset cannot be loaded, and onCreateViewHolder checks for that
        // null.
        typeface = AppHelper.getFontByIndex(context, Integer.parseInt(preferences.getString(
                res.getString(R.string.key_supplication_font), "1")));
    }

    /**
     * Returns null here. buildPagerData and getCurrentItem pass this value on unchanged.
     */
    public AyaLists getSelection() {
        return null;
    }

    public void setSelection(AyaLists selection) {
        onSourceChanged(selection);
    }

    public AyaLists buildPagerData() {
        return getSelection();
    }

    /**
     * Empty here. It is called whenever the rows or the source lists change (setRentavia,
     * onSourceChanged, reset).
     */
    void invalidateCache() {
    }

    public void onSourceChanged(AyaLists lists) {
        invalidateCache();
    }

    public void reset() {
        invalidateCache();
    }

    /**
     * The lists of the shown entries; their file names are what the play action plays.
     */
    public AyaLists getCurrentItem() {
        return buildPagerData();
    }

    public void setRentavia(List<SupplicationEntry> rentavia) {
        // A null list becomes an empty one. Otherwise the caller's own list object is kept, so
        // later changes to it appear after the next notify.
        items = rentavia == null ? new ArrayList<>() : rentavia;
        invalidateCache();
        notifyDataSetChanged();
    }

    /**
     * For example, a row at position 2 with supplicationId 17 reads index 2 when cacheEnabled is
     * set and index 17 otherwise.
     */
    int dataIndex(SupplicationEntry entry, int position) {
        return cacheEnabled ? position : entry.supplicationId;
    }

    /**
     * An index past the end gives null, so a shorter list, such as an empty translation list, just
     * hides its view. The index must not be negative.
     */
    private static String at(List<String> list, int index) {
        return index < list.size() ? list.get(index) : null;
    }

    /**
     * Null or empty text sets GONE, so the hidden view takes no space in the card.
     */
    private static void showText(TextView view, String text) {
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        view.setText(text);
    }

    /**
     * Every mark* method rebinds all rows, so each card reads the playing state from AudioPlayer
     * again.
     */
    public void markPaused(int position) {
        notifyDataSetChanged();
    }

    public void markReady() {
        notifyDataSetChanged();
    }

    public void markResumed() {
        notifyDataSetChanged();
    }

    public void markPrepared() {
        notifyDataSetChanged();
    }

    public void markStateChanged() {
        notifyDataSetChanged();
    }

    public void markReleased() {
        notifyDataSetChanged();
    }

    public void markStopped() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SelectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout is inflated with attachToRoot false because the RecyclerView attaches the
        // item view itself.
        SelectionViewHolder holder = new SelectionViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.abstract_selection_adapter, parent, false));
        // Sizes are in sp and are set only when a holder is created, so a changed size preference
        // only affects holders created later.
        holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        holder.translationView.setTextSize(TypedValue.COMPLEX_UNIT_SP, translationTextSize);
        holder.transliterationView.setTextSize(TypedValue.COMPLEX_UNIT_SP, translationTextSize);
        if (typeface != null) {
            holder.textView.setTypeface(typeface);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull SelectionViewHolder holder, int position) {
        // The lists are fetched again on every bind, and all texts come from the same index so
        // they stay in step.
        final SupplicationEntry entry = items.get(position);
        final AyaLists data = buildPagerData();
        final int index = dataIndex(entry, position);
        // The header text comes from getAudioUrls. The header view is hidden just below, but the
        // title is still used in the share subject.
        final String title = at(data.getAudioUrls(), index);
        final String text = at(data.getArabicTexts(), index);
        final String translation = at(data.getTranslations(), index);
        final String transliteration = at(data.getNotes(), index);
        final String reference = at(data.getSurahNames(), index);

        holder.headerView.setVisibility(View.GONE);
        holder.headerView.setText(title);
        holder.textView.setText(text);
        showText(holder.translationView, translation);
        showText(holder.transliterationView, transliteration);
        showText(holder.referenceView, reference);
        // Hidden in this base card; DailyRentaviaAdapter makes it visible again.
        holder.counterButton.setVisibility(View.GONE);

        // A favourite value of 0 shows the outlined icon. A tap only asks the listener for the
        // flipped value (0 becomes 1, anything else becomes 0); the icon changes only when the row
        // is bound again.
        holder.favoriteButton.setImageResource(entry.favorite == 0
                ? R.drawable.ic_favorite_border_black_24dp : R.drawable.ic_favorite_black_24dp);
        holder.favoriteButton.setOnClickListener(v ->
                listener.onDayStateChanged(entry, entry.favorite == 0 ? 1 : 0));

        // The share subject is the title, then " # ", then supplicationId + 1 in the locale's
        // digits, so id 4 becomes "# 5".
        holder.shareButton.setOnClickListener(v -> listener.onShare(
                title + " # " + numberFormat.format(entry.supplicationId + 1),
                AppUtils.buildShareText(context.getResources(), text, translation, transliteration, reference)));

        // The playing state is read once, at bind time. A click therefore stops the player if the
        // row was playing when bound, and otherwise plays the whole file list starting at this
        // index.
        final boolean playing = AudioPlayer.getInstance(context).isSupplicationPlayingAt(supplicationType, index);
        // INVISIBLE rather than GONE keeps the button's space, so cards without audio keep the
        // same layout.
        holder.playButton.setVisibility(TextUtils.isEmpty(at(data.getFileNames(), index)) ? View.INVISIBLE : View.VISIBLE);
        holder.playButton.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play_arrow);
        holder.playButton.setOnClickListener(v -> {
            if (playing) {
                listener.stop();
            } else {
                listener.onPlay(data.getFileNames(), index);
            }
        });

        // The position is read when the click happens, because the row may have moved since it was
        // bound. RecyclerView reports NO_POSITION (-1) for a row that has been removed.
        holder.itemView.setOnClickListener(v -> listener.launchIntent(
                AppHelper.createSupplicationDetailIntent(context, cacheEnabled, false,
                        holder.getAdapterPosition(), titleRes, entry.type, sectionId)));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
