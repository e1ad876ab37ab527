/*
 * Robolectric tests of Quran recitation. Tapping play in SuratDetailActivity gathers the track
 * files, from the download folder or fetched into a cache folder, and asks PlayerService to play
 * them. Since Robolectric only records that request, each test builds the service itself. deliver
 * then forwards every later action the app sends, and complete ends the current track. Playback is
 * checked on the MediaPlayer held by the AudioPlayer singleton, read through reflection, by its
 * data source, state and speed. A last test covers bulk download and deletion of a reciter's
 * surahs.
 */
package app.quran;

import android.app.Application;
import android.content.*;
import android.media.MediaPlayer;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import app.audio.player.AudioPlayer;
import app.util.*;
import inc.com.youbo.invocationsquotidiennes.main.activity.*;
import inc.com.youbo.invocationsquotidiennes.main.service.PlayerService;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static app.quran.QuranTests.*;
import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = SpeedMediaPlayerShadow.class)
public class QuranAudioTest {
    /**
     * Five tracks for surah 112: a bismillah track at index 0, then ayas 1 to 4, so the index into
     * this list equals the aya number.
     */
    private static final String[] IKHLAS = {"bismillah.mp3", "112001.mp3", "112002.mp3", "112003.mp3", "112004.mp3"};
    private Context context;
    /**
     * Built by each test that starts playback. deliver needs it, so it can only be called after
     * that.
     */
    private ServiceController<PlayerService> service;

    @Before
    public void setUp() throws Exception {
        context = returningUser(true);
        seedQuran(context);
        // Long tracks: the looper runs animation frames, which move the clock; the tests end tracks themselves.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
    }

    /**
     * Keeps the files' order, since PLAYER_FILES is compared as an ordered array.
     */
    private static String[] paths(File dir, String... files) {
        return Arrays.stream(files).map(f -> new File(dir, f).getAbsolutePath()).toArray(String[]::new);
    }

    /**
     * Each call takes the next recorded start request off the application's queue. Returns null
     * when none is left.
     */
    private Intent nextService() {
        return shadowOf((Application) context).getNextStartedService();
    }

    /**
     * Reads AudioPlayer's private field "player", so renaming that field breaks every playback
     * assertion. It reads null once playback has stopped.
     */
    private MediaPlayer player() throws Exception {
        Field field = AudioPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        return (MediaPlayer) field.get(AudioPlayer.getInstance(context));
    }

    private void assertPlaying(String file) throws Exception {
        // Converts the path the same way the shadow stores it, so plain file paths can be
        // compared.
        assertEquals(DataSource.toDataSource(file), shadowOf(player()).getDataSource());
    }

    /** Delivers the next action the app sent to the player service, or the one given. */
    private void deliver(String action) {
        // With null, the intent the app just sent is taken from the queue and forwarded. Otherwise
        // the action name is put after the player service's action prefix. The looper is idled so
        // the service's reaction is finished before the next check.
        Intent intent = action == null ? nextService()
                : new Intent(context, PlayerService.class).setAction("inc.youbo.playerservice." + action);
        service.withIntent(intent).startCommand(0, 2);
        ShadowLooper.idleMainLooper();
    }

    private void complete() throws Exception {
        // Fires the completion listener to end the current track by hand, since the long tracks
        // set up in setUp never end.
        shadowOf(player()).invokeCompletionListener();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playingAnAyaFetchesItThenThePlayerGoesNextPreviousRepeatAndSpeed() throws Exception {
        SuratDetailActivity activity = Robolectric.buildActivity(SuratDetailActivity.class,
                AppHelper.createSuratIntent(context, 112)).setup().get();
        RecyclerView list = activity.findViewById(R.id.list_ayas_cards);
        waitFor(() -> list.getChildCount() > 2);

        // The aya play button asks first. After the negative button, the test finds all five files
        // in the cache folder, with the requested one non-empty, and index 2 for aya 2.
        list.getChildAt(2).findViewById(R.id.aya_play).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A one-slot array lets the polling lambda both take and keep the started intent.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextService()) != null);
        File cache = FileUtils.getAudioCacheDirFor(context, "reciter_a");
        String[] files = paths(cache, IKHLAS);
        assertArrayEquals(files, started[0].getStringArrayExtra("PLAYER_FILES"));
        assertEquals(2, started[0].getIntExtra("QURAN_INDEX", -1));
        assertTrue(new File(cache, "112002.mp3").length() > 0);

