/*
 * Draws a Hijri month as a grid of seven columns and up to six week rows. Each cell shows the
 * Hijri day number over the Gregorian one, holidays from IslamicHolidays take the accent colour,
 * today is bold and the chosen day is outlined. The displayed month is held as Hijri currentMonth
 * and currentYear, while the chosen day is a Gregorian chosenDay. toHijri and toGregorian convert
 * between the two, shifting by hijriCorrection days read from preferences. The prev and next
 * buttons change only the displayed month. A cell click changes the chosen day, redraws, and hands
 * the day to the subclass through refresh followed by onStateChanged or onClear.
 */
package inc.com.youbo.invocationsquotidiennes.main.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.calendar.Holiday;
import app.calendar.IslamicHolidays;
import app.database.entity.DailyProgress;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.chrono.IslamicChronology;

/**
 * A Hijri month grid, shifted by the hijri correction, with the holidays of IslamicHolidays marked
 * and one chosen day. Subclasses add their own content below the grid and follow the chosen day.
 */
public abstract class BasePrayerView extends LinearLayout
{
  /**
   * Source of stored daily records, asked with the day's LocalDate.toString() form (yyyy-MM-dd)
   * when a subclass colours cells.
   */
  public interface DayDataProvider
  {
    DailyProgress getRecord(String key);
  }

  Context context;
  /** The chosen day, at the current time of day. */
  Date date;
  /**
   * Null until setListener is called, so readers must check it.
   */
  DayDataProvider dataProvider;

  /**
   * Days added to a Gregorian day before it is read as Hijri; it is refreshed in the constructor
   * and in reload.
   */
  private int hijriCorrection;
  /**
   * When null, draw shows the month number in place of a name.
   */
  private List<String> monthNames;
  /**
   * Hijri month (1..12) and year of the grid; after showMonth they no longer follow chosenDay.
   */
  private int currentMonth;
  private int currentYear;
  /**
   * Gregorian day; it is compared with cellDays to place the outline.
   */
  private LocalDate chosenDay;
  private boolean selectionVisible = true;
  /**
   * Hijri year whose holidays are cached in holidays; -1 means nothing has been loaded yet.
   */
  private int holidaysYear = -1;
  private SparseArray<List<Holiday>> holidays;

  private TextView monthTitle;
  private final LinearLayout[] rows = new LinearLayout[6];
  /**
   * 6 rows x 7 columns; cellDays[i] is the Gregorian day in cells[i], or null for a blank cell
   * before or after the month.
   */
  private final TextView[] cells = new TextView[42];
  private final LocalDate[] cellDays = new LocalDate[42];
  /**
   * Default colours of a fresh cell, used to undo the accent colour when a cell stops being a
   * holiday.
   */
  private ColorStateList textColors;
  private int accentColor;
  private int selectionColor;
  /**
   * Grouping is turned off in the constructor so a year prints as 1446, not 1,446.
   */
  private final NumberFormat numberFormat = NumberFormat.getIntegerInstance();

  public BasePrayerView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.context = context;
    setOrientation(VERTICAL);
    numberFormat.setGroupingUsed(false);

    // One TypedValue is reused; each colour is copied out before the next resolve overwrites it.
    TypedValue typedValue = new TypedValue();
    context.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
    accentColor = typedValue.data;
    context.getTheme().resolveAttribute(R.attr.colorPrimaryOnClear, typedValue, true);
    selectionColor = typedValue.data;

    LayoutInflater inflater = LayoutInflater.from(context);
    // The layout must be inflated into this view first, because buildGrid finds the month title,
    // buttons and grid by id.
    inflater.inflate(R.layout.base_prayer_view, this);
    buildGrid();
    // The correction has to be read before moveTo, which converts today with it. The grid stays
    // blank until draw runs.
    hijriCorrection = readCorrection(PreferenceManager.getDefaultSharedPreferences(context));
    moveTo(LocalDate.now());

