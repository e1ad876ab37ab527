package app.rentavia.ui;

import static app.rentavia.ui.SuppSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import app.rentavia.ui.SuppSupport.SpeedMediaPlayer;
import app.settings.SupplicationCategory;
import app.util.FileUtils;
import inc.com.youbo.invocationsquotidiennes.main.TestSupport;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.service.PlayerService;
import inc.com.youbo.invocationsquotidiennes.pro.R;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = SpeedMediaPlayer.class)
public class SupplicationAudioTest {

    private static ShadowMediaPlayer player;

    private static void fakeMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    @Test
    public void categoryAudioIsDownloadedAndPlayedByTheServiceWithRepeatAndSpeed() throws Exception {
        Context context = returningUser();
        seed(context, SupplicationCategory.NIGHT);
        TestSupport.startServer(context);
        TestSupport.giveFreeSpace(context);
        fakeMedia();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        layout(main);
        tapTile(main, "Night");

        // Play asks whether to download; yes fetches the item's files from the server.
        shadowOf(main).clickMenuItem(R.id.action_play);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Application app = (Application) context;
        waitFor("the player service", () -> shadowOf(app).peekNextStartedService() != null);
        File audio = new File(FileUtils.getAudioDir(context));
        for (int i = 1; i <= 8; i++) {
            assertEquals(new File("stubs/server-data/sleep_" + i + ".mp3").length(),
                    new File(audio, "sleep_" + i + ".mp3").length());
        }

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("inc.youbo.playerservice.FOREGROUND", start.getAction());
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1);
        layout(main);
        assertEquals(DataSource.toDataSource(new File(audio, "sleep_1.mp3").getAbsolutePath()), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(12821, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        View shown = notification.bigContentView.apply(context, null);
        assertEquals("Remembrance before sleeping 1/8",
                ((TextView) shown.findViewById(R.id.player_subtitle)).getText().toString());
        assertEquals("Remembrance before sleeping 1/8", ((TextView) main.findViewById(R.id.title)).getText().toString());

        // The repeat button asks the service for the next mode; the speed button changes the speed.
        main.findViewById(R.id.fab_repeat).performClick();
        Intent repeat = shadowOf(app).getNextStartedService();
        assertEquals("inc.youbo.playerservice.REPEAT", repeat.getAction());
        service.withIntent(repeat).startCommand(0, 2);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("PREF_REPEAT_DAILY_RENTAVIA", 0));
        assertEquals("2", ((TextView) main.findViewById(R.id.repeat_value)).getText().toString());
        main.findViewById(R.id.fab_speed).performClick();
        assertEquals(1.5f, SpeedMediaPlayer.lastSpeed, 0f);
        assertEquals("x1.5", ((TextView) main.findViewById(R.id.speed_value)).getText().toString());

        // The daily playback limit is off (not test mode): nothing is counted.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("LIMIT_PLAYBACK_MINUTES"));
    }
}
