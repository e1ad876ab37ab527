/*
 * Shows the six daily prayer times for the view's date at the town saved in preferences. When no
 * town is set, it shows a placeholder that opens the prayer-time settings instead. loadPreferences
 * reads the coordinates, the two methods and the manual adjustments, and initViews caches the text
 * views. refresh then computes the times with PrayerTimesCalculator and formats each one with
 * DateTimeFormatter.
 */
package inc.com.youbo.invocationsquotidiennes.main.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.DateTimeFormatter;
import app.util.PrayerTimesCalculator;
import app.util.SupplicationNavigator;
import app.util.AppHelper;
import app.util.PrayerUtils;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity2;
import inc.com.youbo.invocationsquotidiennes.pro.R;

public class CalendarView extends BasePrayerView
{
  // ----- Variables -----
  private double[] coordinates;

  /**
   * Both methods default to 0 when their keys are missing.
   */
  private int calcMethod;
  private int juristicMethod;
  /**
   * Raw adjustment string, parsed by AppHelper.parseTimeList on every refresh.
   */
  private String manualAdjustments;

  // Cache for layouts
  private TextView fajrTime;				private TextView shuruqTime;
  private TextView duhrTime;				private TextView asrTime;
  private TextView maghribTime;			private TextView ishaTime;

  private LinearLayout prayerTimesLayout;		private LinearLayout noPrayersLayout;

  public CalendarView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  // -------- Private Methods --------
  private void updateTimes()
  {
    if (coordinates != null)
    {
      noPrayersLayout.setVisibility(View.GONE);
      prayerTimesLayout.setVisibility(View.VISIBLE);
      // coordinates[0] and [1] are the two position arguments. The result is read by index 0 to 5
      // as fajr, shuruq, duhr, asr, maghrib and isha, so it must hold six entries. The views
      // cached by initViews must already be set.
      String[] prayerTimes = PrayerTimesCalculator.computePrayerTimes(date, coordinates[0], coordinates[1], calcMethod, juristicMethod, AppHelper.parseTimeList(manualAdjustments));

      fajrTime.setText(DateTimeFormatter.formatTimeString(context, prayerTimes[0]));
      shuruqTime.setText(DateTimeFormatter.formatTimeString(context, prayerTimes[1]));
      duhrTime.setText(DateTimeFormatter.formatTimeString(context, prayerTimes[2]));
      asrTime.setText(DateTimeFormatter.formatTimeString(context, prayerTimes[3]));
      maghribTime.setText(DateTimeFormatter.formatTimeString(context, prayerTimes[4]));
      ishaTime.setText(DateTimeFormatter.formatTimeString(context, prayerTimes[5]));
    }
    else
    {
      noPrayersLayout.setVisibility(View.VISIBLE);
      prayerTimesLayout.setVisibility(View.GONE);
    }
  }

  // -------- Subclass methods --------
  @Override
  void loadPreferences(SharedPreferences pref)
  {
    Resources r = getResources();
    coordinates = PrayerUtils.parseDoubleArray(pref.getString(r.getString(R.string.key_choose_town), null));
    // Stored values must be decimal integer strings, because Integer.parseInt throws
    // NumberFormatException otherwise.
    calcMethod = Integer.parseInt(pref.getString(r.getString(R.string.key_calc_method), "0"));
    juristicMethod = Integer.parseInt(pref.getString(r.getString(R.string.key_juristic_method), "0"));
    manualAdjustments = pref.getString(r.getString(R.string.key_manual_change_prayer), r.getString(R.string.manual_adjs_default_value));
  }

  @Override
  void inflateLayout(LayoutInflater inflater)
  {
    inflater.inflate(R.layout.control_calendar, this);
  }

  @Override
  void initViews()
  {
    fajrTime = findViewById(R.id.fajr_prayer_time);
    shuruqTime = findViewById(R.id.shuruq_prayer_time);
    duhrTime = findViewById(R.id.duhr_prayer_time);
    asrTime = findViewById(R.id.asr_prayer_time);
    maghribTime = findViewById(R.id.maghrib_prayer_time);
    ishaTime = findViewById(R.id.isha_prayer_time);

    prayerTimesLayout = findViewById(R.id.prayer_times);
    noPrayersLayout = findViewById(R.id.no_prayers);
    // The handler casts context to MainActivity2, so this view must be hosted in that activity.
    noPrayersLayout.setOnClickListener(new OnClickListener()
    { @Override public void onClick(View v) { SupplicationNavigator.openSettings((MainActivity2) context, getResources().getString(R.string.key_pray_time_screen)); }});
  }

  @Override
  void refresh()
  {
    updateTimes();
  }

  /**
   * The remaining hooks are no-ops: the view never reports itself expanded and does nothing on
   * refresh start, state change or clear.
   */
  @Override
  boolean isExpanded() { return false; }

  @Override
  void onRefreshStart() { }

  @Override
  void onStateChanged(boolean isResumed, int resourcesId) { }

  @Override
  void onClear() { }
}
