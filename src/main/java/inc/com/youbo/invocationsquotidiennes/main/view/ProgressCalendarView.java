/*
 * Colours each day of the Hijri month grid by the DailyProgress record of the tab selected with
 * setPosition. The grid asks getDayColor for each cell during draw, and the records come from the
 * DayDataProvider keyed by ISO date. Day changes reach the CalendarEventListener: refresh passes
 * the chosen Date, and onStateChanged and onClear pass whether a holiday label should show.
 */
package inc.com.youbo.invocationsquotidiennes.main.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.core.graphics.ColorUtils;

import app.database.entity.DailyProgress;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.util.Date;

import org.joda.time.LocalDate;

/**
 * The month of the progress screen: each day is coloured by its record for the tab shown
 * (0 prayers, 1 fasting, 2 morning/evening/night supplications).
 */
public class ProgressCalendarView extends BasePrayerView
{
  public interface CalendarEventListener
  {
    void onSelectionChanged(boolean showLabel, int labelRes);
    void onDateSelected(Date date);
  }

  /**
   * Full-strength colours; prayer and supplication progress uses POSITIVE_COLOR with its alpha set
   * from the share done.
   */
  private static final int POSITIVE_COLOR = Color.parseColor("#09D88C");
  private static final int NEGATIVE_COLOR = Color.parseColor("#FF503A");

  private CalendarEventListener eventListener;
  private int position;
  /**
   * Total number of supplication entries in the three arrays, used to divide the sum of the
   * morning, evening and night counts.
   */
  private int rentaviaCount;

  public ProgressCalendarView(Context context, AttributeSet attrs)
  {
    // The hooks called by the super constructor are empty here, so nothing reads rentaviaCount
    // before it is set.
    super(context, attrs);
    Resources r = getResources();
    rentaviaCount = r.getStringArray(R.array.morning_rentavia).length
            + r.getStringArray(R.array.evening_rentavia).length
            + r.getStringArray(R.array.sleep_rentavia).length;
  }

  public void setListener(CalendarEventListener listener)
  {
    eventListener = listener;
  }

  /**
   * Redraws so the cell colours switch to the new tab's records.
   */
  public void setPosition(int position)
  {
    this.position = position;
    draw();
  }

  public void refreshEvents()
  {
    draw();
  }

  @Override
  int getDayColor(LocalDate day)
  {
    // With no provider, or no record, the day is left transparent.
    DailyProgress record = dataProvider != null ? dataProvider.getRecord(day.toString()) : null;
    if (record == null) return Color.TRANSPARENT;
    float done;
    // Five prayer fields averaged: three at 1 and two at 0 give 0.6, so the alpha is round(0.6 x
    // 255) = 153.
    if (position == 0)
      done = (record.fajr + record.duhr + record.asr + record.maghrib + record.isha) / 5f;
    else if (position == 1)
      return record.fasted == 1 ? POSITIVE_COLOR : record.fasted == 2 ? NEGATIVE_COLOR : Color.TRANSPARENT;
    else
      done = Math.min(1f, (record.morning + record.evening + record.night) / (float) rentaviaCount);
    return ColorUtils.setAlphaComponent(POSITIVE_COLOR, Math.round(done * 255));
  }

  // -------- Subclass methods --------
  @Override
  void loadPreferences(SharedPreferences pref) { }

  @Override
  void inflateLayout(LayoutInflater inflater) { }

  @Override
  void initViews() { }

  @Override
  void refresh()
  {
    if (eventListener != null) eventListener.onDateSelected(date);
  }

  /**
   * Keeps all six week rows so the view's height does not jump between months.
   */
  @Override
  boolean isExpanded() { return true; }

  @Override
  void onRefreshStart() { }

  @Override
  void onStateChanged(boolean isResumed, int resourcesId)
  {
    if (eventListener != null) eventListener.onSelectionChanged(isResumed, resourcesId);
  }

  @Override
  void onClear()
  {
    // No chosen day, so no holiday label.
    if (eventListener != null) eventListener.onSelectionChanged(false, 0);
  }
}
