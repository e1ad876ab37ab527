/*
 * Checks the three ways of choosing the prayer town from the settings screen: the offline country
 * and city lists, a GPS fix, and an autocomplete result. Each path starts at chooseTown, which
 * opens the town dialog and presses one of its buttons; the started screen is either built from
 * the recorded intent or answered at once with receiveResult, while GPS goes through the
 * permission request and a simulated fix. assertStoredTown then checks the same outcome for all
 * three, and the geocoder shadow supplies the name for the two paths that bring only coordinates.
 */
package app.rentavia.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.google.android.libraries.places.widget.Autocomplete;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Date;

import app.util.PrayerTimesCalculator;
import app.util.PrayerUtils;
import inc.com.youbo.invocationsquotidiennes.main.activity.CityChooserActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The town from the offline lists, from GPS, from the Places stand-in; stored, and the times follow. */
@Config(shadows = PrayerTestBase.JeddahGeocoder.class)
public class PrayerTownTest extends PrayerTestBase {

    /**
     * Opened fresh for every test; settings, its host activity, records the starts and permission
     * requests the town dialog makes.
     */
    private PrayerSettingsFragment fragment;
    private Activity settings;

    @Before
    public void setUp() throws Exception {
        townAt(1.0, true);
        fragment = prayerSettings();
        settings = fragment.getActivity();
    }

    @Test
    public void offlineCountryAndCityLists() {
        // With no active network the manual button starts CityChooserActivity; with one it starts
        // autocomplete, as placesAutocomplete shows.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShadowActivity.IntentForResult request = chooseTown(R.id.choose_address_mannual);
        ActivityController<CityChooserActivity> controller = Robolectric.buildActivity(CityChooserActivity.class, request.intent).setup();
        pick(controller.get(), "Saudi Arabia");
        // Turned while the cities show, they are listed again.
        CityChooserActivity chooser = controller.recreate().get();
        // The recreated chooser reloads its list; idling lets that finish before pick searches it.
        ShadowLooper.idleMainLooper();
        pick(chooser, "Mecca");
        // Picking a city finishes the chooser with its result, delivered on the next line.
        assertTrue(chooser.isFinishing());
        shadowOf(settings).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        ShadowLooper.idleMainLooper();
        // The name differs from the geocoder's Jeddah, so it comes from the offline list.
        assertStoredTown(21.4225, 39.8262, "Mecca, Saudi Arabia");
    }

    @Test
    public void gpsLocation() {
        LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        chooseTown(R.id.choose_address_gps);
        // The GPS button first asks for fine location.
        ShadowActivity.PermissionsRequest asked = shadowOf(settings).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Grants at application level and then calls the callback by hand with zeroes, which is
        // PERMISSION_GRANTED, for every permission asked.
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        settings.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        ShadowLooper.idleMainLooper();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(21.5433);
        fix.setLongitude(39.1728);
        // Stamped with the current time, so the fix is recent.
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        // Only coordinates come from the fix; the name is the geocoder shadow's answer.
        assertStoredTown(21.5433, 39.1728, "Jeddah, Saudi Arabia");
    }

    @Test
    public void placesAutocomplete() {
        ShadowActivity.IntentForResult request = chooseTown(R.id.choose_address_mannual);
        // The result carries only coordinates; the name again comes from the geocoder shadow.
        assertEquals(Autocomplete.ACTION, request.intent.getAction());
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(Autocomplete.EXTRA_LATITUDE, 21.5433).putExtra(Autocomplete.EXTRA_LONGITUDE, 39.1728));
        ShadowLooper.idleMainLooper();
        assertStoredTown(21.5433, 39.1728, "Jeddah, Saudi Arabia");
    }

    private ShadowActivity.IntentForResult chooseTown(int button) {
        fragment.findPreference(key(R.string.key_choose_town)).performClick();
        ShadowLooper.idleMainLooper();
        // Idling first lets the dialog show; idling after lets the click start its activity or
        // permission request.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        // The GPS path ignores this return value.
        return shadowOf(settings).getNextStartedActivityForResult();
    }

    /** Town stored; Saudi Arabia's automatic settings applied; the day's times shown are the new town's. */
    private void assertStoredTown(double latitude, double longitude, String name) {
        assertEquals(PrayerUtils.joinDoubles(latitude, longitude), prefs.getString(key(R.string.key_choose_town), null));
        assertEquals(name, prefs.getString(key(R.string.key_chosen_town_default_name), null));
        assertEquals("SA", prefs.getString(key(R.string.key_chosen_country_code), null));
        assertEquals("4", prefs.getString(key(R.string.key_calc_method), null));
        assertEquals("1:0:1:1:1:-1", prefs.getString(key(R.string.key_manual_change_prayer), null));
        // Expected times for the new town with method 4 and the same six offsets as the stored
        // string.
        String[] times = PrayerTimesCalculator.computePrayerTimes(new Date(), latitude, longitude, 4, 0, Arrays.asList(1, 0, 1, 1, 1, -1));
        assertEquals(PrayerUtils.getPrayerTimeSummary(ctx, times, ctx.getResources()),
                fragment.findPreference(key(R.string.key_prayer_time_resume)).getSummary().toString());
        // The town preference's summary shows the stored name.
        assertEquals(name, fragment.findPreference(key(R.string.key_choose_town)).getSummary().toString());
    }

    private static void pick(Activity chooser, String name) {
        ListView list = chooser.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every item must be a Country or a City; the name is read from whichever it is.
            Object item = list.getAdapter().getItem(i);
            if (name.equals(item instanceof CountryChooserFragment.Country
                    ? ((CountryChooserFragment.Country) item).getName() : ((CityChooserFragment.City) item).getName())) {
                shadowOf(list).performItemClick(i);
                // Lets the click take effect, showing the city list or finishing the chooser,
                // before returning.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails the test when no row has that name.
        throw new AssertionError(name + " not listed");
    }
}
