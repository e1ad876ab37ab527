/*
 * Shows the help screen: on a fresh start it places an FAQ fragment into the content frame, then
 * sets up action bar elevation and ads. The action bar home button is mapped to back navigation.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.rentavia.ui.FaqFragment;
import app.util.AppHelper;

import inc.com.youbo.invocationsquotidiennes.pro.R;

public class HelpActivity extends AppBaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.help_activity);
    setTitle(R.string.drawer_item_help);

    // Runs only on a fresh start. After recreation the fragment manager restores the existing
    // fragment, and adding it again would stack a duplicate.
    if (savedInstanceState == null) {
      Fragment fragment = new FaqFragment();
      FragmentTransaction fragmentTransaction =
              getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment);

      // The open transition is applied only when AppHelper.isApiAbove15() returns true.
      if (AppHelper.isApiAbove15()) {
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
      }
      fragmentTransaction.commit();
    }
    configureActionBarElevation();
    initAds();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
