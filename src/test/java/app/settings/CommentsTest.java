/*
 * Checks the comments screen, sharing, rating and the launch prompts of MainActivity by driving
 * the drawer, menu items and settings under Robolectric with a paused looper. Started intents are
 * read from the activity shadows, and chosen unwraps a chooser to the intent it offers. The
 * shown() helper gathers dialogs, keeps the last one in the field shown and resets the shadow's
 * list, so each check sees only new dialogs. The prompt test edits the counters launch_count,
 * date_firstlaunch and notif_dontshowagain directly between launches to reach each prompt.
 */
package app.settings;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.concurrent.TimeUnit;

import inc.com.youbo.invocationsquotidiennes.main.activity.*;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static app.settings.SettingsTestSupport.*;
import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Comments by e-mail, sharing and rating the app; the prompts and the ads that stay as the code has them. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CommentsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The store URI for the app's own package; both the rate button and the accepted rate prompt
     * must open it.
     */
    private final Uri store = Uri.parse("market://details?id=" + context.getPackageName());

    @Before
    public void setUp() throws Exception {
        returningUser(context);
    }

    /** The intent offered by a chooser. */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Returns the intent wrapped in EXTRA_INTENT, which is what any app picked in the chooser
        // would receive.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private void assertSharesTheAppLink(Intent chooser) {
        Intent share = chosen(chooser);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // endsWith lets any text come before the link; only its tail is fixed.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(context.getString(R.string.link_share)));
    }

    @Test
    public void commentIsSentAsAnEmailWithItsSubject() {
        MainActivity main = main();
        // Drawer row 12 opens the comments screen, as the title check shows.
        drawer(main, 12);
        assertEquals(context.getString(R.string.drawer_item_comments), main.getSupportActionBar().getTitle().toString());
        shadowOf(main).clickMenuItem(R.id.send_comment);
        assertEquals(context.getString(R.string.comments_send_empty_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // No app can send the mail: only then is the comment said not sent.
        ((EditText) main.findViewById(R.id.comments_comment_text)).setText("Very useful");
        shadowOf(main).clickMenuItem(R.id.send_comment);
        assertEquals(context.getString(R.string.comments_send_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        // A resolver entry for SEND of message/rfc822 gives the package manager a mail app. After
        // it, the same click must show no toast and start a chooser.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "mail.app.Compose";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mail);
        int toasts = ShadowToast.shownToastCount();
        shadowOf(main).clickMenuItem(R.id.send_comment);
        assertEquals(toasts, ShadowToast.shownToastCount());
        Intent email = chosen(shadowOf(main).getNextStartedActivity());
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{context.getString(R.string.mail_user_email)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The body is the typed text followed by a newline.
        assertEquals("Very useful\n", email.getStringExtra(Intent.EXTRA_TEXT));
        String subject = email.getStringExtra(Intent.EXTRA_SUBJECT);
        // Matched as a pattern: any text after the escaped bracket up to a slash, then the device
        // SDK level, then a fixed tail.
        assertTrue(subject, subject.matches("App comments \\[.*/" + Build.VERSION.SDK_INT + "~84-EN~P56X52X8]"));
    }

    @Test
    public void shareOpensTheChooserWithTheAppLinkAndRateTheStoreListing() {
        MainActivity main = main();
        // Drawer row 13 shares at once; the share button on the comments screen must give the same
        // intent.
        assertSharesTheAppLink(drawer(main, 13));
        drawer(main, 12);
        main.findViewById(R.id.share_button).performClick();
        assertSharesTheAppLink(shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.rate_button).performClick();
        assertEquals(store, shadowOf(main).getNextStartedActivity().getData());

        // without Play services the drawer's last row, rate, is dropped
        assertNotEquals(ConnectionResult.SUCCESS, GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context));
        ListView drawer = main.findViewById(R.id.left_drawer);
        String[] rows = context.getResources().getStringArray(R.array.drawer_list_items);
        assertEquals(rows.length - 1, drawer.getAdapter().getCount());

        SettingsActivity settings = openSettings();
        click(settings, R.string.key_share_app);
        // The share preference shows a list dialog with two ways; only position 1, which opens the
        // share chooser, is checked here.
        ListView ways = dialog().getListView();
        assertEquals(2, ways.getAdapter().getCount());
        ways.performItemClick(null, 1, 1);
        // Idling runs the dialog's click handler before the started activity is read.
        ShadowLooper.idleMainLooper();
        assertSharesTheAppLink(shadowOf(settings).getNextStartedActivity());
    }

    /** The messages of the dialogs shown since the last call; the last dialog is kept in shown. */
    private AlertDialog shown;

    /**
     * Iterates in showing order, so the field ends as the latest dialog. The reset keeps the next
     * call from counting the same dialogs again.
     */
    private List<String> shown() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown = (AlertDialog) dialog;
            messages.add(message(shown));
        }
        ShadowDialog.reset();
        return messages;
    }

    @Test
    public void noAdsNoRewardedVideoAndTheRemindersPromptsComeAfterTheirCounts() {
        String battery = context.getString(R.string.notification_may_not_work);
        MainActivity main = main();
        assertNull(main.findViewById(R.id.adView));
        // The launch shows only the battery warning; its negative button must store
        // notif_dontshowagain.
        assertEquals(List.of(battery), shown());
        press(shown, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs().getBoolean("notif_dontshowagain", false));

        main.onPlaybackLimitReached();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), shown());
        // Reaching the playback limit offers no rewarded video and leaves no stored minutes
        // behind.
        assertFalse(prefs().contains("LIMIT_PLAYBACK_MINUTES"));

        // the rate prompt: the fifth launch, eight days after the first
        prefs().edit().putLong("launch_count", 3).commit();
        // With the count set to 3 this launch is the fourth and shows nothing. The next launch is
        // the fifth, and backdating date_firstlaunch by nine days passes the eight-day rule, so
        // the rate prompt appears.
        main();
        assertEquals(List.of(), shown());
        prefs().edit().putLong("date_firstlaunch", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(9)).commit();
        main = main();
        assertEquals(List.of(context.getString(R.string.alert_dialog_rate_message)), shown());
        press(shown, DialogInterface.BUTTON_POSITIVE);
        assertEquals(store, shadowOf(main).getNextStartedActivity().getData());
        // Once accepted, the rate prompt does not return on the following launch.
        main();
        assertEquals(List.of(), shown());

        // an exemption from battery optimisation keeps its prompt away
        prefs().edit().putBoolean("notif_dontshowagain", false).commit();
        // With notif_dontshowagain cleared again, only the battery optimisation exemption keeps
        // the warning away.
        shadowOf(context.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(context.getPackageName(), true);
        main();
        assertEquals(List.of(), shown());
    }
}
