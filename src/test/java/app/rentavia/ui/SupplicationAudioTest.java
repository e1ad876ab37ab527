/*
 * Drives the app's audio paths from end to end under Robolectric. A category screen's play item
 * downloads that category's files from a local stub server and hands them to PlayerService. The
 * results are read from the shadow player and from the speed that SpeedMediaPlayerShadow records.
 * Started services and activities are taken from the application shadow and built by hand with
 * Robolectric controllers, so each step runs only when the test drives it. One test feeds
 * PlayerService a fixed file list directly, to trace its repeat and navigation rules without any
 * screen or download.
 */
package app.rentavia.ui;

import static app.rentavia.ui.SuppSupport.*;
import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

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

import app.audio.player.AudioPlayer;
import app.settings.SupplicationCategory;
import app.util.FileUtils;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.service.DownloadAudioService;
import inc.com.youbo.invocationsquotidiennes.main.service.PlayerService;
import inc.com.youbo.invocationsquotidiennes.pro.R;

/**
 * The main looper is paused, so posted callbacks wait until the main looper is idled; asserting
 * straight after a click without idling would see the old state. SpeedMediaPlayerShadow is
 * installed for every test here, so the last speed set on a player can be read back.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = SpeedMediaPlayerShadow.class)
public class SupplicationAudioTest {

    /** A returning user with the category seeded, the local server and the media players; its tile tapped. */
    private static MainActivity openCategory(Context context, SupplicationCategory category, String tile) throws Exception {
        // Everything the screen uses is prepared before start() builds the activity, and the tile
        // tap comes last so the category opens against that state.
        seed(context, category);
        startServer(context);
        giveFreeSpace(context);
        fakeMedia();
        MainActivity main = start();
        tapTile(main, tile);
        return main;
    }

    @Test
    public void categoryAudioIsDownloadedAndPlayedByTheServiceWithRepeatAndSpeed() throws Exception {
        Context context = returningUser();
        Application app = (Application) context;
        MainActivity main = openCategory(context, SupplicationCategory.NIGHT, "Night");

        // Play asks whether to download; yes fetches the item's files from the server.
        shadowOf(main).clickMenuItem(R.id.action_play);
        // confirm() answers the download question with yes, which is what fetches the item's files
        // before the service is asked to play.
        confirm();
        // peekNextStartedService leaves the intent queued, so getNextStartedService below still
        // returns this same start request.
        waitFor(null, "the player service", () -> shadowOf(app).peekNextStartedService() != null);
        File audio = new File(FileUtils.getAudioDir(context));
        // Each of the eight files, sleep_1.mp3 through sleep_8.mp3, must match the stub server's
        // copy in byte length; the stub paths are relative to the working directory.
        for (int i = 1; i <= 8; i++) {
            assertEquals(new File("stubs/server-data/sleep_" + i + ".mp3").length(), new File(audio, "sleep_" + i + ".mp3").length());
        }
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("inc.youbo.playerservice.FOREGROUND", start.getAction());
        // The service is built from the captured intent rather than started by the framework;
        // create() followed by startCommand with start id 1 runs the FOREGROUND request once.
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1);
        layout(main);
        // The first file of the list is loaded from the audio directory, not streamed, because the
        // download finished first.
        assertEquals(DataSource.toDataSource(new File(audio, "sleep_1.mp3").getAbsolutePath()), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(12821, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground notification must carry the ongoing flag; a zero result here means it
        // could be dismissed while playing.
        assertNotEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        // The expanded RemoteViews are inflated into a real view so their text can be read, and
        // the same view is clicked later to follow the notification body.
        View shown = notification.bigContentView.apply(context, null);
        // The subtitle and the screen title both show entry 1 of 8, so the service and the
        // activity agree on the position.
        assertEquals("Remembrance before sleeping 1/8", text(shown, R.id.player_subtitle));
        assertEquals("Remembrance before sleeping 1/8", text(main, R.id.title));

        // The repeat button asks the service for the next mode; the speed button changes the speed.
        main.findViewById(R.id.fab_repeat).performClick();
        // The button does not change the mode itself; it sends a REPEAT intent, which the test
        // must deliver to the service.
        Intent repeat = shadowOf(app).getNextStartedService();
        assertEquals("inc.youbo.playerservice.REPEAT", repeat.getAction());
        // Delivered as another command to the same service: the stored mode moves from the default
        // 0 to 1, which the button shows as 2.
        service.withIntent(repeat).startCommand(0, 2);
        assertEquals(1, prefs().getInt("PREF_REPEAT_DAILY_RENTAVIA", 0));
        assertEquals("2", text(main, R.id.repeat_value));
        main.findViewById(R.id.fab_speed).performClick();
        // From the default speed, one tap sets 1.5, seen both on the player and on the label.
        assertEquals(1.5f, SpeedMediaPlayerShadow.lastSpeed, 0f);
        assertEquals("x1.5", text(main, R.id.speed_value));
        // The daily playback limit is off (not test mode): nothing is counted.
        assertFalse(prefs().contains("LIMIT_PLAYBACK_MINUTES"));

        // The notification's body brings the category's screen back, with its player.
        shown.findViewById(R.id.player_container).performClick();
        // The intent from the notification click is built into a second MainActivity, standing for
        // the user coming back from the notification.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        layout(reopened);
        // The reopened screen shows the daily fragment, still at entry 1 of 8, with its play
        // button visible.
        assertTrue(shown(reopened) instanceof DailyRentaviaFragment);
        assertEquals("Remembrance before sleeping", title(reopened));
        assertEquals("Remembrance before sleeping 1/8", text(reopened, R.id.title));
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.play_rentavia_button).getVisibility());
    }

    @Test
    public void aPagerCategorysMenuPlaysTheShownPageAndChangesTheTranslation() throws Exception {
        Context context = returningUser();
        // French is chosen first, so the later switch can be seen to remove the French text as
        // well as add the English.
        prefs().edit().putString("key_language_rentavia", "fr").commit();
        MainActivity main = openCategory(context, SupplicationCategory.HOME, "Home");
        ((ViewPager) main.findViewById(R.id.rentavia_pager)).setCurrentItem(1, false);
        // Child fragment 1 is the page just selected; the text checks below read its view.
        Fragment page = shown(main).getChildFragmentManager().getFragments().get(1);
        String french = array(context, "fr", R.array.leaving_home_rentavia)[1];
        // Each expected string is entry 1 of the item's resource array in the given locale, as
        // returned by array().
        waitFor(main, "the French translation", () -> texts(page.getView()).contains(french));

        // The action bar's translation item: English replaces French on the pages.
        Menu menu = find(main.getWindow().getDecorView(), Toolbar.class).getMenu();
        menu.performIdentifierAction(R.id.action_translation, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // Dialog position 2 is English; the page must gain the English text and lose the French
        // one.
        String english = array(context, "en", R.array.leaving_home_rentavia)[1];
        waitFor(main, "the English translation", () -> texts(page.getView()).contains(english) && !texts(page.getView()).contains(french));

        // Its play item sends the shown page's files to the player service.
        menu.performIdentifierAction(R.id.action_play, 0);
        confirm();
        waitFor(null, "the player service", () -> shadowOf((Application) context).peekNextStartedService() != null);
        Intent start = shadowOf((Application) context).getNextStartedService();
        assertEquals("inc.youbo.playerservice.FOREGROUND", start.getAction());
        File audio = new File(FileUtils.getAudioDir(context));
        // Only the shown page's two leaving_home files are sent, as absolute paths in the audio
        // directory and in order.
        assertArrayEquals(new String[]{new File(audio, "leaving_home_1.mp3").getAbsolutePath(),
                new File(audio, "leaving_home_2.mp3").getAbsolutePath()}, start.getStringArrayExtra("PLAYER_FILES"));
    }

    /**
     * Idles the main looper so queued player work runs, then checks that the given sleep file is
     * loaded and started. The /a/ paths match the fake list the service test passes in.
     */
    private static void playing(int file) {
        ShadowLooper.idleMainLooper();
        assertEquals(DataSource.toDataSource("/a/sleep_" + file + ".mp3"), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    /**
     * Sends an action by its suffix as a new command to the running service and runs what it
     * posts; every command reuses start id 2.
     */
    private static void command(ServiceController<PlayerService> service, String action) {
        service.withIntent(new Intent("inc.youbo.playerservice." + action)).startCommand(0, 2);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Ends the current track and checks that list playback is over, i.e. the service stopped at
     * the end instead of wrapping round.
     */
    private static void finishTrackAndStop(Context context) {
        player.invokeCompletionListener();
        ShadowLooper.idleMainLooper();
        assertFalse(AudioPlayer.getInstance(context).isPlayingMode(AudioPlayer.PlaybackMode.SUPPLICATION_LIST));
    }

    /**
     * Builds the service directly with eight fake paths, repeat mode 4 and speed setting 0, so no
     * activity or download is involved.
     */
    @Test
    public void serviceRepeatsEachEntryByItsModeAndStopsAtTheListsEnd() throws Exception {
        Context context = returningUser();
        // Speed setting 0 appears on the player as 0.5, as asserted after the first file starts.
        prefs().edit().putInt("PREF_REPEAT_DAILY_RENTAVIA", 4).putInt("PREF_SPEED_PLAYBACK", 0).commit();
        fakeMedia();
        String[] files = new String[8];
        for (int i = 0; i < 8; i++) files[i] = "/a/sleep_" + (i + 1) + ".mp3";
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class,
                new Intent("inc.youbo.playerservice.FOREGROUND").putExtra("PLAYER_TYPE", 1)
                        .putExtra("PLAYER_FILES", files).putExtra("SUPP_PLAYER_TITLE", R.string.detail_sleep_rentavia)
                        .putExtra("SUPP_PLAYER_SUPPLICATION", SupplicationCategory.NIGHT).putExtra("SUPP_PLAYER_TYPE", 3))
                .create().startCommand(0, 1);
        playing(1);
        assertEquals(0.5f, SpeedMediaPlayerShadow.lastSpeed, 0f);

        // Daily mode plays each entry as often as its count says (1, 1, 1, 3, 3, ...).
        for (int file : new int[]{2, 3, 4, 4, 4, 5}) {
            // Each completion moves on by the per-entry count. After file 1, files 2 and 3 play
            // once and file 4 three times, so the sixth completion lands on file 5.
            player.invokeCompletionListener();
            playing(file);
        }
        // Play pauses and resumes the same entry.
        command(service, "PLAY");
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        command(service, "PLAY");
        playing(5);
        // No repeat (the mode after daily): next and previous wrap around, the list's end stops.
        command(service, "REPEAT");
        // REPEAT from the daily mode stores 0, the no-repeat mode.
        assertEquals(0, prefs().getInt("PREF_REPEAT_DAILY_RENTAVIA", -1));
        // NEXT from 5 goes to 6, 7 and 8, then wraps round to 1.
        for (int file : new int[]{6, 7, 8, 1}) {
            command(service, "NEXT");
            playing(file);
        }
        // PREVIOUS from 1 wraps back to 8, the last entry.
        command(service, "PREVIOUS");
        playing(8);
        // With no repeat, the end of 8 stops playback rather than wrapping as NEXT did.
        finishTrackAndStop(context);
        // Twice: play starts the entry again, which plays two times before the end stops it.
        command(service, "REPEAT");
        command(service, "PLAY");
        playing(8);
        // One completion replays 8 for its second time; the completion inside finishTrackAndStop
        // then ends the list.
        player.invokeCompletionListener();
        playing(8);
        finishTrackAndStop(context);
    }

    /**
     * Downloads one row's file through DownloadAudioService, then checks that a second tap plays
     * the local file.
     */
    @Test
    public void aRowsAudioIsDownloadedWhenAskedThenPlayedFromTheFile() throws Exception {
        Context context = returningUser();
        MainActivity main = openCategory(context, SupplicationCategory.HOME, "Home");
        Fragment page = shown(main).getChildFragmentManager().getFragments().get(0);
        waitFor(main, "the row", () -> row(page, 0) != null);

        // Not downloaded yet: play asks, and "this one only" downloads the row's file.
        row(page, 0).findViewById(R.id.selection_play).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button is the "this one only" choice; idling lets the dialog's handler
        // start the download service.
        ShadowLooper.idleMainLooper();
        Intent download = shadowOf((Application) context).getNextStartedService();
        assertEquals(DownloadAudioService.class.getName(), download.getComponent().getClassName());
        // The download service is built from the captured intent, and its create and start command
        // perform the download.
        Robolectric.buildService(DownloadAudioService.class, download).create().startCommand(0, 1);
        File file = new File(FileUtils.getAudioDir(context), "entering_home_1.mp3");
        // The download counts as done only when the local file reaches the stub's size, so a
        // partly written file does not pass.
        waitFor(null, "the download", () -> file.length() == new File("stubs/server-data/entering_home_1.mp3").length());

        // The second tap finds the file on disk, so the player loads the local path without asking
        // again.
        row(page, 0).findViewById(R.id.selection_play).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }
}
