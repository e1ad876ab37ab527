/*
 * Base activity that fits a navigation drawer into whatever layout a subclass passes to
 * setContentView. setContentView finds the drawer, builds the DrawerItemAdapter from the
 * drawer_list_items strings, themed icons, a Play services flag and the positions to badge; if
 * there is no drawer_layout, noDrawer is set and the drawer calls do nothing. A drawer tap goes
 * through onDrawerItemClick: while the drawer is open, the position is held in pendingPosition and
 * run by selectItem once the drawer has closed, otherwise it runs at once. selectItem starts other
 * screens for some positions and swaps the content_frame fragment for others, recording
 * currentPosition, which survives recreation. Four notification flags read from preferences decide
 * the badged positions and the drawer arrow, and onResume refreshes them.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.R;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import app.quran.adapters.DrawerItemAdapter;
import app.rentavia.ui.ElevatedFragment;
import app.rentavia.ui.ProgressFragment;
import app.rentavia.ui.QuranFragment;
import app.rentavia.ui.TasbihFragment;
import app.rentavia.ui.RentaviaFragment3;
import app.rentavia.ui.ListFragment;
import app.rentavia.ui.NotesFragment;
import app.rentavia.ui.PrayerFragment;
import app.rentavia.ui.CalendarFragment;
import app.rentavia.ui.CommentsFragment;
import app.util.AppHelper;
import app.calendar.IslamicHolidays;
import inc.com.youbo.invocationsquotidiennes.main.view.ThemedArrowDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint("Registered")
public class NavigationDrawerActivity extends RewardedVideoActivity {

	private CharSequence title;
	private String[] drawerItems;
	private List<Drawable> drawerIcons;
	private DrawerItemAdapter drawerAdapter;
	private ListView drawerList;
	private DrawerLayout drawerLayout;
	ActionBarDrawerToggle drawerToggle;
	/**
	 * -1 means no fragment chosen yet, so the first selectItem call always goes through.
	 */
	int currentPosition = -1;
	boolean noDrawer;
	private Toolbar toolbar;
    /**
     * Cached copies of the preference values; refreshNotificationState compares fresh reads
     * against them to detect a change.
     */
    private boolean showProposal = false;
    private boolean showIphoneNotification = false;
    private boolean showTasbihNotification = false;
    private boolean showProgressNotification = false;

    /**
     * Maps each set flag to the drawer position it badges: proposal to 2, iPhone to 10, tasbih to
     * 6 and progress to 8.
     */
    private List<Integer> getNotificationItemIds() {
        List<Integer> ids = new ArrayList<>();
        if (showProposal) ids.add(2);
        if (showIphoneNotification) ids.add(10);
        if (showTasbihNotification) ids.add(6);
        if (showProgressNotification) ids.add(8);
        return ids;
    }

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onDrawerItemClick(position);
		}	
	}
	
	/**
	 * Returns early when the position already has its fragment shown. Positions 10, 14, 3, 13,
	 * -10, 5 and 11 start another screen or action and leave currentPosition unchanged, so
	 * choosing them again repeats the action. The rest map to fragments, and an unmatched position
	 * does nothing.
	 */
	private void selectItem (int position) {
		
		if (currentPosition == position) return;

		if (position == 10) {
			Intent i = new Intent(this, SettingsActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);	
		} 
		else if(position==14) {

            AppHelper.openPlayStoreListing(this);

		}
		
		else if(position==3){
			Intent i = new Intent(this, NamesActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		
		else if (position == 13) {
			AppHelper.shareApp(this);
		}
		
		else if (position == -10) {
			Intent i = new Intent(this, GetProDialogActivity.class);
			// R in this file is the imported androidx.constraintlayout.widget.R, which is why app
			// resources elsewhere are written with the full package. Here the theme's resolved
			// colorAccent is passed as ACCENT_COLOR, and the status bar color is passed only when
			// one is set.
			if (statusBarColor != null) i.putExtra("DARK_COLOR", statusBarColor);
			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = getTheme();
			theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
			i.putExtra("ACCENT_COLOR", typedValue.data);
			startActivity(i);
		}
		
		else if (position == 5) {
			Intent intent = new Intent(this, QiblaActivity.class);
			startActivity(intent);
		}

		else if (position == 11) {
			Intent intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
		}
		
		else {
				
			// update the main content by replacing fragments
			FragmentManager fragmentManager = getSupportFragmentManager();
			String tag = "";
			ElevatedFragment fragment;
			
			switch (position) {
			case 0: 
				fragment = new RentaviaFragment3();
				// The tag becomes the back-stack entry name; only the home fragment uses
				// PrincipalFragment.
				tag = "PrincipalFragment";
				break;
				
			case 1: 
				fragment = new ListFragment();
				tag = "DrawerFragment";
				break;
				
			case 2:
				fragment = new QuranFragment();
				tag = "DrawerFragment";
				break;
				
		
			case 4:
				fragment = new PrayerFragment();
				tag = "DrawerFragment";
				break;
				
			case 6:
				// Opening the screen clears its badge preference; the next onResume sees the
				// change and redraws the badges and the arrow.
				preferences.edit().putBoolean("SHOW_TASBIH_NOTIFICATION", false).apply();				
				fragment = new TasbihFragment();
				tag = "DrawerFragment";
				break;

			case 7:
				fragment = new CalendarFragment();
				tag = "DrawerFragment";
				break;
			
			case 8:
				preferences.edit().putBoolean("SHOW_PROGRESS_NOTIFICATION", false).apply();
				fragment = new ProgressFragment();
                tag = "DrawerFragment";
				break;
				
			case 9:
				fragment = new NotesFragment();
				tag = "DrawerFragment";
				break;
			
			case 12:
				fragment = new CommentsFragment();
				tag = "DrawerFragment";
				break;

			default:
				fragment = null;
				break;

			}

			if (fragment != null) {
				// commit throws once the activity state has been saved; the fallback builds the
				// same transaction again and uses commitAllowingStateLoss, so the swap still
				// happens but may not survive recreation.
				try {
					FragmentTransaction transaction = fragmentManager.beginTransaction()
							.replace(inc.com.youbo.invocationsquotidiennes.pro.R.id.content_frame, fragment)
							.addToBackStack(tag);
					if (AppHelper.isApiAbove15()) transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					transaction.commit();
				} catch(Exception e) {
					//when commit after activity state saved
					FragmentTransaction transaction = fragmentManager.beginTransaction()
							.replace(inc.com.youbo.invocationsquotidiennes.pro.R.id.content_frame, fragment)
							.addToBackStack(tag);
					if (AppHelper.isApiAbove15()) transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					transaction.commitAllowingStateLoss();
				}

				// currentPosition changes only when a fragment was actually shown, and the list
				// check mark follows it.
				currentPosition = position;
				checkSelectedItem();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (drawerAdapter != null) drawerAdapter.notifyDataSetChanged();	
				}
			}
		}		
	}

    /**
     * The hijri correction preference is parsed as an int, default "0"; text that is not a number
     * throws NumberFormatException. Only within five days of Ramadan is a per-year flag read,
     * keyed by the prefix followed by the Islamic year written with Locale.US, and it defaults to
     * true. Outside that window the result is false.
     */
    private boolean canShowProposal() {
        boolean canShow = false;

        int correction = Integer.parseInt(preferences.getString(getString(
                inc.com.youbo.invocationsquotidiennes.pro.R.string.key_hijri_correction), "0"));

        if (IslamicHolidays.isRamadanWithinFiveDays(correction)) {
            int year = IslamicHolidays.islamicNowPlusDays(correction).getYear();
            String sDialogPref = String.format(Locale.US, "%s%d", "PREF_CAN_SHOW_PROPOSAL", year);
            canShow = preferences.getBoolean(sDialogPref, true);
        }

        return canShow;
    }

    //return first if refreshed, list of positions to display notification for
    private Pair<Boolean, List<Integer>> refreshNotificationState() {
        // When all four fresh values match the cache, the result is (false, empty list) and
        // nothing is stored. When any differs, all four are stored and the full list of badged
        // positions is returned, not only the ones that changed.
        boolean canShowProposal = canShowProposal();
        boolean showIphoneNotification = preferences.getBoolean("SHOW_IPHONE_NOTIFICATION", true);
        boolean showTasbihNotification = preferences.getBoolean("SHOW_TASBIH_NOTIFICATION", true);
        boolean showProgressNotification = preferences.getBoolean("SHOW_PROGRESS_NOTIFICATION", true);        
     
        if ((canShowProposal == this.showProposal) &&
        		(showIphoneNotification == this.showIphoneNotification) &&
        		(showTasbihNotification == this.showTasbihNotification) &&
        		(showProgressNotification == this.showProgressNotification)) {
        	return new Pair<>(false, new ArrayList<Integer>());
        } else {
            this.showProposal = canShowProposal;
            this.showIphoneNotification = showIphoneNotification;
            this.showTasbihNotification = showTasbihNotification;
            this.showProgressNotification = showProgressNotification;
            return new Pair<>(true, getNotificationItemIds());
        }
    }

    /**
     * True when at least one flag is set; updateDrawerIndicator uses it to choose the arrow
     * drawable.
     */
    private boolean hasActiveNotification() {
        return this.showProposal ||
        		this.showIphoneNotification ||
        		this.showTasbihNotification ||
        		this.showProgressNotification;
    }

    /**
     * Overwrites the cache without comparing; setContentView calls it so the adapter starts with
     * the current badges and the first onResume finds no change.
     */
    private void loadNotificationFlags() {
        this.showProposal = canShowProposal();
        this.showIphoneNotification = preferences.getBoolean("SHOW_IPHONE_NOTIFICATION", true);
        this.showTasbihNotification = preferences.getBoolean("SHOW_TASBIH_NOTIFICATION", true);
        this.showProgressNotification = preferences.getBoolean("SHOW_PROGRESS_NOTIFICATION", true);
    }

    /**
     * -1 means nothing is pending; onDrawerItemClick sets it while the drawer is open and
     * onDrawerClosed runs and clears it.
     */
    private int pendingPosition = -1;

    /**
     * Uses the themed arrow while any notification is active and a plain white DrawerArrowDrawable
     * otherwise. It relies on drawerToggle, which exists only when a drawer was found.
     */
    private void updateDrawerIndicator() {
        if (!noDrawer) {
	        ActionBar actionBar = getSupportActionBar();
	        if (actionBar != null) {
                if (hasActiveNotification()) {
                    ThemedArrowDrawable themedArrowDrawable = new ThemedArrowDrawable(
                            actionBar.getThemedContext());
                    drawerToggle.setDrawerArrowDrawable(themedArrowDrawable);
                } else {
                    DrawerArrowDrawable drawerArrowDrawable = new DrawerArrowDrawable(this);
                    drawerArrowDrawable.setColor(Color.WHITE);
                    drawerToggle.setDrawerArrowDrawable(drawerArrowDrawable);
                }
            }
        }
    }
	
	/**
	 * Tapping the current item while the drawer is open keeps the drawer open but still records
	 * the position; when the user closes it, selectItem returns at once because the position
	 * matches.
	 */
	public void onDrawerItemClick(int itemId) {
        if (!noDrawer && drawerLayout.isDrawerOpen(drawerList)) {
            pendingPosition = itemId;
            if (itemId != currentPosition) {
                closeDrawer();
            }
        } else {
            selectItem(itemId);
        }
    }
	
	public void closeDrawer() {
		if (!noDrawer) drawerLayout.closeDrawer(drawerList);
	}
	
	public void openDrawer() {
		if (!noDrawer) drawerLayout.openDrawer(drawerList);
	}
	
	void checkSelectedItem() {
		if (drawerList != null) drawerList.setItemChecked(currentPosition, true);
	}

	void beforeExit() {
		releaseQuranManager();
	}

	void onDrawerShown() {
		hideKeyboard();
	}

	/**
	 * An open drawer is closed first. On the home position, back pops the back stack only when the
	 * top entry name contains CatRentaviaFragment; otherwise it releases the Quran manager and
	 * finishes. From any other position, back returns to home through onDrawerItemClick(0) instead
	 * of popping.
	 */
	@Override
	public void onBackPressed() {
		if (noDrawer || !drawerLayout.isDrawerOpen(drawerList)) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			final int entryCount = fragmentManager.getBackStackEntryCount();
			if (currentPosition == 0) {
				if (entryCount > 0) {
					final String name = fragmentManager.getBackStackEntryAt(entryCount - 1).getName();
					if ("CatRentaviaFragment".equals(name) || 
						fragmentManager.getBackStackEntryAt(entryCount - 1)
							.getName().contains("CatRentaviaFragment")) {
						super.onBackPressed();
						return;
					}

				}
				beforeExit();
				finish();
			} else {
                maybeShowDownloadDialog(true);
				onDrawerItemClick(0);
			}
		} else {
			closeDrawer();
		}		
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// drawerToggle is null when the layout has no drawer.
		if (drawerToggle != null) drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Only the title and drawer labels are loaded here. The drawer wiring happens in
		// setContentView, which uses drawerItems, so subclasses must call it after this onCreate.
		super.onCreate(savedInstanceState);
		
		title = getTitle();		
		drawerItems = getResources().getStringArray(inc.com.youbo.invocationsquotidiennes.pro.R.array.drawer_list_items);
	}
	
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		// The toggle consumes the home button tap to open or close the drawer.
		if (!noDrawer && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (!noDrawer) {
			// Syncs the toggle indicator with the drawer's open or closed state once the view
			// state has been restored.
			drawerToggle.syncState();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restoring the position keeps both the early return in selectItem and the list check mark
		// correct after recreation.
		currentPosition = savedInstanceState.getInt("CURRENT_POSITION"); 
	}

	@Override
	protected void onResume(){
		super.onResume();
        // Badges and the arrow are redrawn only when a flag has changed since the last read; the
        // check mark is re-applied on every resume.
        Pair<Boolean, List<Integer>> result = refreshNotificationState();
		if (result.first) {
            updateDrawerIndicator();
            drawerAdapter.setCheckedPositions(result.second);
            drawerAdapter.notifyDataSetChanged();
        }
		checkSelectedItem();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("CURRENT_POSITION", currentPosition);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void setContentView(int layoutResId) {
		// All drawer setup lives here, so it runs once for each layout a subclass sets. Without
		// drawer_layout, noDrawer turns the drawer calls and the toggle into no-ops.
		super.setContentView(layoutResId);
		drawerLayout = findViewById(inc.com.youbo.invocationsquotidiennes.pro.R.id.drawer_layout);
		noDrawer = drawerLayout == null;

		// The icon drawables are copied out before the TypedArray is recycled, since it must not
		// be read after recycle.
		TypedArray icons = obtainStyledAttributes(app.ui.util.AppUiUtils.drawerIconAttrs());
		drawerIcons = new ArrayList<>();
		for (int i = 0; i < icons.length(); i++) {
			Drawable icon = icons.getDrawable(i);
			drawerIcons.add(icon);
		}
		icons.recycle();

		GoogleApiAvailabilityLight availability = GoogleApiAvailabilityLight.getInstance();
		boolean serviceAvailable = (availability.isGooglePlayServicesAvailable(getApplicationContext()) ==
				ConnectionResult.SUCCESS);
		int serviceFlag = app.ui.util.AppUiUtils.toFlag(serviceAvailable);
		boolean boldDrawerItems = getResources().getBoolean(inc.com.youbo.invocationsquotidiennes.pro.R.bool.is_drawer_item_bold);

        // The cache is loaded before the adapter is built so the badged positions and the later
        // onResume comparison agree.
        loadNotificationFlags();
        List<Integer> checkedPositions = getNotificationItemIds();
		drawerList = findViewById(inc.com.youbo.invocationsquotidiennes.pro.R.id.left_drawer);
		drawerAdapter = new DrawerItemAdapter(this, inc.com.youbo.invocationsquotidiennes.pro.R.layout.drawer_first_list_item,
				inc.com.youbo.invocationsquotidiennes.pro.R.layout.drawer_last_list_item,
				inc.com.youbo.invocationsquotidiennes.pro.R.layout.drawer_list_item,
				inc.com.youbo.invocationsquotidiennes.pro.R.layout.drawer_list_notification_item,
				inc.com.youbo.invocationsquotidiennes.pro.R.layout.drawer_first_notification_item,
				inc.com.youbo.invocationsquotidiennes.pro.R.layout.drawer_last_notification_item,
				drawerItems, drawerIcons, serviceFlag, boldDrawerItems, checkedPositions);
		if (drawerList != null) {
			drawerList.setAdapter(drawerAdapter);
			drawerList.setOnItemClickListener(new DrawerItemClickListener());
		}
        
		if (!noDrawer) {
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
					inc.com.youbo.invocationsquotidiennes.pro.R.string.drawer_open,
					inc.com.youbo.invocationsquotidiennes.pro.R.string.drawer_close) {
				// Running the pending selection only after the drawer has closed delays the
				// fragment swap until the close animation ends.
				public void onDrawerClosed(View view) {
                    if (pendingPosition != -1) {
                        selectItem(pendingPosition);
                        pendingPosition = -1;
                    }
					invalidateOptionsMenu();
				}

				public void onDrawerOpened(View drawerView) {
					onDrawerShown();
					invalidateOptionsMenu();
				}
			};

			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				// The toggle keeps its default arrow unless at least one position is badged.
				if (checkedPositions.size() > 0) {
                    ThemedArrowDrawable themedArrowDrawable = new ThemedArrowDrawable(
                            actionBar.getThemedContext());
                    drawerToggle.setDrawerArrowDrawable(themedArrowDrawable);
                }
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeButtonEnabled(true);			
				actionBar.setDisplayShowHomeEnabled(true);
			}
			
			drawerLayout.addDrawerListener(drawerToggle);
		} else {
			// Without a drawer, the action bar shows the app icon instead of an up arrow.
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setIcon(inc.com.youbo.invocationsquotidiennes.pro.R.drawable.ic_actionbar_icon);
				actionBar.setDisplayShowHomeEnabled(true);
			}
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		this.title = title;
		if (getSupportActionBar() != null) getSupportActionBar().setTitle(title);
	}

}
