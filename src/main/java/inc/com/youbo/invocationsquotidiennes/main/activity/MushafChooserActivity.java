/*
 * Shows every ThemePalette as a colour swatch in a grid. A tap returns that palette's id to the
 * caller under THEME_PICKED with RESULT_OK and finishes the activity. ThemeAdapter reads the
 * shared themes array filled in onCreate, so that array must be set before the adapter is
 * attached.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import app.settings.ThemePalette;

import inc.com.youbo.invocationsquotidiennes.pro.R;

public class MushafChooserActivity extends AppBaseActivity {

  /**
   * All palettes in enum declaration order; grid position i shows themes[i].
   */
  private ThemePalette[] themes;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.theme_choice_layout);
    configureActionBarElevation();
    setTitle(R.string.title_theme_activity);
    themes = ThemePalette.values();
    GridView gridView = findViewById(R.id.themes_grid);
    final ThemeAdapter themeAdapter = new ThemeAdapter(this);
    gridView.setAdapter(themeAdapter);
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemId yields the palette id, not the grid position, and it is narrowed to int for
        // the extra.
        long newTheme = themeAdapter.getItemId(position);
        // The intent names MushafSuratActivity but serves only as the result data handed back
        // through setResult.
        Intent i = new Intent(MushafChooserActivity.this, MushafSuratActivity.class);
        i.putExtra("THEME_PICKED", (int) newTheme);
        setResult(RESULT_OK, i);
        finish();
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == android.R.id.home) {
      onBackPressed();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  class ThemeAdapter extends BaseAdapter {

    private Context context;

    ThemeAdapter(Context context) {
      this.context = context;
    }

    @Override
    public ThemePalette getItem(int position) {
      return themes[position];
    }

    @Override
    public int getCount() {
      return themes.length;
    }

    @Override
    public long getItemId(int position) {
      return themes[position].getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      if (view == null) {
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.theme_item_layout, parent, false);
      }
      View headerContainer = view.findViewById(R.id.header_container);
      View header = view.findViewById(R.id.header);
      View body = view.findViewById(R.id.body);

      // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so each
      // palette colour must be a valid colour string. The header container and body take the
      // background colour, and the header strip takes the text colour.
      headerContainer.setBackgroundColor(Color.parseColor(getItem(position).getBackgroundColor()));
      header.setBackgroundColor(Color.parseColor(getItem(position).getTextColor()));
      body.setBackgroundColor(Color.parseColor(getItem(position).getBackgroundColor()));

      return view;
    }
  }
}
