/*
 * Lists the names in two-line system rows. The first line is the Arabic name from one string
 * array, and getView fills the second line with the row number and the transliteration from
 * another. The arrays are matched by index, so they must hold their entries in the same order, and
 * the transliteration array must be at least as long as the Arabic one.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.text.NumberFormat;

/**
 * The 99 names of God, each in Arabic with its transliteration.
 */
public class NamesActivity extends AppBaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.names_activity);
    configureActionBarElevation();
    setTitle(R.string.drawer_item_names);

    final String[] transliterations = getResources().getStringArray(R.array.names_transliterations);
    // Formatter for the default locale, so row numbers follow that locale's digit style.
    final NumberFormat numberFormat = NumberFormat.getInstance();
    ListView listView = findViewById(R.id.names_list);
    listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_2, android.R.id.text1,
            getResources().getStringArray(R.array.names_arabic)) {
      @NonNull
      @Override
      public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(android.R.id.text2))
                .setText(String.format("%s. %s", numberFormat.format(position + 1), transliterations[position]));
        return view;
      }
    });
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
