/*
 * Drives the surah screen end to end under Robolectric, after QuranTests has loaded the Arabic
 * text and the fr_h translation from the local server. The first test opens surah 112 and follows
 * one visit through the shown rows, bookmark, favorite, a note written on the note screen and
 * handed back, sharing, the last aya saved on pause, and the next and previous buttons. The second
 * test picks a translation that is not yet downloaded from the drawer, runs the download service
 * by hand and waits for its text. With the looper paused, each step that posts work is followed by
 * an idle or a waitFor poll.
 */
package app.quran;

import android.app.Activity;
import android.content.*;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.*;

import app.util.AppHelper;
import inc.com.youbo.invocationsquotidiennes.main.activity.*;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static app.quran.QuranTests.*;
import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * In PAUSED looper mode, posted main-thread work runs only when the test idles the looper or polls
 * with waitFor, so the order of clicks and idles below matters.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class QuranReadingTest {

    @Test
    public void aSurahShowsItsAyasWhichCanBeMarkedNotedSharedAndKeepsTheLastAya() throws Exception {
        Context context = returningUser(true);
        seedQuran(context);
        // Set before the activity is built so the rows show the seeded French translation that the
        // assertions expect.
        prefs().edit().putString(context.getString(R.string.key_language_quran), "fr_h").commit();
        ActivityController<SuratDetailActivity> controller = Robolectric.buildActivity(
                SuratDetailActivity.class, AppHelper.createSuratIntent(context, 112)).setup();
        SuratDetailActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.list_ayas_cards);
        // Ayas arrive in the background, so this waits for more than two children and for a
        // non-empty translation in row 1, because the rows can appear before their text.
        waitFor(() -> list.getChildCount() > 2 && !text(list.getChildAt(1), R.id.translation).isEmpty());

        // Row 0 is the bismillah header, so aya N sits at child index N.
        assertEquals(context.getString(R.string.bismillah_text), text(list.getChildAt(0), R.id.text));
        View aya1 = list.getChildAt(1);
        // The four fields are joined with '|' so a single comparison shows which field differs.
        assertEquals("قُلْ هُوَ اللَّهُ أَحَدٌ|1|Qul huwa Allahu ahadun|Dis : Il est Dieu, Unique.", text(aya1, R.id.text) + "|"
                + text(aya1, R.id.number) + "|" + text(aya1, R.id.transliteration) + "|" + text(aya1, R.id.translation));
        assertEquals("112. Al-Ikhlas", text(activity, R.id.custom_toolbar_title));

        aya1.findViewById(R.id.aya_bookmark).performClick();
        // A first click stores the aya's database id, 6222 for 112:1 here, as getAyaById confirms
        // below, and a second click stores -1, which is read with a default of 0 so that a missing
        // key fails.
        assertEquals(6222, prefs().getInt("BOOKMARK_AYA", -1));
        // Idling lets the adapter rebind after each change, so the row is looked up again instead
        // of reusing aya1.
        ShadowLooper.idleMainLooper();
        list.getChildAt(1).findViewById(R.id.aya_bookmark).performClick();
        assertEquals(-1, prefs().getInt("BOOKMARK_AYA", 0));
        ShadowLooper.idleMainLooper();
        list.getChildAt(1).findViewById(R.id.aya_favorite).performClick();
        // The favorite flag is written off the main thread, so the database is polled until it
        // reads 1.
        waitFor(() -> db(db -> db.quranDao().getAyaById(6222).favorite) == 1);

        // Child 2 is the second aya, id 6223, which is where the note must be saved.
        list.getChildAt(2).findViewById(R.id.aya_note).performClick();
        // Robolectric only records the started note screen, so the activity is built from the
        // captured intent.
        Intent noteIntent = shadowOf(activity).getNextStartedActivity();
        SuratNoteActivity note = Robolectric.buildActivity(SuratNoteActivity.class, noteIntent).setup().get();
        ((EditText) note.findViewById(R.id.notes_detail_content)).setText("to learn");
        note.findViewById(R.id.notes_detail_validate).performClick();
        waitFor(note::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
        assertEquals("to learn", db(db -> db.quranDao().getAyaById(6223).note));
        // The note's result is handed back to the surah screen as the platform would on return.
        shadowOf(activity).receiveResult(noteIntent, Activity.RESULT_OK, shadowOf(note).getResultIntent());

        list.getChildAt(1).findViewById(R.id.aya_share).performClick();
        // Sharing goes through a chooser, and the intent it wraps in EXTRA_INTENT carries the
        // Arabic, the translation and then the transliteration, one per line.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("قُلْ هُوَ اللَّهُ أَحَدٌ\nDis : Il est Dieu, Unique.\nQul huwa Allahu ahadun",
                shared.getStringExtra(Intent.EXTRA_TEXT));

        // Scrolling one pixel past the header and the first aya puts the second aya first, so
        // pausing saves 6223 as the last aya, read with a default of -2 that no saved value
        // matches.
        list.scrollBy(0, list.getChildAt(0).getHeight() + list.getChildAt(1).getHeight() + 1);
        ShadowLooper.idleMainLooper();
        controller.pause();
        assertEquals(6223, prefs().getInt(context.getString(R.string.key_quran_last_aya), -2));

        // Next and previous start surahs 113 and 111 and finish this screen; its views still take
        // the second click after the finish call.
        activity.findViewById(R.id.next_button).performClick();
        assertEquals(113, shadowOf(activity).getNextStartedActivity().getIntExtra("DETAIL_SURAT_NUMBER", 0));
        assertTrue(activity.isFinishing());
        activity.findViewById(R.id.prev_button).performClick();
        assertEquals(111, shadowOf(activity).getNextStartedActivity().getIntExtra("DETAIL_SURAT_NUMBER", 0));
    }

    @Test
    public void choosingATranslationNotDownloadedFetchesThenShowsIt() throws Exception {
        Context context = returningUser(true);
        seedQuran(context);
        SuratDetailActivity activity = Robolectric.buildActivity(SuratDetailActivity.class,
                AppHelper.createSuratIntent(context, 112)).setup().get();
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // Builds drawer row 2 through the adapter and clicks its container, which opens the dialog
        // listing translations.
        drawer.getAdapter().getView(2, null, drawer).findViewById(R.id.regular_item_container).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric only records started services, so QuranDownloadTest.runStartedService runs
        // the download here.
        QuranDownloadTest.runStartedService(context);
        ShadowLooper.idleMainLooper();

        assertEquals("en_aa", prefs().getString(context.getString(R.string.key_language_quran), null));
        // A successful download saves the language and sets that translation's own downloaded
        // flag.
        assertTrue(prefs().getBoolean("PREF_QURAN_DOWNLOADED_en_aa", false));
        RecyclerView list = activity.findViewById(R.id.list_ayas_cards);
        waitFor(() -> list.getChildCount() > 1 && text(list.getChildAt(1), R.id.translation).equals("Say: He is God, the One."));
    }
}
