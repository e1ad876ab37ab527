/*
 * Hosts the settings fragment, passing FRAGMENT_KEY as its KEY_SETTINGS_SCREEN argument, and
 * scrolls its list once to FRAGMENT_POSITION. When started with a widget id it sets RESULT_OK with
 * that id up front, so the result holds however the screen is left.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import app.rentavia.ui.PrayerSettingsFragment;

import inc.com.youbo.invocationsquotidiennes.pro.R;

/**
 * Hosts PrayerSettingsFragment on the screen named by FRAGMENT_KEY (the home screen without it),
 * scrolled to FRAGMENT_POSITION when given. Opened with a widget id, it returns RESULT_OK with
 * that id, as a widget configuration does.
 */
public class SettingsActivity extends AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        configureActionBarElevation();
        Intent intent = getIntent();
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // The result is set before anything else, so even leaving with back returns OK with the
        // widget id.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        }
        // Only on first creation; after a recreation the fragment manager restores the existing
        // fragment, and replacing it would lose its state.
        if (savedInstanceState == null) {
            Fragment fragment = new PrayerSettingsFragment();
            Bundle args = new Bundle();
            args.putString("KEY_SETTINGS_SCREEN", intent.getStringExtra("FRAGMENT_KEY"));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // This runs after onStart, when the fragment committed in onCreate is attached and has its
        // list.
        super.onPostCreate(savedInstanceState);
        int position = getIntent().getIntExtra("FRAGMENT_POSITION", -1);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The scroll happens only on first creation, and the default -1 skips it; a recreated list
        // keeps its own position.
        if (savedInstanceState == null && position >= 0 && fragment instanceof PreferenceFragmentCompat) {
            ((PreferenceFragmentCompat) fragment).getListView().scrollToPosition(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
