/*
 * Lets the user pick an app theme from a grid that lists every AppThemeOption value. Each cell is
 * a small preview: the theme's primary color fills the header container, its accent color fills
 * the header, and the body is white. A tap returns that theme's id as the THEME_PICKED extra with
 * RESULT_OK and closes the screen.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.app.Activity;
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

import androidx.core.content.ContextCompat;

import app.settings.AppThemeOption;

import inc.com.youbo.invocationsquotidiennes.pro.R;

public class ThemeChooserActivity extends AppBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme_choice_layout);
		configureActionBarElevation();
		setTitle(R.string.title_theme_activity);
		GridView themesGrid = findViewById(R.id.themes_grid);
		final ThemeAdapter adapter = new ThemeAdapter(this, AppThemeOption.values());
		themesGrid.setAdapter(adapter);
		
		themesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // getItemId returns the theme's own id, not the grid position, and it is narrowed
                // to int for the extra. The intent is used only as result data through setResult
                // and is never started.
                long selectedTheme = adapter.getItemId(position);
                Intent i = new Intent(ThemeChooserActivity.this, SettingsActivity.class);
                i.putExtra("THEME_PICKED", (int) selectedTheme);
                setResult(Activity.RESULT_OK, i);
                finish();
            }
		});	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int itemId = item.getItemId();
		// Up acts like back; setResult is not called on this path, so the caller gets the default
		// RESULT_CANCELED.
		if(itemId == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	class ThemeAdapter extends BaseAdapter {

		private Context context;
		private AppThemeOption[] themes;
		
		ThemeAdapter(Context context, AppThemeOption[] themes) {
			this.context = context;
			this.themes = themes;
		}
		
		@Override
		public AppThemeOption getItem(int position) {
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
			
			// A recycled cell is reused as is; all three colors are set again on every call, so no
			// cell keeps a previous theme's preview.
			if(convertView == null) {
				
				final LayoutInflater layoutInflater = LayoutInflater.from(context);
				convertView = layoutInflater.inflate(R.layout.theme_item_layout, parent, false);
			}
			
			AppThemeOption theme = themes[position];
			
			View headerContainer = convertView.findViewById(R.id.header_container);
			View header = convertView.findViewById(R.id.header);
			View body = convertView.findViewById(R.id.body);

			headerContainer.setBackgroundColor(ContextCompat.getColor(ThemeChooserActivity.this,
					theme.getPrimaryColorRes()));
			header.setBackgroundColor(ContextCompat.getColor(ThemeChooserActivity.this,
					theme.getAccentColorRes()));
			body.setBackgroundColor(Color.WHITE);
			
			return convertView;
		}
		
	}

}
