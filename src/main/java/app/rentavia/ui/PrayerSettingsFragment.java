/*
 * Hosts the app's settings as a preference fragment that inflates either the home layout or one of
 * seven sub-screen layouts, chosen by the "KEY_SETTINGS_SCREEN" argument. Clicks on screen keys
 * replace this fragment with a new instance that carries the clicked key, while other keys open
 * activities, dialogs, services or background tasks. Edits to shared preferences reach
 * onSharedPreferenceChanged, which refreshes summaries, reschedules alarms through an
 * AlarmReceiver helper and updates widgets. That listener is registered at the end of onResume and
 * removed in onPause. The chosen town's coordinates come from GPS, Places autocomplete or a city
 * chooser, are stored as a joined string, and drive the prayer-time lookup in PrayerTimesCache and
 * the scheduling of prayer alarms. Most methods dereference the activity field, which
 * ensureActivity fills during onCreate, onCreateView and onResume.
 */
package app.rentavia.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.snackbar.Snackbar;

import app.settings.AppThemeOption;
import app.settings.CountryWeekend;
import app.settings.SupplicationCategory;
import app.calendar.IslamicHolidays;
import app.database.entity.QuranCompletion;
import app.quran.adapters.ShareAdapter;
import app.util.AppHelper;
import app.util.CacheClearTask;
import app.util.CaliberLoadTask;
import app.util.ClearCacheTask;
import app.util.DateTimeFormatter;
import app.util.LocationFinder;
import app.util.PrayerTimesCache;
import app.util.PrayerUtils;
import app.util.QuranDownloader;
import app.util.ShareItem;
import app.util.WidgetHelper;

import inc.com.youbo.invocationsquotidiennes.main.activity.AdhanChoiceActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.AppLanguageChooserActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.CityChooserActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.ImsakIftarActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.LegalInfoActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity2;
import inc.com.youbo.invocationsquotidiennes.main.activity.ManualAdjustmentActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.QuranAudioDownloadActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.QuranCompletionActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.RangeAyaActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.RangeMushafActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.ThemeChooserActivity;
import inc.com.youbo.invocationsquotidiennes.main.alarm.AlarmReceiver;
import inc.com.youbo.invocationsquotidiennes.main.preference.NotificationPreference;
import inc.com.youbo.invocationsquotidiennes.main.preference.TimePickerDialog;
import inc.com.youbo.invocationsquotidiennes.main.preference.TimePickerPref;
import inc.com.youbo.invocationsquotidiennes.main.preference.VibrationPickerDialog;
import inc.com.youbo.invocationsquotidiennes.main.preference.VibrationPref;
import inc.com.youbo.invocationsquotidiennes.main.roomdao.AppDatabase;
import inc.com.youbo.invocationsquotidiennes.main.service.DownloadAudioService;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The settings screen of the app, also used for each of its sub-screens.
 */
