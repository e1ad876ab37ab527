/*
 * Main drawer screen. On a fresh start it routes to a screen chosen from the launch intent's
 * extras, schedules background jobs and shows the first-run dialog when needed; on every start it
 * sets up ads. Notification extras are tested in a fixed order and the first present one wins.
 * Each such branch sets currentPosition for the drawer highlight, then queues RentaviaFragment3
 * and the target fragment on the back stack. Two dialog slots keep dialogs shown through this
 * activity, so onDestroy can dismiss them.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.settings.SupplicationCategory;
import app.rentavia.ui.CalendarFragment;
import app.rentavia.ui.ListFragment;
import app.rentavia.ui.NotesFragment;
import app.rentavia.ui.PrayerFragment;
import app.rentavia.ui.QuranFragment;
import app.rentavia.ui.RentaviaFragment3;
import app.util.AppHelper;
import app.util.CaliberLoadTask;
import app.util.JobScheduleHelper;
import app.util.ReminderHelper;
import app.util.SupplicationNavigator;

import inc.com.youbo.invocationsquotidiennes.pro.R;

public class MainActivity extends NavigationDrawerActivity {

  /**
   * Dialogs set through showSecondaryDialog and showPrimaryDialog; each is null when nothing is
   * held.
   */
  private AlertDialog secondaryDialog = null;
  private AlertDialog primaryDialog = null;

  private void dismissPrimaryDialog() {
    if (primaryDialog != null) {
      primaryDialog.dismiss();
      primaryDialog = null;
    }
  }

  private void dismissSecondaryDialog() {
    if (secondaryDialog != null) {
      secondaryDialog.dismiss();
      secondaryDialog = null;
    }
  }

  public boolean isDrawerEnabled() {
    return !noDrawer;
  }

  /**
   * With a drawer, this restores the drawer toggle icon; without one, it hides the up arrow
   * instead.
   */
  public void enableDrawerIndicator() {

    if (!noDrawer) {
      drawerToggle.setDrawerIndicatorEnabled(true);
    } else if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }
  }

  /**
   * Replaces the held reference without dismissing any earlier dialog and then calls show, so
   * newDialog must not be null.
   */
  public void showPrimaryDialog(AlertDialog newDialog) {
    primaryDialog = newDialog;
    primaryDialog.show();
  }

  /**
   * A null dialog is ignored and leaves the previous reference in place.
   */
  public void showSecondaryDialog(AlertDialog newDialog) {
    if (newDialog != null) {
      secondaryDialog = newDialog;
      secondaryDialog.show();
    }
  }

  /**
   * The inverse of enableDrawerIndicator: it hides the drawer icon, or shows the up arrow when
   * there is no drawer.
   */
  public void disableDrawerIndicator() {

    if (!noDrawer) {
      drawerToggle.setDrawerIndicatorEnabled(false);
    } else if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
  }

  void updateDrawerSelection() {
    checkSelectedItem();
  }

  void handleRewardedVideoNotification() {
    showRewardedVideo();
  }

  public void onPlaybackLimitReached() {
    showRewardedVideo();
  }

  @Override
  protected void onActivityResult(int requestCode, int responseCode, Intent data) {

    super.onActivityResult(requestCode, responseCode, data);
    // Request 1254 returning RESULT_CANCELED starts CaliberLoadTask with true. Every other request
    // and result is ignored.
    switch (requestCode) {

      case 1254:
        switch (responseCode) {
          case RESULT_CANCELED:
            new CaliberLoadTask(this, true).execute();
            break;

          default:
            break;
        }
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The layout without the ad container is used when shouldShowAds returns false. initAds still
    // runs at the end in both cases.
    if (shouldShowAds()) {
      setContentView(R.layout.main_activity);
    } else {
      setContentView(R.layout.main_activity_no_ads);
    }

    setTitle(R.string.title_main_activity);

    if (savedInstanceState == null) {

      // A missing intent or a true THEME_CHANGE extra counts as a theme restart: reminders are not
      // checked and the first-run dialog is skipped.
      boolean themeChanged = false;
      Intent intent = getIntent();
      if (intent == null || intent.getBooleanExtra("THEME_CHANGE", false)) {
        themeChanged = true;
      } else {
        ReminderHelper.checkReminders(this);
      }

      // Each nested test falls through only when its extra is absent. Priority runs favourite
      // list, supplication, note, Quran, prayer, event, and then the default home screen.
      if (intent == null || !intent.hasExtra("FAV_SUPPLICATION_NOTIF_NAME")) {

        if (intent == null || !intent.hasExtra("SUPPLICATION_NOTIF_NAME")) {

          if (intent == null || !intent.hasExtra("NOTE_NOTIF_ID")) {

            if (intent == null || !intent.hasExtra("QURAN_FROM_NOTIFICATION")) {

              if (intent == null || !intent.hasExtra("PRAYER_FROM_NOTIF")) {

                if (intent == null
                        || !intent.hasExtra("EVENT_FROM_NOTIFICATION")) {
                  // Default branch: a rewarded video extra shows the video and cancels
                  // notification 12821 before the home item opens.
                  if (intent != null
                          && intent.hasExtra("REWARDED_VID_FROM_NOTIFICATION")) {
                    handleRewardedVideoNotification();
                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel(12821);
                  }

                  // Selects drawer item 0 through the shared drawer click handler.
                  onDrawerItemClick(0);
                  if (!themeChanged) {
                    showInitDialogIfNeeded();
                  }
                } else {
                  // Event branch: drawer position 7, with CalendarFragment on top of
                  // RentaviaFragment3.
                  currentPosition = 7;
                  updateDrawerSelection();
                  FragmentManager fragmentManager = getSupportFragmentManager();
                  // RentaviaFragment3 is committed to the back stack first, so back from the
                  // target fragment returns to it.
                  fragmentManager.beginTransaction()
                          .replace(R.id.content_frame, new RentaviaFragment3())
                          .addToBackStack("PrincipalFragment").commit();
                  Fragment fragD = new CalendarFragment();
                  FragmentTransaction fragmentTransaction =
                          fragmentManager.beginTransaction().replace(R.id.content_frame, fragD)
                                  .addToBackStack("DrawerFragment");
                  if (AppHelper.isApiAbove15()) {
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                  }
                  fragmentTransaction.commit();
                }
              } else {
                // Prayer branch: drawer position 4, with PrayerFragment on top.
                currentPosition = 4;
                updateDrawerSelection();
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, new RentaviaFragment3())
                        .addToBackStack("PrincipalFragment").commit();
                Fragment fragD = new PrayerFragment();
                FragmentTransaction fragmentTransaction =
                        fragmentManager.beginTransaction().replace(R.id.content_frame, fragD)
                                .addToBackStack("DrawerFragment");
                if (AppHelper.isApiAbove15()) {
                  fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                }
                fragmentTransaction.commit();
              }
            } else {
              // Quran branch: drawer position 2, with QuranFragment on top.
              currentPosition = 2;
              updateDrawerSelection();
              FragmentManager fragmentManager = getSupportFragmentManager();
              fragmentManager.beginTransaction()
                      .replace(R.id.content_frame, new RentaviaFragment3())
                      .addToBackStack("PrincipalFragment").commit();
              Fragment fragD = new QuranFragment();
              FragmentTransaction fragmentTransaction =
                      fragmentManager.beginTransaction().replace(R.id.content_frame, fragD)
                              .addToBackStack("DrawerFragment");
              if (AppHelper.isApiAbove15()) {
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
              }
              fragmentTransaction.commit();
            }
          } else {
            // Note branch: drawer position 9, with NotesFragment on top.
            currentPosition = 9;
            updateDrawerSelection();
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, new RentaviaFragment3())
                    .addToBackStack("PrincipalFragment").commit();
            Fragment fragD = new NotesFragment();
            FragmentTransaction fragmentTransaction =
                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragD)
                            .addToBackStack("DrawerFragment");
            if (AppHelper.isApiAbove15()) {
              fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
            fragmentTransaction.commit();
          }
        } else {

          // Supplication branch: drawer position 0. SupplicationNavigator then opens the category
          // from SUPPLICATION_NOTIF_NAME at SUPPLICATION_NOTIF_INDEX, which reads -1 when that
          // extra is absent.
          currentPosition = 0;
          updateDrawerSelection();

          SupplicationCategory category =
                  (SupplicationCategory) intent.getSerializableExtra("SUPPLICATION_NOTIF_NAME");
          int position = intent.getIntExtra("SUPPLICATION_NOTIF_INDEX", -1);
          FragmentManager fragmentManager = getSupportFragmentManager();
          fragmentManager.beginTransaction()
                  .replace(R.id.content_frame, new RentaviaFragment3())
                  .addToBackStack("PrincipalFragment").commit();

          SupplicationNavigator.showRentaviaAt(category, fragmentManager,
                  "CatRentaviaFragment", position);

        }
      } else {
        // Favourite branch: drawer position 1, with ListFragment on top of RentaviaFragment3.
        currentPosition = 1;
        updateDrawerSelection();

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, new RentaviaFragment3())
                .addToBackStack("PrincipalFragment").commit();

        Fragment fragD = new ListFragment();
        FragmentTransaction fragmentTransaction =
                fragmentManager.beginTransaction().replace(R.id.content_frame, fragD)
                        .addToBackStack("DrawerFragment");
        if (AppHelper.isApiAbove15()) {
          fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
        fragmentTransaction.commit();

      }

      // The update and alarm jobs are scheduled only on API 21 and above, and only on a fresh
      // start, not on recreation.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        JobScheduleHelper.scheduleUpdateJob(this);
        JobScheduleHelper.scheduleAlarmsJob(this);
      }
    }

    initAds();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Both held dialogs are dismissed so they are not left attached to the destroyed window.
    dismissSecondaryDialog();
    dismissPrimaryDialog();
  }

  @Override
  protected void onPause() {
    // Hides the soft keyboard before the activity leaves the foreground.
    hideKeyboard();
    super.onPause();
  }
}
