/*
 * Shows one day's prayer times for a saved position, with a live countdown to the next prayer, the
 * Hijri date and a per-prayer choice of notification sound. onCreateView loads the resource arrays
 * and binds the views. Each onResume rereads the preferences and, when coordinates are stored,
 * calls updatePrayerTimes before startCountdown, because the countdown's length is the
 * timeToNextPrayer value that call leaves behind. When a countdown ends it recomputes the times
 * and starts the next one. The notification picker saves the chosen index to preferences, updates
 * the prayer's icon and may reschedule alarms on a background task, while one MediaPlayer serves
 * every sound preview until onDestroy.
 */
package app.rentavia.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import app.calendar.IslamicHolidays;

import app.util.AppHelper;
import app.util.DateTimeFormatter;
import app.util.NotificationChannels;
import app.util.PrayerConstants;
import app.util.PrayerTimesCache;
import app.util.PrayerUtils;
import app.util.SupplicationNavigator;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.alarm.AlarmReceiver;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PrayerFragment extends ElevatedFragment {

    /**
     * Number of days added to today's Islamic date before it is shown; parsed from a string
     * preference on each resume.
     */
    private int hijriCorrection = 0;
    private List<String> hijriMonths;
    private MediaPlayer mediaPlayer;
    private int defaultNotificationIndex;
    private int noNotificationIndex;
    /**
     * Picker position that plays no preview, handled like noNotificationIndex when a row is
     * tapped.
     */
    private int silentIndex = 1;
    /**
     * notificationNames, notificationKeys, notificationSounds and notificationImageIds are read
     * from parallel resource arrays, so one picker position indexes all of them.
     */
    private String[] notificationNames;
    private String[] notificationKeys;
    private String[] notificationSounds;
    private int[] notificationImageIds;
    /**
     * Read from a preference string on each resume and null when none is stored. Its first two
     * elements are passed to the prayer-time cache and the alarm scheduler.
     */
    private double[] coordinates;
    private String[] prayerNames;
    private int calcMethod;
    private int juristicMethod;
    private int primaryColor;
    private String manualAdjustments;

    // Prayer time views
    private TextView fajrTextView;
    private TextView shuruqTextView;
    private TextView duhrTextView;
    private TextView asrTextView;
    private TextView maghribTextView;
    private TextView ishaTextView;
    private TextView nextPrayerTextView;
    private TextView fajrTimeView;
    private TextView shuruqTimeView;
    private TextView duhrTimeView;
    private TextView asrTimeView;
    private TextView maghribTimeView;
    private TextView ishaTimeView;
    private TextView nextPrayerTimeView;
    private ImageView[] prayerImageViews;
    /**
     * The order here must match prayerNames and PrayerConstants.activationKeys, because one index
     * i selects the image view, the dialog title and the preference key.
     */
    private int[] prayerImageIds = new int[]{
            R.id.fajr_prayer_image,
            R.id.shuruq_prayer_image,
            R.id.duhr_prayer_image,
            R.id.asr_prayer_image,
            R.id.maghrib_prayer_image,
            R.id.isha_prayer_image
    };
    private ImageView hijriCalendarImage;
    private TextView hijriDateView;
    private TextView prayerTimerView;
    private TextView prayerTimerDescView;
    private CountDownTimer countDownTimer;
    /**
     * Milliseconds from the moment updatePrayerTimes ran to the next prayer; startCountdown uses
     * it as the timer length.
     */
    private long timeToNextPrayer;
    private TextView positionText;
    private RelativeLayout noPositionFoundLayout;
    private RelativeLayout positionFoundLayout;
    private Button goToParametersButton;
    private int tickCounter;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.prayer_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        Resources resources = getResources();

        refreshHost();

        // One player serves every preview in the notification picker; it is released in onDestroy.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        notificationNames = resources.getStringArray(R.array.prayer_notifications);
        notificationKeys = resources.getStringArray(R.array.prayer_notifications_keys);
        notificationSounds = resources.getStringArray(R.array.prayer_notifications_strings);

        // getResourceId falls back to -1 for an entry that is not a resource reference. The
        // TypedArray is recycled as soon as the ids are copied out.
        TypedArray array = resources.obtainTypedArray(R.array.prayer_notifications_images);
        notificationImageIds = new int[array.length()];
        for (int i = 0; i < array.length(); i++) {
            notificationImageIds[i] = array.getResourceId(i, -1);
        }
        array.recycle();

        prayerImageViews = new ImageView[prayerImageIds.length];

        defaultNotificationIndex = resources.getInteger(R.integer.default_notification_index);
        noNotificationIndex = resources.getInteger(R.integer.no_notification_index);

        prayerNames = new String[]{
                resources.getString(R.string.prayer_fajr_name),
                resources.getString(R.string.prayer_shuruq_name),
                resources.getString(R.string.prayer_duhr_name),
                resources.getString(R.string.prayer_asr_name),
                resources.getString(R.string.prayer_maghrib_name),
                resources.getString(R.string.prayer_isha_name)
        };

        View view = inflater.inflate(R.layout.prayer_fragment, container, false);

        goToParametersButton = view.findViewById(R.id.go_to_parameters_btn);
        noPositionFoundLayout = view.findViewById(R.id.no_position_found);
        positionFoundLayout = view.findViewById(R.id.position_found);
        fajrTextView = view.findViewById(R.id.fajr_prayer_text_view);
        shuruqTextView = view.findViewById(R.id.shuruq_prayer_text_view);
        duhrTextView = view.findViewById(R.id.duhr_prayer_text_view);
        asrTextView = view.findViewById(R.id.asr_prayer_text_view);
        maghribTextView = view.findViewById(R.id.maghrib_prayer_text_view);
        ishaTextView = view.findViewById(R.id.isha_prayer_text_view);
        nextPrayerTextView = view.findViewById(R.id.next_prayer_text_view);
        fajrTimeView = view.findViewById(R.id.fajr_prayer_time);
        shuruqTimeView = view.findViewById(R.id.shuruq_prayer_time);
        duhrTimeView = view.findViewById(R.id.duhr_prayer_time);
        asrTimeView = view.findViewById(R.id.asr_prayer_time);
        maghribTimeView = view.findViewById(R.id.maghrib_prayer_time);
        ishaTimeView = view.findViewById(R.id.isha_prayer_time);
        nextPrayerTimeView = view.findViewById(R.id.next_prayer_time);

        for (int i = 0; i < prayerImageViews.length; i++) {
            prayerImageViews[i] = view.findViewById(prayerImageIds[i]);
        }

        hijriDateView = view.findViewById(R.id.hijri_date);
        hijriCalendarImage = view.findViewById(R.id.hijri_calendar);
        View hijriDateContainer = view.findViewById(R.id.hijri_date_container);
        hijriDateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHijriCalendar();
            }
        });
        prayerTimerView = view.findViewById(R.id.prayer_timer);
        prayerTimerDescView = view.findViewById(R.id.prayer_timer_desc);
        // prayer city name view
        positionText = view.findViewById(R.id.position_text);

        // primaryColor is resolved here and again in onResume, so the theme colour is ready before
        // any times are drawn.
        if (host != null) {
            Resources.Theme theme = host.getTheme();
            TypedValue typedValue = new TypedValue();
            theme.resolveAttribute(androidx.preference.R.attr.colorPrimary, typedValue, true);
            primaryColor = typedValue.data;
        }

        return view;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // The preview is stopped before release so a playing sound ends with the fragment. Nulling
        // the field makes a later stopPlayer call do nothing.
        stopPlayer();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            openPrayTimeSettings();
            return true;
        } else if (id == R.id.action_share) {
            sharePrayerTimes();
            return true;
        } else if (id == R.id.action_qibla) {
            openQibla();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();

        // Cancelling here stops onTick from updating views while the fragment is not visible.
        // onResume builds a new timer from freshly computed times.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        refreshHost();

        if (host != null) {

            host.setTitle(getResources().getString(R.string.drawer_item_prayer));
            ((MainActivity) host).enableDrawerIndicator();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host);

            // parseInt throws NumberFormatException if the stored string is not an integer. The
            // same holds for the calculation and juristic method preferences below.
            hijriCorrection = Integer.parseInt(prefs.getString(getResources().getString(R.string.key_hijri_correction), "0"));
            hijriMonths = IslamicHolidays.getMonthNameList(getResources());
            updateHijriDate();

            // Get coordinates
            coordinates = PrayerUtils.parseDoubleArray(prefs.getString(getResources().getString(R.string.key_choose_town), null));

            // Without stored coordinates no times can be computed, so the timer views are hidden
            // and the button leads to the prayer-time settings.
            if (coordinates != null) {

                noPositionFoundLayout.setVisibility(View.GONE);
                positionFoundLayout.setVisibility(View.VISIBLE);

                String locationName = prefs.getString(getResources().getString(R.string.key_chosen_town_default_name), "0");
                // if location is empty, don't show it
                if (PrayerUtils.isEmptyLocation(locationName)) {
                    positionText.setVisibility(View.INVISIBLE);
                } else {
                    positionText.setVisibility(View.VISIBLE);
                    positionText.setText(locationName);
                }

                // Calculation method
                calcMethod = Integer.parseInt(prefs.getString(getResources().getString(R.string.key_calc_method), "0"));
                // Juristic school
                juristicMethod = Integer.parseInt(prefs.getString(getResources().getString(R.string.key_juristic_method), "0"));

                manualAdjustments = prefs.getString(
                        getResources().getString(R.string.key_manual_change_prayer),
                        getResources().getString(R.string.manual_adjs_default_value));
                prayerTimerView.setVisibility(View.VISIBLE);
                prayerTimerDescView.setVisibility(View.VISIBLE);

                Resources.Theme theme = host.getTheme();
                TypedValue typedValue = new TypedValue();
                theme.resolveAttribute(androidx.preference.R.attr.colorPrimary, typedValue, true);
                primaryColor = typedValue.data;

                // Set timings
                updatePrayerTimes();

                startCountdown();

                hijriCalendarImage.setColorFilter(primaryColor);

                // Each prayer's icon shows its saved notification index, or the default from
                // selectByDay when nothing is saved. That value is used directly as an index into
                // notificationImageIds.
                for (int i = 0; i < prayerImageViews.length; i++) {
                    int noti = prefs.getInt(PrayerConstants.activationKeys[i], PrayerUtils.selectByDay(i, noNotificationIndex, defaultNotificationIndex));
                    prayerImageViews[i].setImageResource(notificationImageIds[noti]);
                    prayerImageViews[i].setColorFilter(primaryColor);
                    final int pos = i;
                    prayerImageViews[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showNotificationPicker(pos);
                        }
                    });
                }

            } else {

                prayerTimerView.setVisibility(View.GONE);
                prayerTimerDescView.setVisibility(View.GONE);
                noPositionFoundLayout.setVisibility(View.VISIBLE);
                positionFoundLayout.setVisibility(View.GONE);

                goToParametersButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPrayTimeSettings();
                    }
                });
            }
        }
    }

    /**
     * Pads each field to at least two digits, so 5 h 3 min 9 s gives "05:03:09".
     */
    private String formatTime(long hours, long minutes, long seconds) {

        return String.format(Locale.getDefault(),"%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Asks the host activity to open drawer entry 7; does nothing while the fragment is detached.
     */
    private void openHijriCalendar() {

        if (host != null) {
            ((MainActivity)host).onDrawerItemClick(7);
        }
    }

    /**
     * Asks the host activity to open drawer entry 5; does nothing while the fragment is detached.
     */
    private void openQibla() {

        if (host != null) {
            ((MainActivity)host).onDrawerItemClick(5);
        }
    }

    private void openPrayTimeSettings() {

        SupplicationNavigator.openSettings(host, getResources().getString(R.string.key_pray_time_screen));
    }

    /**
     * index is the prayer position from 0 to 5, the same index used for prayerImageViews and
     * activationKeys. savedIndex is read once when the dialog opens, and the OK handler compares
     * it with the final choice.
     */
    private void showNotificationPicker(final int index) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host);
        final String key = PrayerConstants.activationKeys[index];
        final int savedIndex = prefs.getInt(key, PrayerUtils.selectByDay(index, noNotificationIndex, defaultNotificationIndex));

        AlertDialog.Builder builder = new AlertDialog.Builder(host);
        builder.setTitle(prayerNames[index]);
        builder.setSingleChoiceItems(notificationNames, savedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // reset the player
                mediaPlayer.reset();

                try {
                    // Rows for silence or no notification play nothing. The default row plays the
                    // system notification sound, and the others resolve an adhan sound by name
                    // through AppHelper.
                    if (which != silentIndex && which != noNotificationIndex) {
                        Uri adhanUri = (which == defaultNotificationIndex) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : AppHelper.getAdhanUriByName(notificationSounds[which], getResources());
                        mediaPlayer.setDataSource(host, adhanUri);
                        // prepare loads the sound on the UI thread before start. Any exception
                        // here is swallowed, so a sound that fails to load still leaves the row
                        // selectable.
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    }
                } catch (Exception e) {
                    // Do nothing
                }
            }

        });
        builder.setPositiveButton(getResources().getString(R.string.dialog_preference_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                stopPlayer();

                // The checked row of the list is the final choice, whichever rows were only tapped
                // for preview before OK was pressed.
                ListView lv = ((AlertDialog) dialog).getListView();
                int clickedItem = lv.getCheckedItemPosition();

                // Nothing is written when the choice did not change. commit saves synchronously
                // before the icon is updated.
                if (savedIndex != clickedItem && savedIndex != -1) {

                    prefs.edit().putInt(key, clickedItem).commit();
                    prayerImageViews[index].setImageResource(notificationImageIds[clickedItem]);

                    // Alarms are only rescheduled when a prayer moves into or out of no
                    // notification. For example, default to no notification reschedules, while
                    // default to another sound only changes the stored index.
                    if (clickedItem == noNotificationIndex || savedIndex == noNotificationIndex) {
                        ScheduleAlarmTask scheduleAlarmTask = new ScheduleAlarmTask(PrayerFragment.this);
                        scheduleAlarmTask.execute();
                    }

                    NotificationManager manager = (NotificationManager)host.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The prayer's channels are removed using the old index savedIndex, after the
                    // new index has already been stored.
                    NotificationChannels.deletePrayerChannels(prefs, index, manager, savedIndex);
                }

                dialog.dismiss();
            }
        });
        // OK, Cancel, back-press cancel and dismiss all end in stopPlayer, so a preview never
        // outlives the dialog. stopPlayer only acts while the player is playing, so calling it
        // more than once is harmless.
        builder.setNegativeButton(getResources().getString(R.string.dialog_preference_cancel), (dialog, which) -> dismissDialog(dialog, which));
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stopPlayer();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopPlayer();
            }
        });
        builder.show();
    }

    private void dismissDialog(DialogInterface dialog, int which) {
        stopPlayer();
        dialog.dismiss();
    }

    /**
     * Shows today's Islamic date shifted by hijriCorrection days, with month names from
     * hijriMonths. Both are loaded in onResume before the first call.
     */
    private void updateHijriDate() {
        hijriDateView.setText(IslamicHolidays.formatDateTime(IslamicHolidays.islamicNowPlusDays(hijriCorrection), hijriMonths));
    }

    /**
     * Requires coordinates to be non-null. It is only called from the branch of onResume where
     * they are set, and from the countdown that branch starts.
     */
    private void updatePrayerTimes() {
        tickCounter = 0;
        // The current time is taken once, before the schedule is computed, and the final
        // subtraction uses it.
        long todayMillis = Calendar.getInstance().getTimeInMillis();

        TextView[] prayerNameViews = new TextView[]{fajrTextView, shuruqTextView, duhrTextView, asrTextView, maghribTextView, ishaTextView};
        TextView[] timeViews = new TextView[]{fajrTimeView, shuruqTimeView, duhrTimeView, asrTimeView, maghribTimeView, ishaTimeView};

        PrayerTimesCache cache = PrayerTimesCache.getInstance(host);
        PrayerTimesCache.PrayerSchedule schedule = cache.getSchedule(
                Calendar.getInstance(),
                coordinates[0], coordinates[1],
                calcMethod, juristicMethod, manualAdjustments);

        // Only the first times.length - 1 entries fill the six daily rows. The last entry, index 6
        // in a seven-entry schedule, is only shown in the separate next-prayer row when isTomorrow
        // is set.
        for (int i = 0; i < schedule.times.length - 1; i++) {
            int hour = schedule.times[i].hour;
            int minute = schedule.times[i].minute;
            String time = DateTimeFormatter.formatTime(host, hour, minute);

            // Only the row at schedule.nextIndex is shown bold in the primary colour. Every other
            // row is reset to normal black, which clears the highlight from the row that was next
            // before.
            if (schedule.nextIndex == i) {
                timeViews[i].setTypeface(null, Typeface.BOLD);
                prayerNameViews[i].setTypeface(null, Typeface.BOLD);
                timeViews[i].setTextColor(primaryColor);
                prayerNameViews[i].setTextColor(primaryColor);
            } else {
                timeViews[i].setTypeface(null, Typeface.NORMAL);
                prayerNameViews[i].setTypeface(null, Typeface.NORMAL);
                timeViews[i].setTextColor(Color.BLACK);
                prayerNameViews[i].setTextColor(Color.BLACK);
            }

            timeViews[i].setText(time);
        }

        if (schedule.isTomorrow) {
            int hour = schedule.times[6].hour;
            int minute = schedule.times[6].minute;
            nextPrayerTextView.setVisibility(View.VISIBLE);
            nextPrayerTimeView.setVisibility(View.VISIBLE);
            nextPrayerTimeView.setText(String.format(getResources().getString(R.string.prayer_fragment_next_prayer_time), DateTimeFormatter.formatTime(host, hour, minute)));
            nextPrayerTextView.setTypeface(null, Typeface.BOLD);
            nextPrayerTimeView.setTypeface(null, Typeface.BOLD);
            nextPrayerTimeView.setTextColor(primaryColor);
            nextPrayerTextView.setTextColor(primaryColor);
        } else {
            nextPrayerTextView.setVisibility(View.GONE);
            nextPrayerTimeView.setVisibility(View.GONE);
        }

        // For example, with now at 13:00:00 and the next prayer at 15:30:00, this gives 9,000,000
        // ms, a 2 h 30 min countdown.
        timeToNextPrayer = schedule.nextTime.getTimeInMillis() - todayMillis;
    }

    /**
     * Shares the prayer times for the chosen town
     */
    private void sharePrayerTimes() {

        // Nothing is shared until a position is stored. The town name falls back to "0" when
        // unset, the same default onResume uses.
        String prayerTimes[] = null;

        if (coordinates != null) {

            Resources resources = getResources();

            String townName = PreferenceManager.getDefaultSharedPreferences(host).getString(resources.getString(R.string.key_chosen_town_default_name), "0");

            PrayerTimesCache cache = PrayerTimesCache.getInstance(host);
            // getTimes returns a two-dimensional array, and only its row at index 1 goes into the
            // share text.
            prayerTimes = cache.getTimes(coordinates[0], coordinates[1], calcMethod, juristicMethod, manualAdjustments, false)[1];

            startActivity(Intent.createChooser(PrayerUtils.createShareIntent(host, prayerTimes, townName, resources), resources.getString(R.string.rentavia_share_text)));
        }
    }

    // Stops the MediaPlayer
    private void stopPlayer() {

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    /**
     * Any earlier timer is cancelled first, so only one timer at a time writes to prayerTimerView.
     */
    private void startCountdown() {

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        countDownTimer = new CountDownTimer(timeToNextPrayer, 1000) {
            public void onTick(long millisUntilFinished) {
                // Whole hours are taken out first, then whole minutes, leaving the seconds. For
                // example, 3,725,000 ms gives 1 h, then 125,000 ms gives 2 min, then 5,000 ms
                // gives 5 s, shown as "01:02:05".
                long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                millisUntilFinished -= TimeUnit.HOURS.toMillis(hours);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                millisUntilFinished -= TimeUnit.MINUTES.toMillis(minutes);
                long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);

                String timeString = formatTime(hours, minutes, seconds);
                prayerTimerView.setText(timeString);

                Calendar now = Calendar.getInstance();
                // Times and the Hijri date are only refreshed at midnight when a tick falls on
                // exactly 00:00:00. With one-second ticks, a tick that falls just past that second
                // skips the refresh.
                if (now.get(Calendar.HOUR_OF_DAY) == 0 && now.get(Calendar.MINUTE) == 0 && now.get(Calendar.SECOND) == 0) {
                    updatePrayerTimes();
                    updateHijriDate();
                }
            }

            public void onFinish() {
                // When the countdown ends the times are recomputed for the new next prayer, and a
                // new countdown to it starts.
                prayerTimerView.setText(formatTime(0L, 0L, 0L));
                updatePrayerTimes();
                startCountdown();
            }

        }.start();
    }

    /**
     * Static, with only a WeakReference to the fragment, so the background task does not keep a
     * destroyed fragment alive. If the fragment is gone when the task runs, nothing is scheduled.
     */
    private static class ScheduleAlarmTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<PrayerFragment> activityRef;

        ScheduleAlarmTask(PrayerFragment context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            AlarmReceiver alarmReceiver = new AlarmReceiver();

            PrayerFragment fragment = activityRef != null ? activityRef.get() : null;
            if (fragment != null) {
                alarmReceiver.schedulePrayerAlarms(fragment.host, fragment.coordinates[0], fragment.coordinates[1]);
            }

            return null;
        }
    }
}
