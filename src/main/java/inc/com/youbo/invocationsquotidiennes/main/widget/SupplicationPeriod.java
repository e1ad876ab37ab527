/*
 * Maps three times of day to resource ids for a title, a string array and a matching numbers
 * array. current() picks a period from the device clock by comparing it with fixed 05:00, 16:00
 * and 21:00 boundaries. fromIndex() turns a stored index back into a period.
 */
package inc.com.youbo.invocationsquotidiennes.main.widget;

import app.util.AppHelper;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

enum SupplicationPeriod {
	MORNING(1, R.string.detail_morning_rentavia, R.array.morning_rentavia, R.array.morning_rentavia_numbers),
	AFTERNOON(2, R.string.detail_evening_rentavia, R.array.evening_rentavia, R.array.evening_rentavia_numbers),
	EVENING(3, R.string.detail_sleep_rentavia, R.array.sleep_rentavia, R.array.sleep_rentavia_numbers);
	
	private static final String CLASS_NAME = SupplicationPeriod.class.getName();
	
	/**
	 * One-based index (1 to 3) that fromIndex matches against, so it must stay unique across
	 * constants.
	 */
	private int index;
    private int titleResId;
    private int rentaviaResId;
    private int numbersResId;
	
	SupplicationPeriod(int index, int titleResId, int rentaviaResId, int numbersResId) {
		this.index = index;
		this.titleResId = titleResId;
		this.rentaviaResId = rentaviaResId;
		this.numbersResId = numbersResId;
	}
	
	public static SupplicationPeriod current() {
		// Returned unchanged if any boundary string fails to parse.
		SupplicationPeriod period = SupplicationPeriod.MORNING;
		
		try {
			// Set date format:
			SimpleDateFormat mDateFormatter = new SimpleDateFormat("HH:mm", Locale.US);
			
			// Set current date and time:
			Calendar now = Calendar.getInstance();
			
			// Set time of 5:00 AM (morning):
			Calendar morningTime = Calendar.getInstance();
			morningTime.setTime(mDateFormatter.parse("05:00"));
			
			// Set time of 4:00 PM (afternoon):
			Calendar afternoonTime = Calendar.getInstance();
			afternoonTime.setTime(mDateFormatter.parse("16:00"));
			
			// Set time of 9:00 PM (night):
			Calendar eveningTime = Calendar.getInstance();
			eveningTime.setTime(mDateFormatter.parse("21:00"));
			
			// Windows are tested in order as judged by AppHelper.isTimeBefore. A time in neither
			// the 05:00–16:00 nor the 16:00–21:00 window, such as 03:00 or 22:00, falls through to
			// EVENING.
			if (AppHelper.isTimeBefore(morningTime, now) && AppHelper.isTimeBefore(now, afternoonTime))
				period = SupplicationPeriod.MORNING;
			else if (AppHelper.isTimeBefore(afternoonTime, now) && AppHelper.isTimeBefore(now, eveningTime))
				period = SupplicationPeriod.AFTERNOON;
			else period = SupplicationPeriod.EVENING;
		} catch (ParseException exception) {
			// Keep the default period.
		}
		
		return period;
	}
	
	/**
	 * An index no constant carries, such as 0 or 4, falls back to MORNING instead of returning
	 * null.
	 */
	public static SupplicationPeriod fromIndex(int index) {
		for (SupplicationPeriod period : SupplicationPeriod.values())
			if (period.getIndex() == index)
				return period;
		
		return SupplicationPeriod.MORNING;
	}
	
	public int getIndex() {
		return index;
	}
	
	public int getTitleResId() {
		return titleResId;
	}
	
	public int getNumbersResId() {
		return numbersResId;
	}
	
	public int getRentaviaResId() {
		return rentaviaResId;
	}
}
