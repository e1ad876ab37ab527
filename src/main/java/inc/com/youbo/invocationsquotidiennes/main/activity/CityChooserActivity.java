/*
 * Hosts city selection in fragments. On first creation it puts a CountryChooserFragment into
 * content_frame. Back and Up both pop the fragment back stack one step at a time and close the
 * activity once the stack is empty.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.AppHelper;

import inc.com.youbo.invocationsquotidiennes.pro.R;

public class CityChooserActivity extends MainActivity2 {

    @Override
    public void onBackPressed() {
       FragmentManager manager =getSupportFragmentManager();
        // When no fragment step is left to undo, the activity closes.
        if (manager.getBackStackEntryCount() == 0) {
            finish();
        } else {
            // Pops synchronously, so the previous fragment is in place before this method returns.
            manager.popBackStackImmediate();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.city_chooser_layout);
        setTitle(R.string.category_address_prayer_time);

        // After recreation the FragmentManager restores its fragments itself; adding another here
        // would stack a duplicate chooser.
        if (savedInstanceState==null) {
            Bundle args=new Bundle();

            Fragment fragment=new app.rentavia.ui.CountryChooserFragment();
            fragment.setArguments(args);
            FragmentManager manager =getSupportFragmentManager();
            FragmentTransaction transaction=manager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            // The open transition is only set when AppHelper.isApiAbove15 returns true.
            if (AppHelper.isApiAbove15()) { transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN); }
            transaction.commit();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
