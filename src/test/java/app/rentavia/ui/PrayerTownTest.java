package app.rentavia.ui;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.preference.Preference;

import com.google.android.libraries.places.widget.Autocomplete;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.util.PrayerTimesCalculator;
import app.util.PrayerUtils;
import inc.com.youbo.invocationsquotidiennes.main.activity.CityChooserActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.SettingsActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the town from the offline lists, from GPS, from the Places stand-in; stored, and the times follow. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = PrayerTownTest.JeddahGeocoder.class)
public class PrayerTownTest {

    /** The host's geocoder service, which finds Jeddah wherever it is asked. */
    @Implements(Geocoder.class)
    public static class JeddahGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.US);
            address.setLocality("Jeddah");
            address.setCountryName("Saudi Arabia");
            address.setCountryCode("SA");
            return Collections.singletonList(address);
        }
    }

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    private SettingsActivity settings;
    private PrayerSettingsFragment fragment;

    @Before
    public void setUp() throws Exception {
        PrayerTestSupport.townAt(ctx, 1.0, true);
        ShadowPausedAsyncTask.overrideExecutor(PrayerTestSupport::runAndWait);
        settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(ctx, SettingsActivity.class)
                .putExtra("FRAGMENT_KEY", ctx.getString(R.string.key_pray_time_screen))).setup().get();
        ShadowLooper.idleMainLooper();
        fragment = (PrayerSettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @After
    public void tearDown() {
        PrayerTestSupport.restoreZone();
    }

    @Test
    public void offlineCountryAndCityLists() {
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShadowActivity.IntentForResult request = chooseTown(R.id.choose_address_mannual);
        CityChooserActivity chooser = Robolectric.buildActivity(CityChooserActivity.class, request.intent).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = chooser.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(indexOf(list, "Saudi Arabia"));
        ShadowLooper.idleMainLooper();
        list = chooser.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(indexOf(list, "Mecca"));
        ShadowLooper.idleMainLooper();
        assertTrue(chooser.isFinishing());
        shadowOf(settings).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        ShadowLooper.idleMainLooper();

        assertStoredTown(21.4225, 39.8262, "Mecca, Saudi Arabia");
    }

    @Test
    public void gpsLocation() {
        LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        chooseTown(R.id.choose_address_gps);
        ShadowActivity.PermissionsRequest asked = shadowOf(settings).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        int[] granted = new int[asked.requestedPermissions.length];
        settings.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        ShadowLooper.idleMainLooper();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(21.5433);
        fix.setLongitude(39.1728);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        ShadowLooper.idleMainLooper();

        assertStoredTown(21.5433, 39.1728, "Jeddah, Saudi Arabia");
    }

    @Test
    public void placesAutocomplete() {
        ShadowActivity.IntentForResult request = chooseTown(R.id.choose_address_mannual);
        assertEquals(Autocomplete.ACTION, request.intent.getAction());
        shadowOf(settings).receiveResult(request.intent, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(Autocomplete.EXTRA_LATITUDE, 21.5433).putExtra(Autocomplete.EXTRA_LONGITUDE, 39.1728));
        ShadowLooper.idleMainLooper();

        assertStoredTown(21.5433, 39.1728, "Jeddah, Saudi Arabia");
    }

    private ShadowActivity.IntentForResult chooseTown(int button) {
        fragment.findPreference(ctx.getString(R.string.key_choose_town)).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(settings).getNextStartedActivityForResult();
    }

    /** Town stored; Saudi Arabia's automatic settings applied; the day's times shown are the new town's. */
    private void assertStoredTown(double latitude, double longitude, String name) {
        assertEquals(PrayerUtils.joinDoubles(latitude, longitude), prefs.getString(ctx.getString(R.string.key_choose_town), null));
        assertEquals(name, prefs.getString(ctx.getString(R.string.key_chosen_town_default_name), null));
        assertEquals("SA", prefs.getString(ctx.getString(R.string.key_chosen_country_code), null));
        assertEquals("4", prefs.getString(ctx.getString(R.string.key_calc_method), null));
        assertEquals("1:0:1:1:1:-1", prefs.getString(ctx.getString(R.string.key_manual_change_prayer), null));
        String[] times = PrayerTimesCalculator.computePrayerTimes(new Date(), latitude, longitude, 4, 0, Arrays.asList(1, 0, 1, 1, 1, -1));
        Preference summary = fragment.findPreference(ctx.getString(R.string.key_prayer_time_resume));
        assertEquals(PrayerUtils.getPrayerTimeSummary(ctx, times, ctx.getResources()), summary.getSummary().toString());
        assertEquals(name, fragment.findPreference(ctx.getString(R.string.key_choose_town)).getSummary().toString());
    }

    private static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String itemName = item instanceof CountryChooserFragment.Country
                    ? ((CountryChooserFragment.Country) item).getName() : ((CityChooserFragment.City) item).getName();
            if (name.equals(itemName)) return i;
        }
        throw new AssertionError(name + " not listed");
    }
}
