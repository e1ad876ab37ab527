/*
 * Shows five check items for one day's prayers and lets the user pick one. Items are indexed 0 to
 * 4 in the order fajr, duhr, asr, maghrib, isha, and that order is shared by the view arrays, the
 * click handlers and the completion switch. setPrayerData stores the day's DailyProgress and date
 * and classifies the day as today, future or past. onCreateView builds the views and loads the
 * current prayer schedule from saved preferences. refreshPrayerViews then enables items by day
 * status and schedule, and updatePrayerView draws each item. setPrayerData may run before or after
 * onCreateView, and each path refreshes only once both the views and a date exist.
 */
package app.rentavia.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import androidx.preference.PreferenceManager;

import app.common.date.DayUtils;

import app.database.entity.DailyProgress;
import app.util.PrayerTimesCache;
import app.util.PrayerUtils;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.util.Calendar;
import java.util.Date;

public class PrayerProgressFragment extends ElevatedFragment
{
	/**
	 * Stays null when no town coordinates are saved, and refreshPrayerViews then enables every
	 * item for today.
	 */
	private PrayerTimesCache.PrayerSchedule calculation = null;
	private DailyProgress prayerTimes;
	private Date selectedDate;
	/**
	 * PAST until setPrayerData classifies the selected date.
	 */
	private DayStatus dayStatus = DayStatus.PAST;
	private SharedPreferences prefs;

	private ProgressFragment.PrayerSelectionListener listener = null;
	private View[] containerViews;
	private ImageView[] iconViews;
	private TextView[] textViews;
	/**
	 * dimColor is the theme's primary text color with alpha 100 of 255; activeColor is the theme's
	 * colorPrimaryOnClear.
	 */
	private int dimColor, activeColor;

	enum DayStatus {
		TODAY,
		FUTURE,
		PAST
	}

	/**
	 * Clicks are dropped when no listener has been set; otherwise the listener gets the index with
	 * the current date and progress.
	 */
	private void notifyPrayerSelected(int prayerIndex) {
		if (listener != null) {
			listener.onItemAction(prayerIndex, selectedDate, prayerTimes);
		}
	}

	//Returns the highest prayer index that can already be checked today, or null if none can
	private @Nullable Integer getCompletedCount() {
		// Maps nextIndex to the highest enabled index: 1 and 2 both give 0, and 3 gives 1. Any
		// value outside 1 to 5 gives null, which disables all items for today. Callers must ensure
		// calculation is non-null; refreshPrayerViews checks this before calling.
		Integer countResult;

		switch (calculation.nextIndex) {
			case 1:
			case 2:
				countResult = 0;
				break;
			case 3:
				countResult = 1;
				break;
			case 4:
				countResult = 2;
				break;
			case 5:
				countResult = 3;
				break;
			default:
				countResult = null;
				break;
		}

		return countResult;
	}

	private void setAllPrayersEnabled(boolean enabled) {
		for (int i = 0; i < containerViews.length; i++) {
			updatePrayerView(i, enabled);
		}
	}

	/**
	 * A disabled item always shows the outline icon, even when progress for that prayer is stored.
	 */
	private void updatePrayerView(final int prayerIndex, final boolean enabled) {
		containerViews[prayerIndex].setEnabled(enabled);

		boolean completion = false;
		// A nonzero progress field counts as done; with no DailyProgress every icon stays
		// outlined.
		if (prayerTimes != null && enabled) {
			switch (prayerIndex) {
				case 0:
					completion = (prayerTimes.fajr != 0);
					break;
				case 1:
					completion = (prayerTimes.duhr != 0);
					break;
				case 2:
					completion = (prayerTimes.asr != 0);
					break;
				case 3:
					completion = (prayerTimes.maghrib != 0);
					break;
				case 4:
					completion = (prayerTimes.isha != 0);
					break;
			}
			iconViews[prayerIndex].setImageResource(completion?R.drawable.ic_check_circle_black: R.drawable.ic_check_circle_outline_black);
		} else {
			iconViews[prayerIndex].setImageResource(R.drawable.ic_check_circle_outline_black);
		}

		iconViews[prayerIndex].setColorFilter(enabled?activeColor:dimColor, PorterDuff.Mode.SRC_IN);
		textViews[prayerIndex].setTextColor(enabled?activeColor:dimColor);
	}

