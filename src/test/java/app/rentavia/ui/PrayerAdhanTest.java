package app.rentavia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import inc.com.youbo.invocationsquotidiennes.main.activity.AdhanChoiceActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.SettingsActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PrayerAdhanTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        PrayerTestSupport.restoreZone();
    }

    /** Job 5: a sound per prayer from the settings' adhan choice, previewed when picked, saved on OK. */
    @Test
    public void adhanChosenPreviewedAndSaved() throws Exception {
        PrayerTestSupport.townAt(ctx, 1.0, true);
        ShadowPausedAsyncTask.overrideExecutor(PrayerTestSupport::runAndWait);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(ctx, SettingsActivity.class)
                .putExtra("FRAGMENT_KEY", ctx.getString(R.string.key_pray_time_screen))).setup().get();
        ShadowLooper.idleMainLooper();
        PrayerSettingsFragment fragment = (PrayerSettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        fragment.findPreference(ctx.getString(R.string.key_adhan_choice)).performClick();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        Activity adhan = Robolectric.buildActivity(AdhanChoiceActivity.class, request.intent).setup().get();
        String[] sounds = ctx.getResources().getStringArray(R.array.prayer_notifications);
        ListView list = adhan.findViewById(android.R.id.list);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(sounds[2], secondLine(list, 0));
        assertEquals(sounds[0], secondLine(list, 1));

        shadowOf(list).performItemClick(3);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 4, 4);
        ShadowLooper.idleMainLooper();
        ShadowMediaPlayer preview = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, preview.getState());
        assertEquals("android.resource://" + ctx.getPackageName() + "/raw/adhan_madinah", preview.getSourceUri().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowMediaPlayer.State.STOPPED, preview.getState());
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(ctx).getInt("ASR_ACTIVATION", -1));
        assertEquals(sounds[4], secondLine(list, 3));
    }

    private static String secondLine(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(android.R.id.text2)).getText().toString();
    }
}
