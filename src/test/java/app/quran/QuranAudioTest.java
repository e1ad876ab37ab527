package app.quran;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import app.audio.player.AudioPlayer;
import app.util.AppHelper;
import app.util.FileUtils;
import inc.com.youbo.invocationsquotidiennes.main.activity.QuranAudioDownloadActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.SuratDetailActivity;
import inc.com.youbo.invocationsquotidiennes.main.service.PlayerService;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = SpeedMediaPlayerShadow.class)
public class QuranAudioTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = QuranTests.returningUser(true);
        QuranTests.seedQuran(context);
        Field player = AudioPlayer.class.getDeclaredField("instance");
        player.setAccessible(true);
        player.set(null, null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static String[] paths(File dir, String... files) {
        return Arrays.stream(files).map(f -> new File(dir, f).getAbsolutePath()).toArray(String[]::new);
    }

    private Intent nextService() {
        return shadowOf((Application) context).getNextStartedService();
    }

    @Test
    public void playingAnAyaFetchesItThenThePlayerGoesNextPreviousRepeatAndSpeed() throws Exception {
        SuratDetailActivity activity = Robolectric.buildActivity(SuratDetailActivity.class,
                AppHelper.createSuratIntent(context, 112)).setup().get();
        RecyclerView list = activity.findViewById(R.id.list_ayas_cards);
        QuranTests.waitUntil(() -> list.getChildCount() > 2);

        list.getChildAt(2).findViewById(R.id.aya_play).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent[] started = new Intent[1];
        QuranTests.waitUntil(() -> (started[0] = nextService()) != null);
        File cache = FileUtils.getAudioCacheDirFor(context, "reciter_a");
        String[] files = {"bismillah.mp3", "112001.mp3", "112002.mp3", "112003.mp3", "112004.mp3"};
        assertArrayEquals(paths(cache, files), started[0].getStringArrayExtra("PLAYER_FILES"));
        assertEquals(2, started[0].getIntExtra("QURAN_INDEX", -1));
        assertTrue(new File(cache, "112002.mp3").length() > 0);

        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class, started[0])
                .create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        TextView title = activity.findViewById(androidx.work.R.id.title);
        assertEquals("Al-Ikhlas, aya 2", title.getText().toString());
        assertEquals(DataSource.toDataSource(started[0].getStringArrayExtra("PLAYER_FILES")[2]),
                shadowOf(player()).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());

        activity.findViewById(R.id.next_track).performClick();
        service.withIntent(nextService()).startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        assertEquals("Al-Ikhlas, aya 3", title.getText().toString());
        activity.findViewById(R.id.prev_track).performClick();
        service.withIntent(nextService()).startCommand(0, 3);
        ShadowLooper.idleMainLooper();
        assertEquals("Al-Ikhlas, aya 2", title.getText().toString());

        activity.findViewById(R.id.fab_repeat).performClick();
        service.withIntent(nextService()).startCommand(0, 4);
        ShadowLooper.idleMainLooper();
        assertEquals(1, QuranTests.prefs().getInt("PREF_REPEAT_QURAN", 0));
        assertEquals("2", ((TextView) activity.findViewById(R.id.repeat_value)).getText().toString());

        activity.findViewById(R.id.fab_speed).performClick();
        assertEquals("x1.5", ((TextView) activity.findViewById(R.id.speed_value)).getText().toString());
        assertEquals(3, QuranTests.prefs().getInt("PREF_SPEED_PLAYBACK", 0));
        assertEquals(1.5f, player().getPlaybackParams().getSpeed(), 0f);
    }

    private MediaPlayer player() throws Exception {
        Field field = AudioPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        return (MediaPlayer) field.get(AudioPlayer.getInstance(context));
    }

    @Test
    public void downloadedFilesArePlayedFirstWithoutAsking() throws Exception {
        File audio = new File(FileUtils.getAudioPath(context, "reciter_a"));
        String[] files = {"bismillah.mp3", "112001.mp3", "112002.mp3", "112003.mp3", "112004.mp3"};
        audio.mkdirs();
        for (String file : files)
            Files.write(new File(audio, file).toPath(), new byte[]{1});
        SuratDetailActivity activity = Robolectric.buildActivity(SuratDetailActivity.class,
                AppHelper.createSuratIntent(context, 112)).setup().get();

        activity.findViewById(R.id.surat_play).performClick();
        Intent started = nextService();
        assertArrayEquals(paths(audio, files), started.getStringArrayExtra("PLAYER_FILES"));
        assertEquals(0, started.getIntExtra("QURAN_INDEX", -1));
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    private static <T extends View> T findFirst(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findFirst(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void bulkDownloadOfAReciterMarksThenDeletesTheSurahs() throws Exception {
        QuranAudioDownloadActivity activity = Robolectric.buildActivity(QuranAudioDownloadActivity.class).setup().get();
        findFirst(activity.getWindow().getDecorView(), Spinner.class).setSelection(1);
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.surats_download_state);
        View fatiha = list.getChildAt(0);
        assertEquals(View.VISIBLE, fatiha.findViewById(R.id.download_check).getVisibility());
        ((CheckBox) fatiha.findViewById(R.id.download_check)).setChecked(true);
        shadowOf(activity).clickMenuItem(R.id.done);

        File audio = new File(FileUtils.getAudioPath(context, "reciter_b"));
        QuranTests.waitUntil(() -> list.getChildAt(0).findViewById(R.id.download_delete).getVisibility() == View.VISIBLE);
        assertEquals(7, audio.list().length);
        assertTrue(new File(audio, "001007.mp3").length() > 0);
        String title = ((TextView) list.getChildAt(0).findViewById(R.id.surat_name)).getText().toString();
        assertTrue(title, title.startsWith("1. Al-Fatiha ("));
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.download_check).getVisibility());

        list.getChildAt(0).findViewById(R.id.download_delete).performClick();
        QuranTests.waitUntil(() -> list.getChildAt(0).findViewById(R.id.download_check).getVisibility() == View.VISIBLE);
        assertEquals(0, audio.list().length);
    }
}
