/*
 * Feeds a ViewPager with one SupplicationFragment per supplication entry. setItems fills a set of
 * parallel lists, either through per-entry lookups in favourite mode or from a single
 * loadRentaviaForSlot call otherwise, then updates the host title and refreshes the pages. getItem
 * packs the values for a position into the fragment's arguments. instantiateItem styles and binds
 * each fragment and records it by position, so notifyDataSetChanged can refresh them and mark the
 * one matching the host's selected id as active. setItems must run before any page is created,
 * because the lists start out null.
 */
package app.quran.adapters;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.ayah.model.AyaLists;
import app.ayah.model.AyaLocation;
import app.database.entity.SupplicationEntry;
import app.settings.SupplicationCategory;
import app.rentavia.ui.SupplicationFragment;
import app.util.AppHelper;
import app.util.RtlHelper;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class SupplicationPagerAdapter extends FragmentPagerAdapter {

    /**
     * The host receives the title text and supplies the current page index and the selected id.
     */
    public interface PagerHost {
        void setTitle(String title);
        int getSelectedId();
        int getPosition();
    }

    private Context context;
    private PagerHost host;
    private boolean isDaily;

    private NumberFormat numberFormat;
    private int itemCount;
    
    private boolean isRtl = false;

    private ArrayList<String> chosenTexts;
    private ArrayList<String> texts;
    private ArrayList<String> transliterations;
    private ArrayList<String> typeTexts;
    private ArrayList<String> audios;
    private ArrayList<String> references;
    private ArrayList<Integer> ids;
    private ArrayList<Integer> favourites;

    private boolean isFavourite;
    private int translationTextSize;
    private int sectionId;
    private int playDrawableId;
    private int pauseDrawableId;
    private int primaryColor;
    private int translationSize;
    private int arabicSize;
    private int textColor;
    private String title;
    private boolean transliterationActive;

    /**
     * Live fragments keyed by position, added in instantiateItem and removed in destroyItem.
     */
    private SparseArray<SupplicationFragment> fragments;

    private List<SupplicationEntry> items = new ArrayList<>();

    /**
     * Fragments fetch their entry by position through this source; it returns null only while
     * items is empty.
     */
    private SupplicationFragment.DataSource itemSource = new SupplicationFragment.DataSource() {
        @Override
        public SupplicationEntry getSupplication(int position) {
            return items.size() > 0 ? items.get(position) : null;
        }
    };

    public SupplicationPagerAdapter(Context context, @NonNull FragmentManager fragmentManager,
                                    PagerHost hostImpl, int playId, int pauseId, int translationSize, int arabicSize,
                                    int chosenColor, int fav, boolean transliteration, boolean isDaily,
                                    boolean isFavourite, int translationTextSize, int sectionId, String title) {
        super(fragmentManager);
        fragments = new SparseArray<>();
        this.context = context;
        this.isDaily = isDaily;
        this.isFavourite = isFavourite;
        this.isRtl = RtlHelper.isRtl(context.getResources());

        this.translationTextSize = translationTextSize;
        this.sectionId = sectionId;
        this.playDrawableId = playId;
        this.pauseDrawableId = pauseId;
        this.translationSize = translationSize;
        this.arabicSize = arabicSize;
        this.textColor = chosenColor;
        this.primaryColor = fav;
        this.title = title;
        this.transliterationActive = transliteration;
        this.host = hostImpl;
        this.numberFormat = NumberFormat.getInstance();
    }

    /**
     * Rebuilds every parallel list from items, in entry order: ids from supplicationId, favourites
     * from the entry type, texts from Arabic texts, chosenTexts from translations, audios from
     * transliterations, transliterations from notes, typeTexts from audio URLs and references from
     * surah names.
     */
    private void buildLists() {
        texts = new ArrayList<>();
        chosenTexts = new ArrayList<>();
        audios = new ArrayList<>();
        transliterations = new ArrayList<>();
        ids = new ArrayList<>();
        favourites = new ArrayList<>();
        typeTexts = new ArrayList<>();
        references = new ArrayList<>();
        // A local cache, created on each call and keyed by the location's aya value, so each
        // source is loaded at most once per build.
        SparseArray<AyaLists> cache = new SparseArray<>();

        for (int i = 0; i < items.size(); i++) {
            SupplicationEntry entry = items.get(i);
            final int supplicationId = entry.supplicationId;
            final int typeId = entry.type;
            // Every entry type must map to a category here, because the lookup result is used
            // directly.
            AyaLocation loc = SupplicationCategory.findByItemId(typeId).findItem(typeId);
            int listId = loc.getAya();

            if (cache.indexOfKey(listId) < 0) {
                cache.put(listId, AppHelper.loadSupplicationList(context, loc));
            }
            AyaLists lists = cache.get(listId);

            ids.add(supplicationId);
            favourites.add(typeId);
            texts.add(lists.getArabicTexts().get(supplicationId));
            // chosenTexts stays empty when a source has no translations. Notes and surah names get
            // null placeholders instead, which keeps transliterations and references aligned by
            // index.
            if (!lists.getTranslations().isEmpty()) {
                chosenTexts.add(lists.getTranslations().get(supplicationId));
            }
            audios.add(lists.getTransliterations().get(supplicationId));
            if (!lists.getNotes().isEmpty()) {
                transliterations.add(lists.getNotes().get(supplicationId));
            } else {
                transliterations.add(null);
            }
            typeTexts.add(lists.getAudioUrls().get(supplicationId));
            if (!lists.getSurahNames().isEmpty()) {
                references.add(lists.getSurahNames().get(supplicationId));
            } else {
                references.add(null);
            }
        }
    }

    public ArrayList<String> getAudios() {
        return audios;
    }

    @NonNull
    @Override
    public SupplicationFragment getItem(int position) {
        // Optional strings are put only when their list is non-empty, so for an empty list the
        // fragment receives no key at all.
        SupplicationFragment fragment = SupplicationFragment.newInstance(position, itemSource);
        Bundle args = new Bundle();
        args.putString("SUPP_TEXT", texts.get(position));
        if (!transliterations.isEmpty()) {
            args.putString("SUPP_TRANSLITERATED_TEXT", transliterations.get(position));
        }
        if (!chosenTexts.isEmpty()) {
            args.putString("SUPP_CHOSEN_TEXT", chosenTexts.get(position));
        }
        // The shown number is one-based, so position 0 displays as 1.
        args.putInt("SUPP_NUMBER", position + 1);
        args.putBoolean("TRANSLITERATION_ACTIVE", transliterationActive);
        args.putInt("SUPP_FAV", favourites.get(position));
        args.putInt("SUPP_ID", ids.get(position));
        args.putBoolean("SUPP_IS_FAV", isFavourite);
        args.putBoolean("SUPP_IS_DAILY", isDaily);
        args.putString("SUPP_TYPE_TEXT", typeTexts.get(position));
        args.putString("SUPP_AUDIO", audios.get(position));
        if (!references.isEmpty()) {
            args.putString("SUPP_REFERENCE", references.get(position));
        }
        args.putInt("PLAY_DRAWABLE_ID", playDrawableId);
        args.putInt("PAUSE_DRAWABLE_ID", pauseDrawableId);

        args.putBoolean("IS_RTL", isRtl);
        args.putInt("SIZE_TRANSLATION", translationSize);
        args.putInt("SIZE_ARABIC", arabicSize);
        args.putInt("TEXT_COLOR", textColor);
        args.putInt("PRIMARY_COLOR", primaryColor);

        fragment.setArguments(args);
        return fragment;
    }

    public SupplicationFragment getFragment(int position) {
        // Returns null for a page that is not currently instantiated.
        return fragments.get(position);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removed before the superclass tears the page down, so notifyDataSetChanged only reaches
        // fragments that are still live.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public void setItems(List<SupplicationEntry> items) {
        // In favourite mode the lists are built from the entries. Otherwise they come from the
        // slot source found through translationTextSize and sectionId, and items only sets the
        // page count.
        this.items = items;

        if (isFavourite) {
            buildLists();
        } else {
            SupplicationCategory cat = SupplicationCategory.findByItemId(translationTextSize);
            AyaLists lists = AppHelper
                    .loadRentaviaForSlot(context, cat, sectionId);
            this.chosenTexts = lists.getTranslations();
            this.texts = lists.getArabicTexts();
            this.transliterations = lists.getNotes();
            this.audios = lists.getTransliterations();
            this.favourites = lists.getSuratNumbers();
            this.ids = lists.getAyaNumbers();
            this.typeTexts = lists.getAudioUrls();
            this.references = lists.getSurahNames();
        }
        // The title count comes from ids, while getCount uses items.size().
        itemCount = ids.size();
        updateTitle();
        notifyDataSetChanged();
    }

    /**
     * Numbers use the default locale's NumberFormat. For example, itemCount 5 with host position 2
     * passes the title, "3" and "5" to the format string; with one or zero items the plain title
     * is shown.
     */
    public void updateTitle() {
        String currentPosition = numberFormat.format(host.getPosition() + 1);
        String displayCount = numberFormat.format(itemCount);
        if (itemCount > 1) {
            String updatedTitle =
                    String.format(context.getResources()
                                    .getString(R.string.detail_supplication_title_format),
                            title, currentPosition, displayCount);
            host.setTitle(updatedTitle);
        } else {
            host.setTitle(title);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The superclass may return a fragment the FragmentManager still holds for this position,
        // so styling and binding are reapplied on every call.
        SupplicationFragment fragment = (SupplicationFragment) super
                .instantiateItem(container, position);
        fragment.applyStyle(primaryColor, textColor, playDrawableId, pauseDrawableId);
        fragment.bind(position, itemSource);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void notifyDataSetChanged() {
        // The superclass notification runs first. Then every tracked fragment reloads, and only
        // the one whose position equals host.getSelectedId() is marked active.
        super.notifyDataSetChanged();
        int selectedId = host.getSelectedId();
        for (int i = 0; i < fragments.size(); i++) {
            int fragmentId = fragments.keyAt(i);
            SupplicationFragment fragment = fragments.valueAt(i);
            fragment.refresh();
            if (selectedId == fragmentId) {
                fragment.setActive();
            } else {
                fragment.setInactive();
            }
        }
    }

}
