package app.quran;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.util.AppHelper;
import inc.com.youbo.invocationsquotidiennes.main.activity.SuratDetailActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.SuratNoteActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class QuranReadingTest {

    /** Surah 112 as the index opens it, with the fr_h translation chosen, once its ayas are shown. */
    static ActivityController<SuratDetailActivity> openSurah(Context context, int surah) throws Exception {
        ActivityController<SuratDetailActivity> controller = Robolectric.buildActivity(
                SuratDetailActivity.class, AppHelper.createSuratIntent(context, surah)).setup();
        RecyclerView list = controller.get().findViewById(R.id.list_ayas_cards);
        QuranTests.waitUntil(() -> list.getChildCount() > 2
                && !((TextView) list.getChildAt(1).findViewById(R.id.translation)).getText().toString().isEmpty());
        return controller;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void surahShowsArabicTransliterationAndTranslationAndKeepsTheLastAya() throws Exception {
        Context context = QuranTests.returningUser(true);
        QuranTests.seedQuran(context);
        QuranTests.prefs().edit().putString(context.getString(R.string.key_language_quran), "fr_h").commit();
        ActivityController<SuratDetailActivity> controller = openSurah(context, 112);
        SuratDetailActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.list_ayas_cards);

        assertEquals(context.getString(R.string.bismillah_text), text(list.getChildAt(0), R.id.text));
        View aya1 = list.getChildAt(1);
        assertEquals("قُلْ هُوَ اللَّهُ أَحَدٌ", text(aya1, R.id.text));
        assertEquals("1", text(aya1, R.id.number));
        assertTrue(text(aya1, R.id.transliteration).startsWith("Qul huwa"));
        assertTrue(text(aya1, R.id.translation).startsWith("Dis"));
        assertTrue(((TextView) activity.findViewById(R.id.custom_toolbar_title)).getText().toString().contains("Al-Ikhlas"));

        list.scrollBy(0, list.getChildAt(0).getHeight() + aya1.getHeight() + 1);
        ShadowLooper.idleMainLooper();
        controller.pause();
        assertEquals(6223, QuranTests.prefs().getInt(context.getString(R.string.key_quran_last_aya), -2));
    }

    @Test
    public void ayaBookmarkFavouriteNoteShareAndNextPrevious() throws Exception {
        Context context = QuranTests.returningUser(true);
        QuranTests.seedQuran(context);
        QuranTests.prefs().edit().putString(context.getString(R.string.key_language_quran), "fr_h").commit();
        SuratDetailActivity activity = openSurah(context, 112).get();
        RecyclerView list = activity.findViewById(R.id.list_ayas_cards);

        list.getChildAt(1).findViewById(R.id.aya_bookmark).performClick();
        assertEquals(6222, QuranTests.prefs().getInt("BOOKMARK_AYA", -1));
        ShadowLooper.idleMainLooper();
        list.getChildAt(1).findViewById(R.id.aya_bookmark).performClick();
        assertEquals(-1, QuranTests.prefs().getInt("BOOKMARK_AYA", 0));

        ShadowLooper.idleMainLooper();
        list.getChildAt(1).findViewById(R.id.aya_favorite).performClick();
        QuranTests.waitUntil(() -> QuranTests.db(db -> db.quranDao().getAyaById(6222).favorite) == 1);

        list.getChildAt(2).findViewById(R.id.aya_note).performClick();
        Intent noteIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SuratNoteActivity.class.getName(), noteIntent.getComponent().getClassName());
        SuratNoteActivity note = Robolectric.buildActivity(SuratNoteActivity.class, noteIntent).setup().get();
        ((EditText) note.findViewById(R.id.notes_detail_content)).setText("to learn");
        note.findViewById(R.id.notes_detail_validate).performClick();
        QuranTests.waitUntil(note::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
        assertEquals("to learn", QuranTests.db(db -> db.quranDao().getAyaById(6223).note));
        shadowOf(activity).receiveResult(noteIntent, Activity.RESULT_OK, shadowOf(note).getResultIntent());

        list.getChildAt(1).findViewById(R.id.aya_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("قُلْ هُوَ اللَّهُ أَحَدٌ\n" + text(list.getChildAt(1), R.id.translation) + "\nQul huwa Allahu ahadun",
                shared.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.next_button).performClick();
        assertEquals(113, shadowOf(activity).getNextStartedActivity().getIntExtra("DETAIL_SURAT_NUMBER", 0));
        assertTrue(activity.isFinishing());
        activity.findViewById(R.id.prev_button).performClick();
        assertEquals(111, shadowOf(activity).getNextStartedActivity().getIntExtra("DETAIL_SURAT_NUMBER", 0));
    }

    @Test
    public void choosingATranslationNotDownloadedFetchesThenShowsIt() throws Exception {
        Context context = QuranTests.returningUser(true);
        QuranTests.seedQuran(context);
        SuratDetailActivity activity = Robolectric.buildActivity(SuratDetailActivity.class,
                AppHelper.createSuratIntent(context, 112)).setup().get();
        ListView drawer = activity.findViewById(R.id.drawer_list);
        drawer.getAdapter().getView(2, null, drawer).findViewById(R.id.regular_item_container).performClick();
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        languages.getListView().performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        QuranDownloadTest.runStartedService(context);
        ShadowLooper.idleMainLooper();

        assertEquals("en_aa", QuranTests.prefs().getString(context.getString(R.string.key_language_quran), null));
        assertTrue(QuranTests.prefs().getBoolean("PREF_QURAN_DOWNLOADED_en_aa", false));
        RecyclerView list = activity.findViewById(R.id.list_ayas_cards);
        QuranTests.waitUntil(() -> list.getChildCount() > 1
                && text(list.getChildAt(1), R.id.translation).startsWith("Say"));
    }
}
