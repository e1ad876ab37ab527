/*
 * Checks the help screen opened from drawer row 11, with its FAQ web page and walkthrough, its
 * offline state, and the legal information screen opened from settings. The FAQ test starts a
 * local server through TestSupport and really fetches the loaded URL, so that URL must serve HTML.
 * The offline test removes the active network instead.
 */
package app.settings;

import android.app.Application;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.InputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import inc.com.youbo.invocationsquotidiennes.main.TestSupport;
import inc.com.youbo.invocationsquotidiennes.main.activity.*;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static app.settings.SettingsTestSupport.*;
import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Help (the FAQ page, the walkthrough) and the legal information. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HelpTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        returningUser(context);
    }

    private HelpActivity openHelp() {
        return start(HelpActivity.class, drawer(main(), 11));
    }

    @Test
    public void helpShowsTheServersFaqPageAndTheWalkthroughWithItsDots() throws Exception {
        TestSupport.startServer(context);
        HelpActivity help = openHelp();
        assertEquals(context.getString(R.string.drawer_item_help), help.getTitle().toString());
        String url = shadowOf((WebView) help.findViewById(R.id.help_webview)).getLastLoadedUrl();
        // The FAQ URL is the server_host_faq pattern filled with the language code, "en" under the
        // default qualifiers.
        assertEquals(String.format(context.getString(R.string.server_host_faq), "en"), url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // try-with-resources closes the stream; the body only has to contain an opening html tag.
        try (InputStream in = connection.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<html"));
        }
        assertEquals(View.GONE, help.findViewById(R.id.no_connection_textview).getVisibility());

        help.findViewById(R.id.walkthrough_btn).performClick();
        // The walkthrough only shows after the looper runs the click's work.
        ShadowLooper.idleMainLooper();
        assertEquals(context.getString(R.string.walkthrough), help.getTitle().toString());
        ViewPager pager = help.findViewById(R.id.help_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(context.getString(R.string.help_read_listen_title),
                text(pager.getChildAt(0), R.id.help_fragment_title));
        // Moving to page 2 without animation, then drawing the indicator on a shadowed canvas,
        // records every circle drawn.
        pager.setCurrentItem(2, false);
        Canvas canvas = new Canvas();
        help.findViewById(R.id.help_pager_indicator).draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // Four outline dots plus the filled one make five circles; the fifth shares its centre
        // with the third, the dot for page 2.
        assertEquals("four dots and the filled one", 5, drawn.getCirclePaintHistoryCount());
        assertEquals(drawn.getDrawnCircle(2).centerX, drawn.getDrawnCircle(4).centerX, 0.01);
    }

    @Test
    public void withoutConnectionTheFaqSaysSo() {
        // A null active network makes the help screen load no URL, show the offline message and
        // raise a toast.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        HelpActivity help = openHelp();
        assertNull(shadowOf((WebView) help.findViewById(R.id.help_webview)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, help.findViewById(R.id.no_connection_textview).getVisibility());
        assertEquals(context.getString(R.string.error_message_no_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void legalInformationShowsItsTextWithTheYear() {
        SettingsActivity settings = openSettings();
        click(settings, R.string.key_legal_info_screen);
        LegalInfoActivity legal = start(LegalInfoActivity.class, shadowOf(settings).getNextStartedActivity());
        assertEquals(context.getString(R.string.screen_legal_info), legal.getTitle().toString());
        // The title string is formatted with the current calendar year.
        assertEquals(context.getString(R.string.legal_terms_title, Calendar.getInstance().get(Calendar.YEAR)),
                text(legal, R.id.legal_terms_title));
    }
}
