/*
 * Base for screens of MainActivity2. It keeps host pointing at the current activity and sets the
 * action bar elevation on every resume. A language change is turned into onReload, which
 * subclasses override to reload their texts.
 */
package app.rentavia.ui;

import android.content.Context;

import androidx.annotation.NonNull;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity2;
import inc.com.youbo.invocationsquotidiennes.pro.R;

/**
 * A screen of MainActivity2 that sets the action bar elevation: none when it is a page inside
 * another fragment (a tab), the theme's elevation otherwise.
 */
public class ElevatedFragment extends LanguagePickerFragment {
    protected MainActivity2 host;
    boolean optionsMenuCreated;

    /** host becomes the current activity, null while detached. */
    protected void refreshHost() {
        host = (MainActivity2) getActivity();
    }

    /**
     * Refreshes only when host is still unset.
     */
    void ensureHost() {
        if (host == null) refreshHost();
    }

    /** Reloads the texts once the language has changed. */
    void onReload() {
    }

    @Override
    void onLanguageChanged() {
        onReload();
    }

    protected boolean isNoElevation() {
        // A non-null parent fragment means this fragment is a page inside another one, for example
        // a tab.
        return getParentFragment() != null;
    }

    protected void configureActionBarElevation() {
        // Both the host and its action bar can be null, and either one skips the update.
        if (host != null && host.getSupportActionBar() != null)
            host.getSupportActionBar().setElevation(isNoElevation() ? 0
                    : getResources().getDimension(R.dimen.action_bar_elevation));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        refreshHost();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host is refreshed before the elevation is set, because configureActionBarElevation
        // reads it.
        refreshHost();
        configureActionBarElevation();
    }
}