public class PrayerSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Locale-aware formatter created in onAttach and used to render adjustment numbers in
     * summaries; it stays null until the fragment is attached.
     */
    private NumberFormat numberFormat;
    /**
     * Host activity cast to MainActivity2, filled lazily by ensureActivity. Most methods use it
     * without a null check, so they rely on ensureActivity having run during onCreate,
     * onCreateView or onResume.
     */
    private MainActivity2 activity;
    /**
     * Created anew for each GPS search in fetchLocation and stopped in onPause, so no location
     * callback keeps running for a screen that is no longer shown; it stays null until the first
     * search.
     */
    private LocationFinder locationFinder = null;
    /**
     * Holds the container passed to onCreateView, not the inflated list, and serves only as the
     * Snackbar anchor for the location-permission rationale. When the container is null, that
     * rationale is not shown.
     */
    private View rootView;
    /**
     * Used only as a helper for scheduling and cancelling the prayer, reminder, event and
     * countdown alarms; this fragment never registers it as a receiver.
     */
    private AlarmReceiver alarmReceiver = new AlarmReceiver();
    /**
     * Colour resolved from the theme's colorPrimaryOnClear attribute in onCreate and applied to
     * the home screen's preference icons in tintPreferenceIcon.
     */
    private int accentColor;
    /**
     * Title of whichever preference layout was inflated, captured in onCreate and pushed to the
     * activity in onCreateView, so each sub-screen shows its own title.
     */
    private CharSequence screenTitle;
    /**
     * Set only when the home layout is inflated, including the fallback for an unknown screen
     * name; only then does initPreferenceValues tint the icons.
     */
    private boolean isHomeScreen = false;
    /**
     * Dialog shown during a GPS search; it is cleared after dismissal so that hideSearchProgress
     * can run more than once without dismissing twice.
     */
    private ProgressDialog progressDialog;

    /**
     * The formatter is built here so it follows the default locale in effect at attach time. The
     * Places SDK is initialised with the application context and a key from resources before any
     * autocomplete intent can be built in onPreferenceTreeClick.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        numberFormat = NumberFormat.getInstance();
        Places.initialize(context.getApplicationContext(), getResources().getString(R.string.maps_api_key));
    }

    /**
     * Chooses the layout to inflate from the screen-name argument. Each of the seven recognised
     * keys maps to one XML layout. A missing bundle, a missing name or an unrecognised name all
     * fall back to the home layout and mark this instance as the home screen. The activity must be
     * resolved first, because the accent colour is read from its theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        ensureActivity();
        TypedValue accentColorValue = new TypedValue();
        // With resolveRefs true, a colour attribute that points at another resource is followed to
        // its final value, so data holds the colour itself.
        activity.getTheme().resolveAttribute(R.attr.colorPrimaryOnClear, accentColorValue, true);
        accentColor = accentColorValue.data;
        String screenName = null;
        if (args != null) {
            // onPreferenceTreeClick writes this argument with the clicked screen key, so the same
            // class renders the child screen.
            screenName = args.getString("KEY_SETTINGS_SCREEN");
        }
        if (screenName != null) {
            Resources res = getResources();
            if (TextUtils.equals(screenName, res.getString(R.string.key_notifications_screen))) {
                addPreferencesFromResource(R.xml.preference_rentavia_notifications_layout);
            } else if (TextUtils.equals(screenName, res.getString(R.string.key_pray_time_screen))) {
                addPreferencesFromResource(R.xml.preference_prayer_time_layout);
            } else if (TextUtils.equals(screenName, res.getString(R.string.key_quran_pref))) {
                addPreferencesFromResource(R.xml.preference_quran_layout);
            } else if (TextUtils.equals(screenName, res.getString(R.string.key_supplication_pref))) {
                addPreferencesFromResource(R.xml.preference_supplication_layout);
            } else if (TextUtils.equals(screenName, res.getString(R.string.key_audio_pref))) {
                addPreferencesFromResource(R.xml.preference_audio_layout);
            } else if (TextUtils.equals(screenName, res.getString(R.string.key_hijri_pref))) {
                addPreferencesFromResource(R.xml.preference_hijri_layout);
            } else if (TextUtils.equals(screenName, res.getString(R.string.key_notifs_pref))) {
                addPreferencesFromResource(R.xml.preference_notifications_layout);
            } else {
                // A name that matches none of the screen keys is treated like a missing one.
                addPreferencesFromResource(R.xml.preference_home_layout);
                isHomeScreen = true;
            }
        } else {
            addPreferencesFromResource(R.xml.preference_home_layout);
            isHomeScreen = true;
        }
        // Inflation happens here rather than in the empty onCreatePreferences, so the screen
        // already exists when its title is read.
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        screenTitle = preferenceScreen.getTitle();
    }

    /**
     * Limits, summaries, icon tints and visibility are set before super builds the list view, so
     * the first drawing already shows them. The container is kept only as the Snackbar anchor.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ensureActivity();
        rootView = container;
        initPreferenceValues();
        hideUnsupportedPrefs();
        activity.setTitle(screenTitle);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * The two custom preference types get their own dialog fragments, built from the preference
     * key. The target fragment is set so each dialog can report back to this fragment. Every other
     * type uses the default dialog.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof TimePickerPref) {
            TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(preference.getKey());
            timePickerDialog.setTargetFragment(this, 0);
            timePickerDialog.show(getFragmentManager(), null);
        } else if (preference instanceof VibrationPref) {
            VibrationPickerDialog vibrationPickerDialog = VibrationPickerDialog.newInstance(preference.getKey());
            vibrationPickerDialog.setTargetFragment(this, 0);
            vibrationPickerDialog.show(getFragmentManager(), null);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Removing the listener means preference writes made while paused, for example by another
     * screen on the back stack, are not handled here. The GPS search is stopped and the progress
     * dialog closed before super, so neither outlives the visible screen.
     */
    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        if (locationFinder != null) {
            locationFinder.stopLocating();
        }
        hideSearchProgress();
        super.onPause();
    }

    /**
     * Dispatches on the clicked key. Sub-screen keys open a new instance of this fragment, and the
     * other keys start activities, dialogs, a service or tasks. Keys that match nothing fall
     * through, and super is called for every click, handled or not.
     */
    @Override
    public boolean onPreferenceTreeClick(final Preference preference) {
        String key = preference.getKey();
        Resources res = getResources();
        if (TextUtils.equals(key, res.getString(R.string.key_pray_time_screen)) || TextUtils.equals(key, res.getString(R.string.key_notifications_screen))
                || TextUtils.equals(key, res.getString(R.string.key_quran_pref)) || TextUtils.equals(key, res.getString(R.string.key_supplication_pref))
                || TextUtils.equals(key, res.getString(R.string.key_audio_pref)) || TextUtils.equals(key, res.getString(R.string.key_hijri_pref))
                || TextUtils.equals(key, res.getString(R.string.key_notifs_pref))) {
            // The child replaces this fragment in the same container (getId()). The back stack
            // entry is named after the key, so Back returns to the parent screen.
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            PrayerSettingsFragment subScreenFragment = new PrayerSettingsFragment();
            Bundle fragmentArgs = new Bundle();
            fragmentArgs.putString("KEY_SETTINGS_SCREEN", key);
            subScreenFragment.setArguments(fragmentArgs);
            fragmentTransaction.replace(getId(), subScreenFragment);
            fragmentTransaction.addToBackStack(key);
            if (AppHelper.isApiAbove15()) {
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
            fragmentTransaction.commit();
        } else if (TextUtils.equals(key, res.getString(R.string.key_themes_screen))) {
            Intent chooseThemeIntent = new Intent(activity, ThemeChooserActivity.class);
            // Request code 10 is handled in onActivityResult, which stores the picked theme and
            // restarts the main activity if the theme changed.
            startActivityForResult(chooseThemeIntent, 10);
        } else if (TextUtils.equals(key, res.getString(R.string.key_language_interface))) {
            startActivity(new Intent(activity, AppLanguageChooserActivity.class));
        } else if (TextUtils.equals(key, res.getString(R.string.key_iphone_pref))) {
            // Clears the flag that onResume reads to show the notification dot on this preference.
            // apply writes asynchronously, and the dot disappears at the next onResume.
            preference.getSharedPreferences().edit().putBoolean("SHOW_IPHONE_NOTIFICATION", false).apply();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.apple.com/app/idYOUR_APP_ID")));
        } else if (TextUtils.equals(key, res.getString(R.string.key_legal_info_screen))) {
            Intent chooseCountryIntent = new Intent(activity, LegalInfoActivity.class);
            startActivity(chooseCountryIntent);
        } else if (TextUtils.equals(key, res.getString(R.string.key_notification_other_caliber))) {
            // From Android M on, an app not yet exempt from battery optimisation is first asked to
            // open the exemption settings. Cancel, an existing exemption or an older OS run
            // CaliberLoadTask at once. After the settings screen, request 11225 runs it from
            // onActivityResult, but only on RESULT_CANCELED.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                if (pm != null && !pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                    AlertDialog alertDialog = new AlertDialog.Builder(activity)
                            .setMessage(R.string.whitelist_message)
                            .setPositiveButton(R.string.dialog_preference_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // If the dedicated battery-optimisation settings screen cannot
                                    // be started, any exception falls back to the general settings
                                    // screen with the same request code.
                                    try {
                                        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                        startActivityForResult(intent, 11225);
                                    } catch (Exception e) {
                                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                        startActivityForResult(intent, 11225);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.dialog_preference_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                    CaliberLoadTask caliberLoadTask = new CaliberLoadTask(activity, true);
                                    caliberLoadTask.execute();
                                }
                            }).show();
                } else {
                    CaliberLoadTask caliberLoadTask = new CaliberLoadTask(activity, true);
                    caliberLoadTask.execute();
                }
            } else {
                CaliberLoadTask caliberLoadTask = new CaliberLoadTask(activity, true);
                caliberLoadTask.execute();
            }
        } else if (TextUtils.equals(key, res.getString(R.string.key_clear_download))) {
            // Both buttons share one listener that switches on the button id. Only the positive
            // button starts ClearCacheTask, and the negative button just closes the dialog.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            dialog.dismiss();
                            ClearCacheTask clearCacheTask = new ClearCacheTask(activity);
                            clearCacheTask.execute();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.clear_download_sure_message)
                    .setPositiveButton(R.string.dialog_preference_ok, dialogClickListener)
                    .setNegativeButton(R.string.dialog_preference_cancel, dialogClickListener).show();
        } else if (TextUtils.equals(key, res.getString(R.string.key_download_all_files))) {
            // The download runs only with a network connection. The extras ask for every file,
            // with the download forced. The service is not started again while it is already
            // running, so repeated taps launch at most one.
            boolean isNetworkConnectionAvailable = AppHelper.isNetworkConnected(activity);
            if (isNetworkConnectionAvailable) {
                Intent serviceIntent = new Intent(activity, DownloadAudioService.class);
                serviceIntent.putExtra("INTENT_DOWNLOAD_ONLY_ONE_FILE", false);
                serviceIntent.putExtra("INTENT_DOWNLOAD_FORCE_DOWNLOAD", true);
                if (!AppHelper.isServiceRunning(activity, DownloadAudioService.class)) {
                    activity.startService(serviceIntent);
                }
            } else {
                activity.showToast(res.getString(R.string.error_message_no_connection), Toast.LENGTH_LONG);
            }
        } else if (TextUtils.equals(key, res.getString(R.string.key_download_quran_files))) {
            Intent serviceIntent = new Intent(activity, QuranAudioDownloadActivity.class);
            activity.startActivity(serviceIntent);
        } else if (TextUtils.equals(key, res.getString(R.string.key_clear_cache))) {
            // This works like the download-clearing dialog above, but the positive button runs
            // CacheClearTask instead.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            dialog.dismiss();
                            CacheClearTask cacheClearTask = new CacheClearTask(activity);
                            cacheClearTask.execute();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.clear_cache_sure_message)
                    .setPositiveButton(R.string.dialog_preference_ok, dialogClickListener)
                    .setNegativeButton(R.string.dialog_preference_cancel, dialogClickListener).show();
        } else if (TextUtils.equals(key, res.getString(R.string.key_share_app))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.share_app_title)
                    .setNegativeButton(res.getString(R.string.dialog_preference_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            // Dialog rows map one-to-one onto this list, so the clicked index selects the item
            // whose share type is passed to AppHelper.shareByType. With two items, index 1 is the
            // generic share entry.
            final List<ShareItem> items = new ArrayList<>();
            items.add(new ShareItem(R.drawable.ic_whatsapp, "WhatsApp", 2));
            items.add(new ShareItem(R.drawable.ic_share, res.getString(R.string.category_others), 4));
            final List<ShareItem> currentItems = items;
            builder.setAdapter(new ShareAdapter(activity, R.layout.share_list_layout, R.id.share_text, currentItems),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AppHelper.shareByType(activity, currentItems.get(which).getShareType());
                        }
                    });
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else if (TextUtils.equals(key, res.getString(R.string.key_prayer_time_resume))) {
            // Reads the same town, method and adjustment preferences as computePrayerTimes.
            // parseInt throws on any non-numeric stored method value. When no town coordinates are
            // stored, nothing is shown.
            SharedPreferences prefs = preference.getSharedPreferences();
            String defaultTown = prefs.getString(getResources().getString(R.string.key_choose_town), null);
            double[] townLatitudeLongitude = PrayerUtils.parseDoubleArray(defaultTown);
            String calcMethodInt = prefs.getString(getResources().getString(R.string.key_calc_method), "0");
            int calcMethod = Integer.parseInt(calcMethodInt);
            String juristicMethodInt = prefs.getString(getResources().getString(R.string.key_juristic_method), "0");
            int juristicMethod = Integer.parseInt(juristicMethodInt);
            String manualAdjsPrayer = preference.getSharedPreferences().getString(getResources().getString(R.string.key_manual_change_prayer), getResources().getString(R.string.manual_adjs_default_value));
            if (townLatitudeLongitude != null) {
                // The cache is read without forcing new data. Row 1 of the returned table holds
                // six times, and columns 0 to 5 are paired below as Fajr/Shuruq, Duhr/Asr and
                // Maghrib/Isha.
                String[][] dayPrayer = PrayerTimesCache.getInstance(activity).getTimes(townLatitudeLongitude[0], townLatitudeLongitude[1],
                        calcMethod, juristicMethod, manualAdjsPrayer, false);
                AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
                // Each call to new_line_string combines two "name: time" strings built with
                // two_points_string, so the message has three rows of two prayers each.
                StringBuilder message1 = new StringBuilder(
                        String.format(res.getString(R.string.new_line_string),
                                String.format(res.getString(R.string.two_points_string), res.getString(R.string.prayer_fajr_name),
                                        DateTimeFormatter.formatTimeString(activity, dayPrayer[1][0])),
                                String.format(res.getString(R.string.two_points_string), res.getString(R.string.prayer_shuruq_name),
                                        DateTimeFormatter.formatTimeString(activity, dayPrayer[1][1]))));
                message1.append(String.format(res.getString(R.string.new_line_string),
                        String.format(res.getString(R.string.two_points_string), res.getString(R.string.prayer_duhr_name),
                                DateTimeFormatter.formatTimeString(activity, dayPrayer[1][2])),
                        String.format(res.getString(R.string.two_points_string), res.getString(R.string.prayer_asr_name),
                                DateTimeFormatter.formatTimeString(activity, dayPrayer[1][3]))));
                message1.append(String.format(res.getString(R.string.new_line_string),
                        String.format(res.getString(R.string.two_points_string), res.getString(R.string.prayer_maghrib_name),
                                DateTimeFormatter.formatTimeString(activity, dayPrayer[1][4])),
                        String.format(res.getString(R.string.two_points_string), res.getString(R.string.prayer_isha_name),
                                DateTimeFormatter.formatTimeString(activity, dayPrayer[1][5]))));
                builder1.setMessage(message1.toString());
                builder1.setCancelable(true);
                final AlertDialog alertDialog = builder1.show();
                // The message TextView exists only once the dialog has been shown, so it is looked
                // up after show() and then centred with doubled line spacing.
                final TextView textView = alertDialog.findViewById(android.R.id.message);
                if (textView != null) {
                    textView.setGravity(Gravity.CENTER);
                    textView.setLineSpacing(2.0F, 2.0F);
                    textView.setText(message1.toString());
                    textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    builder1.setView(textView);
                }
            }
        } else if (TextUtils.equals(key, res.getString(R.string.key_manual_change_prayer))) {
            // Request codes 50000 and 60000 are read in onActivityResult under RESULT_CANCELED,
            // where the returned adjustment string is saved and applied.
            Intent manualIntent = new Intent(activity, ManualAdjustmentActivity.class);
            startActivityForResult(manualIntent, 50000);
        } else if (TextUtils.equals(key, res.getString(R.string.key_adhan_choice))) {
            Intent adhanischoiceActivity = new Intent(activity, AdhanChoiceActivity.class);
            startActivityForResult(adhanischoiceActivity, 4555);
        } else if (TextUtils.equals(key, res.getString(R.string.key_imsak_iftar_adjs))) {
            Intent manualIntent = new Intent(activity, ImsakIftarActivity.class);
            startActivityForResult(manualIntent, 60000);
        } else if (TextUtils.equals(key, res.getString(R.string.key_choose_town))) {
            // Offers a choice between locating by GPS and picking a town by hand. The GPS button
            // is hidden when the system returns no LocationManager.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View dialogView = inflater.inflate(R.layout.choose_address_alert_dialog, null, false);
            Button chooseFromGps = dialogView.findViewById(R.id.choose_address_gps);
            Button chooseFromMannual = dialogView.findViewById(R.id.choose_address_mannual);
            builder.setView(dialogView);
            final AlertDialog alertDialog = builder.create();

            final LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                chooseFromGps.setVisibility(View.GONE);
            } else {
                chooseFromGps.setVisibility(View.VISIBLE);
                chooseFromGps.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                        // If location is disabled, the user is sent to location settings with
                        // request 12002. onActivityResult answers that request with
                        // checkLocationEnabled, so the permission check resumes only when location
                        // has been turned on.
                        boolean isGpsEnabled = AppHelper.isLocationAvailable(locationManager);
                        if (!isGpsEnabled) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                            alertDialogBuilder
                                    .setMessage(res.getString(R.string.gps_diabled_alert_dialog))
                                    .setCancelable(false)
                                    .setPositiveButton(res.getString(R.string.dialog_preference_yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 12002);
                                        }
                                    })
                                    .setNegativeButton(res.getString(R.string.dialog_preference_cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = alertDialogBuilder.create();
                            alert.show();
                        } else {
                            checkLocationPermission();
                        }
                    }
                });
            }
            chooseFromMannual.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                    // Places autocomplete is used only when online and on an SDK above 16. It is
                    // restricted to cities and returns ID, name and coordinates under request
                    // 5147. Any failure while building or starting the intent falls back to the
                    // offline city chooser.
                    boolean isConnected = AppHelper.isNetworkConnected(activity);

                    if (isConnected && Build.VERSION.SDK_INT > 16) {
                        try {
                            // Set the fields to specify which types of place data to
                            // return after the user has made a selection.
                            List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);

                            // Start the autocomplete intent.
                            Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                                    .setTypeFilter(TypeFilter.CITIES)
                                    .build(activity);
                            startActivityForResult(intent, 5147);
                        } catch (Exception e) {
                            openCityChooser();
                        }
                    } else {
                        openCityChooser();
                    }
                }
            });
            alertDialog.setCancelable(true);
            alertDialog.show();
        } else if (TextUtils.equals(key, res.getString(R.string.key_quran_completion_pref))) {
            // With a saved reading program, the user can jump straight to the current range or
            // open the completion screen. The range intent needs a database query, so
            // RangeIntentTask builds it away from the main thread.
            if (QuranDownloader.hasSavedProgram(preference.getSharedPreferences())) {
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.quran_completion_program_now)
                        .setPositiveButton(R.string.dialog_preference_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                RangeIntentTask rangeIntentTask = new RangeIntentTask(PrayerSettingsFragment.this);
                                rangeIntentTask.execute();
                            }
                        })
                        .setNegativeButton(R.string.dialog_preference_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent serviceIntent = new Intent(activity, QuranCompletionActivity.class);
                                activity.startActivity(serviceIntent);
                            }
                        })
                        .show();
            } else {
                Intent serviceIntent = new Intent(activity, QuranCompletionActivity.class);
                activity.startActivity(serviceIntent);
            }
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final
    int[] grantResults) {
        // Request 6666 comes from requestLocationPermission, which lists fine location first and
        // coarse second. Either grant is enough: for example, results {DENIED, GRANTED} still
        // proceed. Location is fetched only when location services are still enabled; otherwise
        // nothing happens.
        if (requestCode == 6666) {
            if (grantResults.length > 0
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED || (grantResults.length >= 2 && grantResults[1] == PackageManager.PERMISSION_GRANTED))) {
                final LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    boolean isGpsEnabled = AppHelper.isLocationAvailable(locationManager);
                    if (isGpsEnabled) {
                        fetchLocation();
                    }
                }
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        // Refreshes summaries and enabled states for the keys stored on this screen, the
        // prayer-times summary, the language label and the notification dot. The listener is
        // registered last, so nothing done in this refresh reaches onSharedPreferenceChanged.
        super.onResume();
        ensureActivity();
        float elevation = getResources().getDimension(R.dimen.action_bar_elevation);
        setActionBarElevation(activity, elevation);
        PreferenceScreen prefScreen = getPreferenceScreen();
        SharedPreferences sharedPrefernce = prefScreen.getSharedPreferences();
        String defaultTown = sharedPrefernce.getString(getResources().getString(R.string.key_choose_town), null);
        // Computed once and passed to every summary refresh. When no town is stored, the prayer
        // categories are disabled and the auto-calc switch is not evaluated.
        double[] townLatitudeLongitude = PrayerUtils.parseDoubleArray(defaultTown);
        boolean latLongAvailable = townLatitudeLongitude != null;
        Map<String, ?> prefs = sharedPrefernce.getAll();
        // The loop covers only keys that have a stored value. A key without a preference on this
        // screen is skipped inside refreshPreferenceSummary.
        for (Map.Entry<String, ?> prefItem : prefs.entrySet()) {
            refreshPreferenceSummary(prefItem.getKey(), latLongAvailable);
        }
        Preference timePreference = findPreference(getResources().getString(R.string.key_prayer_time_resume));
        if (timePreference != null) {
            // isSelected is false here, so cached times are reused and no alarms are rescheduled,
            // unlike reloadPrayerTimes.
            refreshPrayerTimes(false);
        }
        Preference langPref = findPreference(getResources().getString(R.string.key_language_interface));
        if (langPref != null) {
            String currentLang = sharedPrefernce.getString(getString(R.string.key_language_interface), "system");
            // Finds the display name by matching the stored value against a parallel array of
            // values, so the two arrays must line up index by index. If no value matches, the
            // summary is empty. "system" shows the device-language label instead.
            if (!TextUtils.equals(currentLang, "system")) {
                String[] langStrings = getResources().getStringArray(R.array.languages_interface);
                String[] langValues = getResources().getStringArray(R.array.languages_interface_keys);
                String langString = "";
                for (int i = 0; i < langStrings.length; i++) {
                    if (TextUtils.equals(langValues[i], currentLang)) {
                        langString = langStrings[i];
                        break;
                    }
                }
                langPref.setSummary(langString);
            } else {
                langPref.setSummary(R.string.device_language);
            }
        }
        NotificationPreference iphonePref = (NotificationPreference) findPreference(getString(R.string.key_iphone_pref));
        if (iphonePref != null) {
            boolean shouldDisplay = sharedPrefernce.getBoolean("SHOW_IPHONE_NOTIFICATION", true);
            iphonePref.setNotificationVisible(shouldDisplay);
        }
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = findPreference(key);
        Resources res = activity.getResources();
        if (preference instanceof ListPreference) {
            ListPreference listPreference = ((ListPreference) preference);
            setListSummary(listPreference);
            if (TextUtils.equals(key, res.getString(R.string.key_calc_method)) || TextUtils.equals(key, res.getString(R.string.key_juristic_method))) {
                // Method changes recompute the times and reschedule alarms only while the list is
                // enabled. setPrayerPrefsEnabled disables the lists when auto-calc is on, so
                // setValue calls made by applyCalcSettings do not reload here; applyCalcSettings
                // reloads once itself.
                if (preference.isEnabled()) {
                    reloadPrayerTimes(true);
                }
            } else if (TextUtils.equals(key, res.getString(R.string.key_widget_language))) {
                WidgetHelper.updateDailyWidgets(activity);
            } else if (TextUtils.equals(key, res.getString(R.string.key_hijri_correction))) {
                // A changed Hijri correction shifts the Islamic calendar. Event alarms are
                // rescheduled when events are on. Countdown alarms are rescheduled only when
                // completion notifications are on, a program is saved, and it has not expired as
                // of today's Islamic date shifted by the correction. For example, "-1" checks
                // against one day earlier. The proposal alarm is always rescheduled.
                boolean eventsEnabled = sharedPreferences.getBoolean(res.getString(R.string.key_notification_events_checkbox), true);
                if (eventsEnabled) {
                    alarmReceiver.scheduleHijriYearAlarms(activity);
                }
                boolean isNotificationEnabled = sharedPreferences.getBoolean(getString(R.string.key_quran_completion_notify), false);
                if (isNotificationEnabled) {
                    boolean hasProgram = QuranDownloader.hasSavedProgram(sharedPreferences);
                    if (hasProgram) {
                        String pref = sharedPreferences.getString(key, "0");
                        int numDays = Integer.parseInt(pref);
                        boolean isExpired = QuranDownloader.checkProgramExpired(activity, sharedPreferences,
                                IslamicHolidays.islamicNowPlusDays(numDays).toLocalDate());
                        if (!isExpired) {
                            alarmReceiver.scheduleCountdownAlarms(activity);
                        }
                    }
                }
                alarmReceiver.scheduleProposalAlarm(activity);
            } else if (TextUtils.equals(key, res.getString(R.string.key_night_mode_global))) {
                // After applying the night mode, the activity is finished and the main activity
                // restarted with CLEAR_TOP|NEW_TASK and the THEME_CHANGE extra, so the new mode
                // takes effect. Both kinds of widget are then refreshed.
                AppHelper.applyNightModePreference(key, sharedPreferences);
                Intent intent = new Intent(activity, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("THEME_CHANGE", true);
                activity.finish();
                activity.startActivity(intent);
                WidgetHelper.updatePrayerWidgets(activity);
                WidgetHelper.updateDailyWidgets(activity);
            }
        } else if (preference instanceof TimePickerPref) {
            TimePickerPref timePref = ((TimePickerPref) preference);
            // The summary shows the new hour and minute. The supplication category linked to this
            // key is then scheduled again, so its alarm uses the new time.
            updateTimePrefSummary(timePref);
            SupplicationCategory category = SupplicationCategory.findByCheckboxKey(0, key, res);
            schedulePrayerAlarm(category);
        } else if (preference instanceof SwitchPreference) {
            // The thank, salat and event switches each toggle their alarms. The auto-calc switch
            // also toggles the manual calculation preferences. These checks are chained else-ifs,
            // so at most one of them runs.
            if (TextUtils.equals(key, res.getString(R.string.key_notification_thank_checkbox))) {
                boolean isChecked = sharedPreferences.getBoolean(key, true);
                if (isChecked) {
                    scheduleThankNotification();
                } else {
                    cancelThankNotification();
                }
            } else if (TextUtils.equals(key, res.getString(R.string.key_notification_salat_checkbox))) {
                boolean isChecked = sharedPreferences.getBoolean(key, true);
                if (isChecked) {
                    scheduleSalatNotification();
                } else {
                    cancelSalatNotification();
                }
            } else if (TextUtils.equals(key, res.getString(R.string.key_notification_events_checkbox))) {
                boolean isChecked = sharedPreferences.getBoolean(key, true);
                if (isChecked) {
                    alarmReceiver.scheduleHijriYearAlarms(activity);
                } else {
                    alarmReceiver.cancelEventAlarms(activity);
                }
            } else if (TextUtils.equals(key, res.getString(R.string.key_prayer_calc_auto))) {
                boolean value = sharedPreferences.getBoolean(key, false);
                // Passing true disables the manual method and adjustment preferences. A country's
                // settings are applied only when the stored code is not the default location, maps
                // to a CountryWeekend, and the switch is on.
                setPrayerPrefsEnabled(value);
                String code = sharedPreferences.getString(res.getString(R.string.key_chosen_country_code), "0");
                boolean isDefault = PrayerUtils.isDefaultLocation(code);
                if (!isDefault) {
                    CountryWeekend weekend = CountryWeekend.fromCode(code);
                    if (value && weekend != null) {
                        applyCalcSettings(weekend, sharedPreferences);
                    }
                }
            }
            // Runs for every switch key, including those handled above, but acts only when the key
            // is a category's ringtone key. Its default is true, while the thank and salat
            // switches are read with their own defaults.
            SupplicationCategory category = SupplicationCategory.findByRingtoneKey(0, key, res);
            if (category != null) {
                boolean value = sharedPreferences.getBoolean(key, true);
                if (value) {
                    schedulePrayerAlarm(category);
                } else {
                    cancelPrayerAlarm(category);
                }
            }
        } else if (preference instanceof CheckBoxPreference) {
            if (TextUtils.equals(key, res.getString(R.string.key_exact_time))) {
                boolean value = sharedPreferences.getBoolean(key, false);
                // On API 21 and later, turning exact timing on needs confirmation. OK reschedules
                // the town alarms. Cancel unchecks the box, which writes false and re-enters this
                // listener on the false path, which reschedules as well.
                if (value) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                                .setMessage(R.string.exact_notif_message)
                                .setPositiveButton(R.string.dialog_preference_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                        rescheduleTownAlarms();
                                    }
                                })
                                .setNegativeButton(R.string.dialog_preference_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                        ((CheckBoxPreference) preference).setChecked(false);
                                    }
                                }).show();
                    } else {
                        rescheduleTownAlarms();
                    }
                } else {
                    rescheduleTownAlarms();
                }
            }
        } else if (TextUtils.equals(key, res.getString(R.string.key_choose_town))) {
            updateTownSummary(preference);
            reloadPrayerTimes(true);
        } else if (TextUtils.equals(key, res.getString(R.string.key_chosen_country_code))) {
            String code = sharedPreferences.getString(key, "0");
            // A country-code change re-evaluates the auto-calc switch and either applies the
            // country's settings or resets the defaults.
            onCountryChanged(code);
        } else if (TextUtils.equals(key, res.getString(R.string.key_widget_text_size_int)) || TextUtils.equals(key, res.getString(R.string.key_language_transl_checkbox))) {
            WidgetHelper.updateDailyWidgets(activity);
        }
    }

    /**
     * Left empty because onCreate already inflates the layout chosen by the screen-name argument.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    /**
     * Ensures the activity is the extended main activity
     */
    private void ensureActivity() {
        // getContext is preferred and getActivity is the fallback. The host must be a
        // MainActivity2, otherwise the cast throws ClassCastException. Once set, the field is not
        // recomputed.
        if (activity == null) {
            if (getContext() instanceof MainActivity2) {
                activity = (MainActivity2) getContext();
            } else {
                activity = (MainActivity2) getActivity();
            }
        }
    }

    /**
     * Updates the time pref summary
     *
     * @param timePickerPref the time pref
     */
    private void updateTimePrefSummary(TimePickerPref timePickerPref) {
        timePickerPref.setSummary(DateTimeFormatter.formatTime(activity, timePickerPref.getHour(), timePickerPref.getMinute()));
    }

    /**
     * Sets the prayer times summary when the preference exists
     *
     * @param timePreference the preference to update
     */
    private void updateTimesSummaryIfPresent(Preference timePreference, String[] dayPrayer) {
        if (timePreference != null) {
            setTimesSummary(timePreference, dayPrayer);
        }
    }

    /**
     * Init preferences values, summaries, etc.
     */
    private void initPreferenceValues() {
        // Each seek bar's maximum is its size array's length minus one, so positions index that
        // array. For example, five sizes give positions 0 to 4 in steps of 1. Every seek bar is
        // optional, because each screen holds only some of them.
        Resources res = activity.getResources();
        Preference versionPref = findPreference(res.getString(R.string.key_version_app));
        if (versionPref != null) {
            versionPref.setSummary("3.9.8");
        }
        SeekBarPreference quranSeekBar = findPreference(res.getString(R.string.key_quran_text_size_int));
        if (quranSeekBar != null) {
            quranSeekBar.setMax(getResources().getIntArray(R.array.quran_sizes_values_keys).length - 1);
            quranSeekBar.setSeekBarIncrement(1);
        }
        SeekBarPreference supplicationSeekBar = findPreference(res.getString(R.string.key_supplication_size_int));
        if (supplicationSeekBar != null) {
            supplicationSeekBar.setMax(getResources().getIntArray(R.array.text_sizes_values_keys).length - 1);
            supplicationSeekBar.setSeekBarIncrement(1);
        }
        SeekBarPreference supplicationTranslationSeekBar = findPreference(res.getString(R.string.key_supplication_translation_size_int));
        if (supplicationTranslationSeekBar != null) {
            supplicationTranslationSeekBar.setMax(getResources().getIntArray(R.array.text_translation_sizes_values_keys).length - 1);
            supplicationTranslationSeekBar.setSeekBarIncrement(1);
        }
        SeekBarPreference widgetSeekBar = findPreference(res.getString(R.string.key_widget_text_size_int));
        if (widgetSeekBar != null) {
            widgetSeekBar.setMax(getResources().getIntArray(R.array.text_widget_sizes_values_keys).length - 1);
            widgetSeekBar.setSeekBarIncrement(1);
        }
        // Only the home screen's icons are tinted. The walk covers top-level preferences and the
        // direct children of categories; deeper nesting is not visited.
        if (isHomeScreen) {
            PreferenceScreen prefScreen = getPreferenceScreen();
            int count = prefScreen.getPreferenceCount();
            for (int i = 0; i < count; i++) {
                Preference p = prefScreen.getPreference(i);
                if (p instanceof PreferenceCategory) {
                    PreferenceCategory cat = (PreferenceCategory) p;
                    int subCount = cat.getPreferenceCount();
                    for (int j = 0; j < subCount; j++) {
                        Preference pp = cat.getPreference(j);
                        tintPreferenceIcon(pp);
                    }
                } else {
                    tintPreferenceIcon(p);
                }
            }
        }
    }

    /**
     * Refresh the summary and state of the specified preference
     *
     * @param key            the key of the preference
     * @param latLongPresent is the town lat-long available
     */
    private void refreshPreferenceSummary(String key, boolean latLongPresent) {
        // Returns early when the key has no preference on this screen. When no town is stored,
        // both prayer categories are disabled on every call, before the type- and key-specific
        // summary is set.
        Preference preference = findPreference(key);
        if (preference == null) return;
        Resources res = getResources();
        if (!latLongPresent) {
            setPrayerCategoriesEnabled(false);
        }
        if (preference instanceof ListPreference) {
            setListSummary((ListPreference) preference);
        } else if (TextUtils.equals(key, res.getString(R.string.key_choose_town))) {
            updateTownSummary(preference);
        } else if (TextUtils.equals(key, res.getString(R.string.key_manual_change_prayer))) {
            SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
            String manualAdjsPrayer = sharedPreferences.getString(key, getString(R.string.manual_adjs_default_value));
            // An empty stored adjustment string is shown as six zeros, for example "0,0,0,0,0,0"
            // when the comma resource is ",". Any other string is parsed by
            // AppHelper.parseTimeList.
            List<Integer> adjs = TextUtils.isEmpty(manualAdjsPrayer) ? new ArrayList<>(Collections.nCopies(6, 0)) : AppHelper.parseTimeList(manualAdjsPrayer);
            preference.setSummary(formatNumberList(adjs));
        } else if (TextUtils.equals(key, res.getString(R.string.key_imsak_iftar_adjs))) {
            SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
            String manualAdjsPrayer = sharedPreferences.getString(key, getString(R.string.imsak_iftar_adjs_default_value));
            List<Integer> adjs = AppHelper.parseIntegerList(manualAdjsPrayer);
            // Only the first parsed value is shown, formatted into imsak_iftar_summary.
            // parseIntegerList must return at least one element.
            preference.setSummary(String.format(getString(R.string.imsak_iftar_summary), numberFormat.format(adjs.get(0))));
        } else if (latLongPresent && TextUtils.equals(key, res.getString(R.string.key_prayer_calc_auto))) {
            // The switch is evaluated only when a town exists. Its enabled state follows the
            // country code, and the manual calculation preferences are disabled while it is
            // checked.
            SwitchPreference autoCalcSwitch = (SwitchPreference) preference;
            String code = getPreferenceManager().getSharedPreferences().getString(getResources().getString(R.string.key_chosen_country_code), "0");
            setAutoCalcEnabled(autoCalcSwitch, code);
            setPrayerPrefsEnabled(autoCalcSwitch.isChecked());
        }
    }

    /**
     * Reschedules the alarms for the town
     */
    private void refreshTownAlarms() {
        // Thin alias used by computePrayerTimes when notify is true.
        rescheduleTownAlarms();
    }

    /**
     * Computes the prayer times and updates the summary
     */
    private void refreshPrayerTimes(boolean isSelected) {
        // Recomputes the times and updates the summary without touching alarms. isSelected is
        // forwarded as the cache's force flag.
        computePrayerTimes(isSelected, false, true);
    }

    /**
     * Computes the prayer times, updates the summary and reschedules the alarms
     */
    private void reloadPrayerTimes(boolean isSelected) {
        // Same as refreshPrayerTimes, but also reschedules the town alarms with the new times.
        computePrayerTimes(isSelected, true, true);
    }

    /**
     * Updates the town summary
     *
     * @param preference the preference to update
     */
    private void updateTownSummary(final Preference preference) {
        // A stored town name is shown directly. If isEmptyLocation rejects it, the generic name is
        // shown and, when online, TownNameTask reverse-geocodes the coordinates. That task commits
        // a new name and country code, which fires the country-code branch of
        // onSharedPreferenceChanged. Summaries go through the UI thread because the location
        // callback also calls this method.
        if (preference != null) {
            SharedPreferences prefs = preference.getSharedPreferences();
            String defaultTown = prefs.getString(getResources().getString(R.string.key_choose_town), null);
            double[] townLatitudeLongitude = PrayerUtils.parseDoubleArray(defaultTown);
            if (townLatitudeLongitude != null) {
                String townName = prefs.getString(getResources().getString(R.string.key_chosen_town_default_name), "0");
                if (!PrayerUtils.isEmptyLocation(townName)) {
                    setSummaryOnUiThread(preference, townName);
                } else {
                    setSummaryOnUiThread(preference, getResources().getString(R.string.chosen_town_default_name));
                    boolean isConnected = AppHelper.isNetworkConnected(activity);
                    if (isConnected) {
                        final TownNameTask townNameTask = new TownNameTask(activity, townLatitudeLongitude[0], townLatitudeLongitude[1], preference);
                        townNameTask.execute();
                    }
                }
            }
        }
    }

    /**
     * Computes the prayer times of the chosen town
     *
     * @param isNewDataAvailable whether or not to force new data
     * @param notify             whether or not to reschedule the alarms
     * @param updateSummary      whether or not to update the prayer times summary
     */
    private void computePrayerTimes(boolean isNewDataAvailable, boolean notify, boolean updateSummary) {
        // Reads the same town, method and adjustment keys that onPreferenceTreeClick uses for its
        // times dialog. Nothing happens when no coordinates are stored, and parseInt throws on a
        // non-numeric method value.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String defaultTown = prefs.getString(getResources().getString(R.string.key_choose_town), null);
        double[] townLatitudeLongitude = PrayerUtils.parseDoubleArray(defaultTown);
        if (townLatitudeLongitude != null) {
            String calcMethodInt = prefs.getString(getResources().getString(R.string.key_calc_method), "0");
            int calcMethod = Integer.parseInt(calcMethodInt);

            String juristicMethodInt = prefs.getString(getResources().getString(R.string.key_juristic_method), "0");
            int juristicMethod = Integer.parseInt(juristicMethodInt);

            String manualAdjsPrayer = prefs.getString(getResources().getString(R.string.key_manual_change_prayer), getResources().getString(R.string.manual_adjs_default_value));

            PrayerTimesCache todayCache = PrayerTimesCache.getInstance(activity);
            // isNewDataAvailable is passed to the cache as its force flag. Row 1 of the result is
            // the six-time row that both the summary and the times dialog use.
            String[][] dayPrayer = todayCache.getTimes(townLatitudeLongitude[0], townLatitudeLongitude[1], calcMethod, juristicMethod, manualAdjsPrayer, isNewDataAvailable);
            if (updateSummary) {
                // Update the prayer times summary
                Preference timePreference = findPreference(getResources().getString(R.string.key_prayer_time_resume));
                updateTimesSummaryIfPresent(timePreference, dayPrayer[1]);
            }
            if (notify) {
                // Reschedule the alarms with the new times
                refreshTownAlarms();
            }
        }
    }

    /**
     * show a progress dialog during the search by location
     */
    private void showSearchProgress() {
        // Keeps the screen on for the length of the search. hideSearchProgress clears that flag.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getResources().getString(R.string.search_hint));
        progressDialog.show();
    }

    /**
     * Hides the loading indicator
     */
    private void hideSearchProgress() {
        // The flag is cleared even when no dialog is showing, and the field is nulled after
        // dismissal, so onPause and the location callback can both call this.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Sets a preference summary on the UI thread
     *
     * @param preference the preference to update
     * @param value      the value to use
     */
    private void setSummaryOnUiThread(final Preference preference, final String value) {
        // Preference views may only be touched on the main thread, and this method is also reached
        // from the location callback.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                preference.setSummary(value);
            }
        });
    }

    /**
     * Fetches the position: gps then calculation settings then prayer times
     */
    private void fetchLocation() {
        // The progress dialog opens before the search starts, and the callback closes it on the UI
        // thread whether or not a location is found.
        final Resources res = getResources();
        showSearchProgress();
        LocationFinder.LocationCallback locationCallback = new LocationFinder.LocationCallback() {
            @Override
            public void onLocationFound(final Location location) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideSearchProgress();
                    }
                });
                if (location != null) {
                    final double latitude = location.getLatitude();
                    final double longitude = location.getLongitude();
                    SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
                    // The listener is removed around the town commit, so onSharedPreferenceChanged
                    // does not reload for it; the reload is posted explicitly below. The name is
                    // set to "0", the default that updateTownSummary reads back, so the town name
                    // is looked up again.
                    sharedPreferences.unregisterOnSharedPreferenceChangeListener(PrayerSettingsFragment.this);
                    SharedPreferences.Editor keyValues = sharedPreferences.edit();
                    keyValues.putString(res.getString(R.string.key_chosen_town_default_name), "0");
                    keyValues.putString(res.getString(R.string.key_choose_town),
                            PrayerUtils.joinDoubles(latitude, longitude));
                    keyValues.commit();
                    sharedPreferences.registerOnSharedPreferenceChangeListener(PrayerSettingsFragment.this);

                    // The editor is reused after its first commit. This second commit, made while
                    // the listener is registered again, sends the country-code change through
                    // onSharedPreferenceChanged.
                    keyValues.putString(res.getString(R.string.key_chosen_country_code), "0").commit();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reloadPrayerTimes(true);
                        }
                    });
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setPrayerCategoriesEnabled(true);
                        }
                    });
                    Preference townPreference = findPreference(res.getString(R.string.key_choose_town));
                    // Called on the callback's thread; updateTownSummary sets summaries through
                    // setSummaryOnUiThread.
                    updateTownSummary(townPreference);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.showToast(res.getString(R.string.position_found), Toast.LENGTH_LONG);
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.showToast(res.getString(R.string.position_not_found), Toast.LENGTH_LONG);
                        }
                    });
                }
            }
        };
        locationFinder = new LocationFinder(activity, 30000L);
        locationFinder.startLocating(locationCallback);
    }

    /**
     * Schedules the salat notification
     */
    private void scheduleSalatNotification() {
        alarmReceiver.scheduleWeeklyReminder(activity, false);
    }

    /**
     * Cancels the thank notification
     */
    private void cancelThankNotification() {
        alarmReceiver.cancelRandomReminder(activity);
    }

    /**
     * Cancels the salat notification
     */
    private void cancelSalatNotification() {
        alarmReceiver.cancelWeeklyReminder(activity);
    }

    /**
     * Schedules the thank notification
     */
    private void scheduleThankNotification() {
        alarmReceiver.scheduleRandomReminder(activity, false);
    }

    private void hideUnsupportedPrefs() {
        // From Android O (API 26) on, the vibration, LED and three ringtone preferences are
        // hidden. Ramadan-based visibility follows the Hijri correction in days, stored as a
        // string and parsed with parseInt.
        SharedPreferences currentPreferences = getPreferenceScreen().getSharedPreferences();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Preference button = findPreference(getString(R.string.key_notification_vibration));
            if (button != null) {
                button.setVisible(false);
            }
            button = findPreference(getString(R.string.key_notification_led_color));
            if (button != null) {
                button.setVisible(false);
            }
            button = findPreference(getString(R.string.key_notification_morning_ringtone));
            if (button != null) {
                button.setVisible(false);
            }
            button = findPreference(getString(R.string.key_notification_evening_ringtone));
            if (button != null) {
                button.setVisible(false);
            }
            button = findPreference(getString(R.string.key_notification_sleep_ringtone));
            if (button != null) {
                button.setVisible(false);
            }
        }
        int day = Integer.parseInt(currentPreferences.getString(getString(R.string.key_hijri_correction), "0"));
        Preference button = findPreference(getString(R.string.key_imsak_iftar_adjs));
        if (button != null) {
            // The imsak/iftar adjustment is shown during Ramadan and on the day before it. The
            // completion preference and the notification dot on the Quran screen entry show within
            // five days of Ramadan.
            button.setVisible(IslamicHolidays.isRamadanMonth(day) || IslamicHolidays.isRamadanTomorrow(day));
        }
        button = findPreference(getString(R.string.key_quran_completion_pref));
        if (button != null) {
            button.setVisible(IslamicHolidays.isRamadanWithinFiveDays(day));
        }
        NotificationPreference notifButton = (NotificationPreference) findPreference(getString(R.string.key_quran_pref));
        if (notifButton != null) {
            notifButton.setNotificationVisible(IslamicHolidays.isRamadanWithinFiveDays(day));
        }
    }

    /**
     * Checks the location permission
     */
    private void checkLocationPermission() {
        // Location counts as granted when either the coarse or the fine permission is held. If
        // both are missing and the system asks for a rationale, an indefinite Snackbar asks first,
        // and only when the anchor view exists. Otherwise the permissions are requested directly.
        int permissionCheckID = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        int permissionCheckFineLocation = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheckID != PackageManager.PERMISSION_GRANTED && permissionCheckFineLocation != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (rootView != null) {
                    Snackbar.make(rootView, R.string.permission_gps_required_location,
                            Snackbar.LENGTH_INDEFINITE).setAction(R.string.dialog_preference_ok,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    requestLocationPermission();
                                }
                            }).show();
                }
            } else {
                requestLocationPermission();
            }
        } else {
            fetchLocation();
        }
    }

    /**
     * Checks the location availability
     */
    private void checkLocationEnabled() {
        // Runs on return from location settings (request 12002). If location is still off, or no
        // LocationManager exists, nothing further happens.
        final LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            boolean isGpsEnabled = AppHelper.isLocationAvailable(locationManager);
            if (isGpsEnabled) {
                checkLocationPermission();
            }
        }
    }

    /**
     * Sets a preference summary from a time array
     *
     * @param pref the preference
     * @param vals the time value
     */
    private void setTimesSummary(Preference pref, String[] vals) {
        pref.setSummary(PrayerUtils.getPrayerTimeSummary(activity, vals, getResources()));
    }

    /**
     * Sets a preference summary from a ListPreference's entry
     *
     * @param pref the list preference
     */
    private void setListSummary(ListPreference pref) {
        // Shows the entry that matches the current value. A value absent from the entries gives a
        // null summary.
        pref.setSummary(pref.getEntry());
    }

    /**
     * Requests the location permissions
     */
    private void requestLocationPermission() {
        // The order of this array decides the grantResults indexes in onRequestPermissionsResult:
        // index 0 is fine and index 1 is coarse.
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 6666);
    }

    /**
     * Formats a list of numbers to a readable string
     *
     * @param prefsList the list
     * @return the string
     */
    private String formatNumberList(List<Integer> prefsList) {
        // Each number goes through the locale formatter and the comma resource separates them. For
        // example, [2, -1, 0] becomes "2,-1,0" with a "," resource. An empty list gives "".
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < prefsList.size(); i++) {
            sb.append(numberFormat.format(prefsList.get(i)));
            if (i < prefsList.size() - 1) {
                sb.append(getResources().getString(R.string.comma));
            }
        }
        return sb.toString();
    }

    /**
     * Sets the action bar elevation
     *
     * @param elevation : shadow length
     */
    private void setActionBarElevation(MainActivity2 activity, float elevation) {
        // Nothing happens when there is no activity or no support action bar.
        if (activity != null) {
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setElevation(elevation);
            }
        }
    }

    /**
     * Cancels the schedule of a single prayer
     *
     * @param category the category to update
     */
    private void cancelPrayerAlarm(SupplicationCategory category) {
        alarmReceiver.cancelPrayerAlarm(activity, category);
    }

    /**
     * Schedules the notification of a single category
     *
     * @param category the category to update
     */
    private void schedulePrayerAlarm(SupplicationCategory category) {
        alarmReceiver.scheduleDailyPrayer(activity, category, false);
    }

    /**
     * Reschedules the alarms for the chosen town's coordinates
     */
    private void rescheduleTownAlarms() {
        // Alarms are scheduled from the stored coordinates only. When no town is stored, nothing
        // is scheduled or cancelled here.
        double[] latitudeLongitude = PrayerUtils.parseDoubleArray(getPreferenceManager().getSharedPreferences().getString(getResources().getString(R.string.key_choose_town), null));
        if (latitudeLongitude != null) {
            if (activity == null) ensureActivity();
            alarmReceiver.schedulePrayerAlarms(activity, latitudeLongitude[0], latitudeLongitude[1]);
        }
    }

    /**
     * Opens the city chooser activity
     */
    private void openCityChooser() {
        // The extra SHOULD_NOT_DOWNLOAD is set to true. The chooser's result, request 122, carries
        // coordinates, names and a country code back to onActivityResult.
        Intent chooseCountryIntent = new Intent(activity, CityChooserActivity.class);
        chooseCountryIntent.putExtra("SHOULD_NOT_DOWNLOAD", true);
        startActivityForResult(chooseCountryIntent, 122);
    }

    private void tintPreferenceIcon(Preference pref) {
        Drawable icon = pref.getIcon();
        if (icon != null) {
            // The icon is wrapped before tinting, and the wrapped drawable replaces the original
            // on the preference. Preferences without an icon are skipped.
            Drawable wrapped = DrawableCompat.wrap(icon);
            DrawableCompat.setTint(wrapped, accentColor);
            pref.setIcon(wrapped);
        }
    }

    /**
     * Passing true disables and false enables: callers pass the auto-calc switch state, so manual
     * method and adjustment settings are locked while auto-calc is on. There are no null checks,
     * so all looked-up preferences must exist on the current screen.
     */
    private void setPrayerPrefsEnabled(boolean disable) {
        Resources res = getResources();
        Preference pref1 = findPreference(res.getString(R.string.key_calc_method));
        Preference pref2 = findPreference(res.getString(R.string.key_juristic_method));
        Preference pref3 = findPreference(res.getString(R.string.key_manual_change_prayer));
        Preference pref5 = findPreference(res.getString(R.string.key_manual_change_prayer));
        if (disable) {
            pref1.setEnabled(false);
            pref2.setEnabled(false);
            pref3.setEnabled(false);
            pref5.setEnabled(false);
        } else {
            pref1.setEnabled(true);
            pref2.setEnabled(true);
            pref3.setEnabled(true);
            pref5.setEnabled(true);
        }
    }

    /**
     * The task to fetch the town address
     */
    private static class TownNameTask extends AsyncTask<Void, Void, String> {
        private WeakReference<FragmentActivity> activityRef = null;
        private double latitude;
        private double longitude;
        private Preference preference;

        TownNameTask(FragmentActivity activity, double latitude, double longitude, Preference preference) {
            attachActivity(activity);
            this.latitude = latitude;
            this.longitude = longitude;
            this.preference = preference;
        }

        void attachActivity(FragmentActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            if (activityRef != null) {
                // Geocoder asks for one result in the default locale. A missing locality falls
                // back to the administrative area, and the name is formatted with comma_string
                // together with the country name.
                Geocoder gcd = new Geocoder(activityRef.get(), Locale.getDefault());
                try {
                    List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
                    if (addresses.size() > 0) {
                        String locality = addresses.get(0).getLocality();
                        if (locality == null) {
                            locality = addresses.get(0).getAdminArea();
                        }
                        String countryName = addresses.get(0).getCountryName();
                        String countryCode = addresses.get(0).getCountryCode();
                        result = String.format(activityRef.get().getResources().getString(R.string.comma_string), locality, countryName);
                        SharedPreferences.Editor editor = preference.getSharedPreferences().edit();
                        editor.putString(activityRef.get().getResources().getString(R.string.key_chosen_town_default_name), result);
                        editor.putString(activityRef.get().getResources().getString(R.string.key_chosen_country_code), countryCode);
                        // The commit runs on the background thread. The registered listener then
                        // learns of the new country code. An IOException or an empty result leaves
                        // result null.
                        editor.commit();
                    }
                } catch (IOException ignored) {
                    // Nothing to be done here
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (preference != null && result != null) {
                preference.setSummary(result);
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Resources res = getResources();
        if (requestCode == 12002) {
            checkLocationEnabled();
        } else if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 10) {
                // An unknown theme id, including the -1 default, leaves the stored name unchanged.
                // The comparison then finds no change, and the back stack is popped instead of
                // restarting.
                int theme = data.getIntExtra("THEME_PICKED", -1);
                SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                SharedPreferences.Editor editor = prefs.edit();
                String oldPreference = prefs.getString(res.getString(R.string.key_themes_screen), null);
                AppThemeOption option = AppThemeOption.fromId(theme);
                if (option != null) {
                    editor.putString(res.getString(R.string.key_themes_screen), res.getString(option.getNameRes())).apply();
                }
                if (!TextUtils.equals(oldPreference, prefs.getString(res.getString(R.string.key_themes_screen), null))) {
                    // A changed theme restarts the main activity like the night-mode change does,
                    // and refreshes both kinds of widget.
                    Intent newActivity = new Intent(activity, MainActivity.class);
                    newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    newActivity.putExtra("THEME_CHANGE", true);
                    activity.finish();
                    startActivity(newActivity);
                    WidgetHelper.updatePrayerWidgets(activity);
                    WidgetHelper.updateDailyWidgets(activity);
                } else {
                    getFragmentManager().popBackStack();
                }
            } else if (requestCode == 122) {
                // Update the summary of the location and invalidate the existing prayer times
                double latitude = data.getDoubleExtra("NAME_SELECTED_CITY_LAT", 0);
                // Missing coordinates default to 0. The stored name is "locality, country". The
                // commit fires the town and country listeners, then the categories are enabled and
                // the country's calculation settings applied or reset.
                double longitude = data.getDoubleExtra("NAME_SELECTED_CITY_LONG", 0);
                String localityName = data.getStringExtra("NAME_SELECTED_CITY_NAME");
                String countryName = data.getStringExtra("NAME_SELECTED_COUNTRY_NAME");
                String countryCode = data.getStringExtra("NAME_SELECTED_COUNTRY_CODE");
                SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(res.getString(R.string.key_choose_town),
                        PrayerUtils.joinDoubles(latitude, longitude));
                editor.putString(res.getString(R.string.key_chosen_country_code), countryCode);
                editor.putString(res.getString(R.string.key_chosen_town_default_name),
                        localityName + ", " + countryName);
                editor.commit();
                setPrayerCategoriesEnabled(true);
                onCountryChanged(countryCode);
            } else if (requestCode == 5147) {
                // Takes the place's coordinates and reverse-geocodes them on this thread to get a
                // locality, country name and code. It then stores them exactly as the city-chooser
                // branch does. A place without coordinates, an empty address list or an
                // IOException changes nothing.
                Place place = Autocomplete.getPlaceFromIntent(data);
                LatLng placeLatLng = place.getLatLng();
                if (placeLatLng != null) {
                    Geocoder gcd = new Geocoder(activity, Locale.getDefault());
                    try {
                        List<Address> addresses = gcd.getFromLocation(placeLatLng.latitude, placeLatLng.longitude, 1);
                        if (addresses.size() > 0) {
                            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                            String locality = addresses.get(0).getLocality();
                            if(locality == null){
                                locality = addresses.get(0).getAdminArea();
                            }
                            String countryName = addresses.get(0).getCountryName();
                            String countryCode = addresses.get(0).getCountryCode();
                            String townName = String.format(getResources().getString(R.string.comma_string), locality, countryName);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(res.getString(R.string.key_choose_town),
                                    PrayerUtils.joinDoubles(placeLatLng.latitude, placeLatLng.longitude));
                            editor.putString(getResources().getString(R.string.key_chosen_town_default_name), townName);
                            editor.putString(getResources().getString(R.string.key_chosen_country_code), countryCode);
                            editor.commit();
                            setPrayerCategoriesEnabled(true);
                            onCountryChanged(countryCode);
                        }
                    } catch (IOException ignored) {
                        // Ignore exception
                    }
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == 50000) {
                // The adjustment screen returns its concatenated offsets under RESULT_CANCELED.
                // They are committed, and then the times are recomputed and the alarms
                // rescheduled.
                String manualAdjsPrayer = data.getStringExtra("ADJUSTMENT_STRING_CONCATENATION");
                SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                prefs.edit()
                        .putString(res.getString(R.string.key_manual_change_prayer), manualAdjsPrayer).commit();
                reloadPrayerTimes(true);
            } else if (requestCode == 60000) {
                // The imsak/iftar offsets are stored, and the imsak alarms are rescheduled from
                // the same string.
                String manualAdjsPrayer = data.getStringExtra("IMSAK_IFTAR_ADJUSTMENT_STRING_CONCATENATION");
                SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                prefs.edit()
                        .putString(res.getString(R.string.key_imsak_iftar_adjs), manualAdjsPrayer).commit();
                updateImsakIftarAlarms(manualAdjsPrayer);
            } else if (requestCode == 11225) {
                // Back from battery-optimisation settings, the same CaliberLoadTask runs that the
                // dialog's Cancel button starts.
                CaliberLoadTask caliberLoadTask = new CaliberLoadTask(activity, true);
                caliberLoadTask.execute();
            }
        }
    }

    private void updateImsakIftarAlarms(String manualAdjsPrayer) {
        alarmReceiver.scheduleImsakFromPrefs(activity, manualAdjsPrayer);
    }

    /**
     * Maps the country's CountryWeekend onto the calculation inputs: getFirstDay becomes the
     * method value, getDayOffset the juristic value, and getPattern the manual adjustments. The
     * adjustment key has no handler in onSharedPreferenceChanged, so its summary is set here,
     * followed by one reload.
     */
    private void applyCalcSettings(CountryWeekend weekend, SharedPreferences prefs) {
        Resources res = getResources();
        // Apply the country's calculation settings and refresh the prayer times
        ListPreference calculationMethod = (ListPreference) findPreference(res.getString(R.string.key_calc_method));
        ListPreference juristicMethod = (ListPreference) findPreference(res.getString(R.string.key_juristic_method));
        Preference manualChangePrayer = findPreference(res.getString(R.string.key_manual_change_prayer));
        calculationMethod.setValue(String.valueOf(weekend.getFirstDay()));
        juristicMethod.setValue(String.valueOf(weekend.getDayOffset()));
        prefs.edit().putString(res.getString(R.string.key_manual_change_prayer), weekend.getPattern()).commit();
        List<Integer> adjs = AppHelper.parseTimeList(weekend.getPattern());
        manualChangePrayer.setSummary(formatNumberList(adjs));
        reloadPrayerTimes(true);
    }

    /**
     * Restores method 0, juristic method 0 and the default adjustment pattern, updates the
     * adjustment summary, and reloads the times and alarms.
     */
    private void resetPrayerDefaults(SharedPreferences prefs) {
        Resources res = getResources();
        ListPreference calculationMethod = (ListPreference) findPreference(res.getString(R.string.key_calc_method));
        ListPreference juristicMethod = (ListPreference) findPreference(res.getString(R.string.key_juristic_method));
        Preference manualChangePrayer = findPreference(res.getString(R.string.key_manual_change_prayer));
        String pattern = res.getString(R.string.manual_adjs_default_value);
        calculationMethod.setValue(String.valueOf(0));
        juristicMethod.setValue(String.valueOf(0));
        prefs.edit().putString(res.getString(R.string.key_manual_change_prayer), pattern).commit();
        List<Integer> adjs = AppHelper.parseTimeList(pattern);
        manualChangePrayer.setSummary(formatNumberList(adjs));
        reloadPrayerTimes(true);
    }

    /**
     * Resets only when the stored country code is not the default location; a default code leaves
     * the settings untouched.
     */
    private void resetPrayerDefaultsIfNoCountry(SharedPreferences prefs) {
        String code = prefs.getString(getResources().getString(R.string.key_chosen_country_code), "0");
        boolean isDefault = PrayerUtils.isDefaultLocation(code);
        if (!isDefault) {
            resetPrayerDefaults(prefs);
        }
    }

    /**
     * Example traces. A default code turns the switch off and disables it, then resets the
     * defaults. A known country enables and checks it, and the settings are applied if the stored
     * switch value is true. An unknown country disables it, so nonSupported leads to a reset.
     * Nothing happens when this screen has no switch.
     */
    private void onCountryChanged(String code) {
        Resources res = getResources();
        SwitchPreference autoCalc = (SwitchPreference) findPreference(res.getString(R.string.key_prayer_calc_auto));
        if (autoCalc != null) {
            autoCalc.setChecked(false);
            updateAutoCalcSwitch(autoCalc, code);
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            boolean isDefault = PrayerUtils.isDefaultLocation(code);
            if (!isDefault) {
                CountryWeekend weekend = CountryWeekend.fromCode(code);
                boolean nonSupported = !autoCalc.isEnabled();
                boolean autoFiller = prefs.getBoolean(res.getString(R.string.key_prayer_calc_auto), false);
                if (weekend != null && autoFiller) {
                    applyCalcSettings(weekend, prefs);
                } else if (nonSupported) {
                    resetPrayerDefaultsIfNoCountry(prefs);
                }
            } else {
                resetPrayerDefaults(prefs);
            }
        }
    }

    /**
     * Enabled and checked only for a non-default code with a known CountryWeekend. Every other
     * code leaves it unchecked and disabled.
     */
    private void updateAutoCalcSwitch(SwitchPreference autoCalc, String code) {
        boolean isDefault = PrayerUtils.isDefaultLocation(code);
        if (!isDefault) {
            CountryWeekend weekend = CountryWeekend.fromCode(code);
            if (weekend != null) {
                autoCalc.setEnabled(true);
                autoCalc.setChecked(true);
            } else {
                autoCalc.setChecked(false);
                autoCalc.setEnabled(false);
            }
        } else {
            autoCalc.setChecked(false);
            autoCalc.setEnabled(false);
        }
    }

    private void setPrayerCategoriesEnabled(boolean enabled) {
        // Looks up both categories by literal key and skips whichever is absent. The prayers
        // category is enabled only when it is currently disabled, while the advanced category is
        // set directly.
        PreferenceCategory prayersCategory = (PreferenceCategory) findPreference("prayers_category");
        PreferenceCategory advancedCategory = (PreferenceCategory) findPreference("advanced_category");
        if (prayersCategory != null) {
            if (enabled) {
                if (!prayersCategory.isEnabled()) {
                    prayersCategory.setEnabled(true);
                }
            } else {
                prayersCategory.setEnabled(false);
            }
        }
        if (advancedCategory != null) {
            advancedCategory.setEnabled(enabled);
        }

    }

    /**
     * Sets only whether the switch can be used, leaving its checked state untouched, unlike
     * updateAutoCalcSwitch. It uses the same rule: a non-default code with a known CountryWeekend.
     */
    private void setAutoCalcEnabled(SwitchPreference autoCalcSwitch, String code) {
        boolean isDefault = PrayerUtils.isDefaultLocation(code);
        boolean isSupported = !isDefault && CountryWeekend.fromCode(code) != null;
        autoCalcSwitch.setEnabled(isSupported);
    }

    /**
     * The task that builds the intent of the current Quran completion range
     */
    private static class RangeIntentTask extends AsyncTask<Void, Void, Intent> {
        private WeakReference<PrayerSettingsFragment> fragmentRef = null;

        RangeIntentTask(PrayerSettingsFragment fragment) {
            attachFragment(fragment);
        }

        private void attachFragment(PrayerSettingsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Intent doInBackground(Void... params) {
            PrayerSettingsFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }
            return fragment.createRangeIntent();
        }

        @Override
        protected void onPostExecute(Intent intent) {
            PrayerSettingsFragment fragment = fragmentRef.get();
            if(intent != null && fragment != null){
                fragment.activity.startActivity(intent);
            }
        }
    }

    private Intent createRangeIntent() {
        // The first unread completion is used, otherwise the first row of all completions. At
        // least one row must exist, so callers first check for a saved program.
        QuranCompletion completion = AppDatabase.getInstance(activity).quranCompletionDao().getFirstUnread();
        if(completion == null){
            List<QuranCompletion> currentCompletions = AppDatabase.getInstance(activity).quranCompletionDao().getAll();
            completion = currentCompletions.get(0);
        }
        final Intent rangeIntent;
        int ayaBegin = completion.ayaBegin;
        int ayaEnd = completion.ayaEnd;
        // When both aya bounds are -1, the range is page-based: the surat fields go into the page
        // extras for the Mushaf view. Otherwise the aya and surat bounds open the aya view. Both
        // carry the completion id as the part position.
        if (ayaBegin == -1 && ayaEnd == -1) {
            rangeIntent = new Intent(activity, RangeMushafActivity.class);
            rangeIntent.putExtra("RANGE_PAGE_BEGIN", completion.suratBegin);
            rangeIntent.putExtra("RANGE_PAGE_END", completion.suratEnd);
            rangeIntent.putExtra("RANGE_PART_POS", completion.completionId);
        } else {
            rangeIntent = new Intent(activity, RangeAyaActivity.class);
            rangeIntent.putExtra("RANGE_AYA_BEGIN", completion.ayaBegin);
            rangeIntent.putExtra("RANGE_SURAT_BEGIN", completion.suratBegin);
            rangeIntent.putExtra("RANGE_AYA_END", completion.ayaEnd);
            rangeIntent.putExtra("RANGE_SURAT_END", completion.suratEnd);
            rangeIntent.putExtra("RANGE_PART_POS", completion.completionId);
        }
        return rangeIntent;
    }
}