	private void refreshPrayerViews() {
		// Today with no schedule or a schedule flagged isTomorrow enables all items, and today
		// otherwise enables items up to getCompletedCount. Future days disable every item and past
		// days enable every item.
		if (dayStatus == DayStatus.TODAY && (calculation == null || calculation.isTomorrow)) {
			setAllPrayersEnabled(true);
		} else if (dayStatus == DayStatus.TODAY) {
			Integer doneCount = getCompletedCount();
			if (doneCount == null) {
				setAllPrayersEnabled(false);
			} else {
				for (int i = 0; i < containerViews.length; i++) {
					// Example: doneCount 2 enables indices 0, 1 and 2 and disables 3 and 4.
					updatePrayerView(i, i <= doneCount);
				}
			}
		} else {
			setAllPrayersEnabled(dayStatus == DayStatus.PAST);
		}
	}
	
	public void setListener(ProgressFragment.PrayerSelectionListener listener) {
		this.listener = listener;
	}

	public void setPrayerData(DailyProgress prayerTimes, Date prayerDate) {
		this.prayerTimes = prayerTimes;
		this.selectedDate = prayerDate;

		// A date on the same calendar day as now is TODAY; otherwise the two instants decide
		// between FUTURE and PAST.
		Date nowDate = new Date();
		if (DayUtils.isSameDay(prayerDate, nowDate))
			this.dayStatus = DayStatus.TODAY;
		else if (nowDate.before(prayerDate))
			this.dayStatus = DayStatus.FUTURE;
		else
			this.dayStatus = DayStatus.PAST;
		// Views may not exist yet; onCreateView refreshes later when selectedDate is set.
		if (containerViews != null)
			refreshPrayerViews();
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);

		// Saved here so onCreateView can read settings before inflating.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		refreshHost();

		// Without parseable town coordinates no schedule is fetched and calculation stays null.
		String town = prefs.getString(getResources().getString(R.string.key_choose_town), null);
		double[] coords = PrayerUtils.parseDoubleArray(town);
		if (coords != null) {
			// Both methods are stored as strings, and a non-numeric value makes parseInt throw.
			int calcMethod = Integer.parseInt(prefs.getString(getString(R.string.key_calc_method), "0"));
			int juristicMethod = Integer.parseInt(prefs.getString(getString(R.string.key_juristic_method),"0"));
			String adjs = prefs.getString(getString(R.string.key_manual_change_prayer), getResources().getString(R.string.manual_adjs_default_value));
			// The schedule is always for the current moment, not for selectedDate.
			calculation = PrayerTimesCache.getInstance(host).getSchedule(Calendar.getInstance(), coords[0], coords[1], calcMethod, juristicMethod, adjs);
		}

		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = host.getTheme();
		theme.resolveAttribute(R.attr.textPrimaryColor, typedValue, true);
		dimColor = ColorUtils.setAlphaComponent(typedValue.data, 100);

		View v = inflater.inflate(R.layout.progress_prayer_fragment, container, false);

		ImageView fajrIcon = v.findViewById(R.id.fajr_icon);
		ImageView dhuhrIcon = v.findViewById(R.id.duhr_icon);
		ImageView asrIcon = v.findViewById(R.id.asr_icon);
		ImageView maghribIcon = v.findViewById(R.id.maghrib_icon);
		ImageView ishaIcon = v.findViewById(R.id.isha_icon);

		TextView fajrTxt = v.findViewById(R.id.fajr_text);
		TextView dhuhrTxt = v.findViewById(R.id.duhr_text);
		TextView asrTxt = v.findViewById(R.id.asr_text);
		TextView maghribTxt = v.findViewById(R.id.maghrib_text);
		TextView ishaTxt = v.findViewById(R.id.isha_text);

		theme.resolveAttribute(R.attr.colorPrimaryOnClear, typedValue, true);
		activeColor = typedValue.data;
		// Array position is the prayer index used by updatePrayerView and the click handlers.
		iconViews = new ImageView[] {fajrIcon, dhuhrIcon, asrIcon, maghribIcon, ishaIcon};
		textViews = new TextView[] {fajrTxt, dhuhrTxt, asrTxt, maghribTxt, ishaTxt};

		View fajrView = v.findViewById(R.id.fajr_container);
		fajrView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				notifyPrayerSelected(0);
			}
		});
		View dhuhrView = v.findViewById(R.id.duhr_container);
		dhuhrView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				notifyPrayerSelected(1);
			}
		});
		View asrView = v.findViewById(R.id.asr_container);
		asrView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				notifyPrayerSelected(2);
			}
		});
		View maghribView = v.findViewById(R.id.maghrib_container);
		maghribView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				notifyPrayerSelected(3);
			}
		});
		View ishaView = v.findViewById(R.id.isha_container);
		ishaView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				notifyPrayerSelected(4);
			}
		});

		// Assigned last; setPrayerData treats a non-null containerViews as a sign that views are
		// ready.
		containerViews = new View[] {fajrView, dhuhrView, asrView, maghribView, ishaView};

		if (selectedDate != null) {
			refreshPrayerViews();
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