        // The service is started with the app's own intent.
        service = Robolectric.buildService(PlayerService.class, started[0]).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        View panel = activity.getWindow().getDecorView();
        // The title view is looked up by the androidx.work id, which is the id the panel's title
        // resolves to here.
        assertEquals("Al-Ikhlas, aya 2", text(panel, androidx.work.R.id.title));
        assertPlaying(files[2]);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());

        // Each button only sends an intent to the service. deliver(null) passes it on, and the
        // title then follows: aya 3, then back to 2.
        activity.findViewById(R.id.next_track).performClick();
        deliver(null);
        assertEquals("Al-Ikhlas, aya 3", text(panel, androidx.work.R.id.title));
        activity.findViewById(R.id.prev_track).performClick();
        deliver(null);
        assertEquals("Al-Ikhlas, aya 2", text(panel, androidx.work.R.id.title));
        // A stored repeat value of 1 is shown as "2".
        activity.findViewById(R.id.fab_repeat).performClick();
        deliver(null);
        assertEquals(1, prefs().getInt("PREF_REPEAT_QURAN", 0));
        assertEquals("2", text(panel, R.id.repeat_value));
        // The open panel's speed button shows its icon and takes a tap at its place on the screen.
        activity.findViewById(R.id.play_quran_button).performClick();
        View speed = activity.findViewById(R.id.fab_speed);
        assertNotNull(((ImageView) speed).getDrawable());
        // The panel is given a 480 by 800 layout so the speed button has a real place on screen. A
        // down then an up event at its centre make up the tap.
        panel.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        panel.layout(0, 0, 480, 800);
        int[] at = new int[2];
        speed.getLocationInWindow(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + speed.getWidth() / 2f, at[1] + speed.getHeight() / 2f, 0));
        }
        ShadowLooper.idleMainLooper();
        // A stored speed value of 3 is shown as "x1.5" and sets the player's playback speed to
        // 1.5.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audio_manager_view).getVisibility());
        assertEquals("x1.5", text(panel, R.id.speed_value));
        assertEquals(3, prefs().getInt("PREF_SPEED_PLAYBACK", 0));
        assertEquals(1.5f, player().getPlaybackParams().getSpeed(), 0f);
    }

    @Test
    public void downloadedFilesArePlayedFirstWithoutAsking() throws Exception {
        // One-byte files in the download folder, not the cache folder, are enough for the app to
        // use them.
        File audio = new File(FileUtils.getAudioPath(context, "reciter_a"));
        audio.mkdirs();
        for (String file : IKHLAS)
            Files.write(new File(audio, file).toPath(), new byte[]{1});
        SuratDetailActivity activity = Robolectric.buildActivity(SuratDetailActivity.class,
                AppHelper.createSuratIntent(context, 112)).setup().get();

        // Surah play starts at index 0 with the downloaded paths, and no dialog appears.
        activity.findViewById(R.id.surat_play).performClick();
        Intent started = nextService();
        assertArrayEquals(paths(audio, IKHLAS), started.getStringArrayExtra("PLAYER_FILES"));
        assertEquals(0, started.getIntExtra("QURAN_INDEX", -1));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void thePlayerWrapsOnUserSkipsRepeatsAyasButNotTheBismillahAndStopsAtTheEnd() throws Exception {
        String[] files = paths(FileUtils.getAudioCacheDirFor(context, "reciter_a"), IKHLAS);
        // Builds the start request by hand: start at index 4, the last aya. The surah and aya
        // arrays run in step with the files, and aya 0 marks the bismillah.
        Intent play = new Intent(context, PlayerService.class).setAction("inc.youbo.playerservice.FOREGROUND")
                .putExtra("PLAYER_TYPE", 2).putExtra("PLAYER_FILES", files).putExtra("QURAN_INDEX", 4)
                .putExtra("QURAN_SECTION", 112).putExtra("QURAN_SURAHS", new int[]{112, 112, 112, 112, 112})
                .putExtra("QURAN_AYAS", new int[]{0, 1, 2, 3, 4});
        service = Robolectric.buildService(PlayerService.class, play).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        // Each step: a user action or the end of a track (null), then the file playing; repeat goes 2, 3, inf, 1, 2.
        String steps = "NEXT 0 PREVIOUS 4 REPEAT 4 REPEAT 4 REPEAT 4 REPEAT 4 REPEAT 4 NEXT 0 null 1 null 1 null 2 "
                + "REPEAT 2 REPEAT 2 REPEAT 2 PREVIOUS 1 PREVIOUS 0 PREVIOUS 4";
        String[] step = steps.split(" ");
        for (int i = 0; i < step.length; i += 2) {
            if (step[i].equals("null"))
                complete();
            else
                deliver(step[i]);
            // The step number in the message, i / 2, names which pair failed.
            assertEquals("step " + i / 2, DataSource.toDataSource(files[Integer.parseInt(step[i + 1])]), shadowOf(player()).getDataSource());
        }
        // Eight REPEATs end the cycle at a repeat of 1, stored as 0. With no repeat left, ending
        // the last track stops playback and the player reads null.
        assertEquals(0, prefs().getInt("PREF_REPEAT_QURAN", -1));
        complete();
        assertNull(player());
    }

    @Test
    public void bulkDownloadOfAReciterMarksThenDeletesTheSurahs() throws Exception {
        QuranAudioDownloadActivity activity = Robolectric.buildActivity(QuranAudioDownloadActivity.class).setup().get();
        // Spinner item 1 picks the reciter whose folder is checked below. Before any download, row
        // 0 shows no delete button.
        find(activity.getWindow().getDecorView(), Spinner.class).setSelection(1);
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.surats_download_state);
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.download_delete).getVisibility());
        ((CheckBox) list.getChildAt(0).findViewById(R.id.download_check)).setChecked(true);
        shadowOf(activity).clickMenuItem(R.id.done);

        File audio = new File(FileUtils.getAudioPath(context, "reciter_b"));
        // The download runs asynchronously, so the test waits for the delete button. Then seven
        // aya files exist for surah 1, the check box is hidden, and the surah name shows its
        // count.
        waitFor(() -> list.getChildAt(0).findViewById(R.id.download_delete).getVisibility() == View.VISIBLE);
        assertEquals(7, audio.list().length);
        assertTrue(new File(audio, "001007.mp3").length() > 0);
        assertTrue(text(list.getChildAt(0), R.id.surat_name).startsWith("1. Al-Fatiha ("));
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.download_check).getVisibility());

        // Deleting empties the folder and brings back the check box.
        list.getChildAt(0).findViewById(R.id.download_delete).performClick();
        waitFor(() -> list.getChildAt(0).findViewById(R.id.download_check).getVisibility() == View.VISIBLE);
        assertEquals(0, audio.list().length);
    }
}
