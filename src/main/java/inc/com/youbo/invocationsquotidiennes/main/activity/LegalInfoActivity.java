/*
 * Shows the legal information screen and fills the terms title with the current year. The action
 * bar home button is mapped to back navigation.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.util.Calendar;
import java.util.Locale;

public class LegalInfoActivity extends AppBaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.legal_info_layout);
    configureActionBarElevation();
    setTitle(R.string.screen_legal_info);
    Calendar calendar = Calendar.getInstance();
    // Locale.US keeps the year in ASCII digits whatever the device locale. The year is the single
    // argument passed into the title format string.
    String contentText = String.format(Locale.US, getString(R.string.legal_terms_title),
            calendar.get(Calendar.YEAR));
    TextView textView = findViewById(R.id.legal_terms_title);
    textView.setText(contentText);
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
