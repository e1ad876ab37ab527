/*
 * Keeps a tap counter and a bead theme, saving both to preferences on every change. Both are
 * restored when the view is created. The counter, reset and theme buttons all go through setCount
 * and setTheme, which also update the views.
 */
package app.rentavia.ui;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import app.settings.TasbihTheme;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

/**
 * A counter: each tap on the bead counts one, the count and the bead theme are kept in the prefs.
 */
public class TasbihFragment extends ElevatedFragment {

    private SharedPreferences prefs;
    private TextView countView;
    private ImageView beadView;
    private int count;
    private TasbihTheme theme;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        refreshHost();
        // Preferences need the host activity. onCreateView runs after onAttach, so the host is set
        // by then.
        prefs = PreferenceManager.getDefaultSharedPreferences(host);
        View view = inflater.inflate(R.layout.tasbih_fragment, container, false);
        countView = view.findViewById(R.id.tasbih_count);
        beadView = view.findViewById(R.id.tasbih_bead);
        view.findViewById(R.id.tasbih_counter).setOnClickListener(v -> setCount(count + 1));
        view.findViewById(R.id.tasbih_reset).setOnClickListener(v -> setCount(0));
        // Each press moves to the next theme, after the last back to the first.
        view.findViewById(R.id.tasbih_theme).setOnClickListener(
                v -> setTheme(TasbihTheme.fromId((theme.getId() + 1) % TasbihTheme.values().length)));

        // The theme is restored before the count, and both need countView and beadView from above.
        // The defaults are theme 0 and count 0.
        setTheme(TasbihTheme.fromId(prefs.getInt("PREF_TASBIH_THEME", 0)));
        setCount(prefs.getInt("PREF_TASBIH_COUNT", 0));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshHost();
        if (host != null) {
            host.setTitle(getResources().getString(R.string.drawer_item_tasbih));
            ((MainActivity) host).enableDrawerIndicator();
        }
    }

    private void setCount(int value) {
        count = value;
        // Each change is written with apply, which returns at once and saves in the background.
        prefs.edit().putInt("PREF_TASBIH_COUNT", count).apply();
        countView.setText(numberFormat.format(count));
    }

    private void setTheme(TasbihTheme value) {
        theme = value;
        prefs.edit().putInt("PREF_TASBIH_THEME", theme.getId()).apply();
        beadView.setImageResource(theme.getDrawableRes());
        // The theme's colour string must be one that Color.parseColor accepts, or it throws
        // IllegalArgumentException.
        countView.setTextColor(Color.parseColor(theme.getTextColor()));
    }
}