    // The subclass hooks run from this constructor, before the subclass's own constructor body and
    // field initialisers.
    inflateLayout(inflater);
    initViews();
  }

  // -------- Subclass methods --------
  abstract void loadPreferences(SharedPreferences pref);

  /**
   * Called once from the BasePrayerView constructor, after the grid is built and today is chosen.
   */
  abstract void inflateLayout(LayoutInflater inflater);

  abstract void initViews();

  /** The chosen day changed or was reloaded. */
  abstract void refresh();

  /** True keeps all six week rows, so the height does not change from month to month. */
  abstract boolean isExpanded();

  /**
   * First step of reload, before preferences are read again.
   */
  abstract void onRefreshStart();

  /** The chosen day is shown: whether it is a holiday, and the holiday's title. */
  abstract void onStateChanged(boolean isResumed, int resourcesId);

  /** The chosen day is hidden. */
  abstract void onClear();

  /** Background colour of a day (ISO date); none by default. */
  int getDayColor(LocalDate day)
  {
    return Color.TRANSPARENT;
  }

  // -------- Public methods --------
  public void setListener(DayDataProvider provider)
  {
    dataProvider = provider;
  }

  public void setMonthNames(List<String> names)
  {
    monthNames = names;
  }

  public void setSelectionVisible(boolean visible)
  {
    selectionVisible = visible;
    // Redraws only; the subclass is not notified.
    draw();
  }

  /**
   * The correction is reread before draw so the cells shift. The subclass is notified only after
   * the grid matches the new settings.
   */
  public void reload()
  {
    onRefreshStart();
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    hijriCorrection = readCorrection(pref);
    loadPreferences(pref);
    draw();
    notifyChosenDay();
  }

  public void goToToday()
  {
    // Also jumps the displayed month to today's Hijri month, even if another month was being
    // browsed.
    moveTo(LocalDate.now());
    selectionVisible = true;
    draw();
    notifyChosenDay();
  }

  /** Month and year are Hijri, the chosen day is Gregorian. */
  public void restoreSelection(int month, int year, int day, int dayMonth, int dayYear)
  {
    // Neither draws nor notifies, and the month is not checked against the day, so the grid may
    // show a month that does not contain the chosen day.
    currentMonth = month;
    currentYear = year;
    setChosenDay(new LocalDate(dayYear, dayMonth, day));
  }

  public int getCurrentMonth() { return currentMonth; }

  public int getCurrentYear() { return currentYear; }

  public int getChosenDay() { return chosenDay.getDayOfMonth(); }

  public int getChosenMonth() { return chosenDay.getMonthOfYear(); }

  public int getChosenYear() { return chosenDay.getYear(); }

  // -------- Private methods --------
  private int readCorrection(SharedPreferences pref)
  {
    // The setting is kept as a string: a missing key gives 0, and a non-numeric value throws
    // NumberFormatException.
    return Integer.parseInt(pref.getString(getResources().getString(R.string.key_hijri_correction), "0"));
  }

  private static IslamicChronology hijriChronology()
  {
    // Joda's IslamicChronology in its default leap-year pattern, so Hijri dates are arithmetic,
    // not sighted.
    return IslamicChronology.getInstance(DateTimeZone.getDefault());
  }

  private LocalDate toHijri(LocalDate day)
  {
    // With correction 1, a Gregorian day is read as the Hijri date of the following day, so every
    // Hijri date shows one day ahead.
    return new LocalDate(day.toDateTimeAtStartOfDay().plusDays(hijriCorrection), hijriChronology());
  }

  private LocalDate toGregorian(LocalDate hijriDay)
  {
    // Inverse of toHijri: subtracts the same number of days to find the Gregorian day of a Hijri
    // date.
    return IslamicHolidays.minusDaysFromLocalDate(hijriDay, hijriCorrection).toLocalDate();
  }

  private void setChosenDay(LocalDate day)
  {
    chosenDay = day;
    // date carries the current time of day, so listeners get a Date on the chosen day at this
    // moment.
    date = day.toDateTimeAtCurrentTime().toDate();
  }

  private void moveTo(LocalDate day)
  {
    setChosenDay(day);
    LocalDate hijriDay = toHijri(day);
    currentMonth = hijriDay.getMonthOfYear();
    currentYear = hijriDay.getYear();
  }

  /**
   * The holidays of one Hijri year are cached. A different year reloads the whole map, so browsing
   * back and forth across a year boundary reloads each time. The lookup is by Hijri month key,
   * then day of month, and it returns null when nothing matches.
   */
  private Holiday findHoliday(int year, int month, int day)
  {
    if (year != holidaysYear)
    {
      holidays = IslamicHolidays.getAllHolidays(year);
      holidaysYear = year;
    }
    List<Holiday> list = holidays.get(month);
    if (list != null)
    {
      for (Holiday holiday : list)
      {
        if (holiday.getDate().getDayOfMonth() == day) return holiday;
      }
    }
    return null;
  }

  /**
   * refresh always runs first. The holiday check then uses the chosen day's own Hijri date, not
   * the displayed month.
   */
  private void notifyChosenDay()
  {
    refresh();
    if (selectionVisible)
    {
      LocalDate hijriDay = toHijri(chosenDay);
      Holiday holiday = findHoliday(hijriDay.getYear(), hijriDay.getMonthOfYear(), hijriDay.getDayOfMonth());
      onStateChanged(holiday != null, holiday != null ? holiday.getTitleId() : 0);
    }
    else
    {
      onClear();
    }
  }

  private LinearLayout addRow(LinearLayout grid)
  {
    LinearLayout row = new LinearLayout(context);
    grid.addView(row);
    return row;
  }

  private TextView addCell(LinearLayout row)
  {
    TextView cell = new TextView(context);
    cell.setGravity(Gravity.CENTER);
    // 4dp top and bottom padding, converted with the screen density.
    int padding = Math.round(4 * getResources().getDisplayMetrics().density);
    cell.setPadding(0, padding, 0, padding);
    // Width 0 with weight 1 gives the seven columns equal widths.
    row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    return cell;
  }

  private void buildGrid()
  {
    monthTitle = findViewById(R.id.calendar_month);
    findViewById(R.id.calendar_prev).setOnClickListener(v -> showMonth(-1));
    findViewById(R.id.calendar_next).setOnClickListener(v -> showMonth(1));

    LinearLayout grid = findViewById(R.id.calendar_grid);
    // getShortWeekdays is indexed from 1 (Sunday) to 7 (Saturday); index 0 is unused.
    String[] weekDays = DateFormatSymbols.getInstance().getShortWeekdays();
    int firstDay = Calendar.getInstance().getFirstDayOfWeek();
    LinearLayout header = addRow(grid);
    for (int i = 0; i < 7; i++)
    {
      // Rotates the names to start at the locale's first weekday. With firstDay 2 (Monday), i=0
      // gives (1+0)%7+1 = 2, Monday, and i=6 gives 7%7+1 = 1, Sunday.
      addCell(header).setText(weekDays[(firstDay - 1 + i) % 7 + 1]);
    }
    for (int r = 0; r < rows.length; r++)
    {
      rows[r] = addRow(grid);
      for (int c = 0; c < 7; c++)
      {
        final int index = r * 7 + c;
        cells[index] = addCell(rows[r]);
        // index is a final copy so each listener keeps its own cell.
        cells[index].setOnClickListener(v -> onDayClicked(index));
      }
    }
    // Read before any colour is applied, so it holds the theme's default.
    textColors = cells[0].getTextColors();
  }

  private void showMonth(int delta)
  {
    // Joda carries over the year; for example month 12 of 1446 plus 1 gives month 1 of 1447.
    LocalDate first = new LocalDate(currentYear, currentMonth, 1, hijriChronology()).plusMonths(delta);
    currentMonth = first.getMonthOfYear();
    currentYear = first.getYear();
    draw();
  }

  private void onDayClicked(int index)
  {
    // Blank cells have no day, so a click on them does nothing.
    if (cellDays[index] == null) return;
    setChosenDay(cellDays[index]);
    selectionVisible = true;
    draw();
    notifyChosenDay();
  }

  void draw()
  {
    LocalDate first = new LocalDate(currentYear, currentMonth, 1, hijriChronology());
    // Either 29 or 30 in the arithmetic calendar.
    int length = first.dayOfMonth().getMaximumValue();
    LocalDate firstDay = toGregorian(first);
    // Joda counts Monday 1 .. Sunday 7, Calendar counts Sunday 1 .. Saturday 7.
    int offset = (firstDay.getDayOfWeek() % 7 + 1 - Calendar.getInstance().getFirstDayOfWeek() + 7) % 7;
    // monthNames is indexed from 0, so month 1 uses entry 0.
    String monthName = monthNames != null ? monthNames.get(currentMonth - 1) : numberFormat.format(currentMonth);
    monthTitle.setText(String.format("%s %s", monthName, numberFormat.format(currentYear)));

    LocalDate today = LocalDate.now();
    float radius = 6 * getResources().getDisplayMetrics().density;
    int stroke = Math.round(2 * getResources().getDisplayMetrics().density);
    for (int i = 0; i < cells.length; i++)
    {
      TextView cell = cells[i];
      // With offset 2, cell 2 holds day 1 and cells 0 and 1 are blank.
      int day = i - offset + 1;
      if (day < 1 || day > length)
      {
        cellDays[i] = null;
        cell.setText(null);
        cell.setBackground(null);
        continue;
      }
      LocalDate gregorianDay = firstDay.plusDays(day - 1);
      cellDays[i] = gregorianDay;
      String hijriText = numberFormat.format(day);
      SpannableString text = new SpannableString(hijriText + "\n" + numberFormat.format(gregorianDay.getDayOfMonth()));
      // Only the Gregorian part after the newline is shrunk to 70%.
      text.setSpan(new RelativeSizeSpan(0.7f), hijriText.length(), text.length(), 0);
      cell.setText(text);
      // Uses the displayed Hijri month, so the marking does not depend on the correction.
      Holiday holiday = findHoliday(currentYear, currentMonth, day);
      if (holiday != null) cell.setTextColor(accentColor);
      else cell.setTextColor(textColors);
      cell.setTypeface(null, gregorianDay.equals(today) ? Typeface.BOLD : Typeface.NORMAL);

      // A new drawable for each cell on every draw, so no cell shares stroke state with another.
      GradientDrawable background = new GradientDrawable();
      background.setCornerRadius(radius);
      background.setColor(getDayColor(gregorianDay));
      // The outline is drawn only while the selection is visible and the cell's Gregorian day
      // equals chosenDay.
      if (selectionVisible && gregorianDay.equals(chosenDay)) background.setStroke(stroke, selectionColor);
      cell.setBackground(background);
    }
    for (int r = 0; r < rows.length; r++)
    {
      // A row stays visible if it starts before the end of the month. Example: offset 2 and length
      // 30 fill 32 cells, so rows 0 to 4 (starting at 0..28) show and row 5 (starting at 35) is
      // hidden, unless isExpanded keeps all six.
      rows[r].setVisibility(isExpanded() || r * 7 < offset + length ? VISIBLE : GONE);
    }
  }
}
