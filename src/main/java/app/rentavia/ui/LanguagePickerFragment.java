/*
 * Lets the user pick a language from a single-choice dialog, then stores the pick or passes it on.
 * showLanguageDialog preselects the row whose key matches getSelectedLanguage, which reads the
 * rentavia language preference and falls back to the default Arabic string. On a pick it either
 * writes the key through saveLanguagePref and calls onLanguageChanged, or hands only the row index
 * to onLanguageChosen. It then invalidates the options menu so onCreateOptionsMenu can recheck the
 * translation icon.
 */
package app.rentavia.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity2;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.text.NumberFormat;

/**
 * Fragment that helps manage language options.
 */

public class LanguagePickerFragment extends Fragment {

    boolean translationEnabled = false;
    NumberFormat numberFormat;

    /**
     * Stores languageKeys[which] under the rentavia language key, so which must be a valid index
     * into languageKeys. commit writes synchronously, so getSelectedLanguage already sees the new
     * value when the menu is rebuilt right after the pick.
     */
    private void saveLanguagePref(int which, String[] languageKeys) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        prefs.edit().putString(getResources()
                .getString(R.string.key_language_rentavia), languageKeys[which]).commit();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        numberFormat = NumberFormat.getInstance();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public  void onCreateOptionsMenu(@NonNull final Menu menu,
                                     @NonNull MenuInflater inflater) {
        // Does nothing until translationEnabled is set, so a subclass must set it before this
        // runs. The icon alpha is 255 when the stored language differs from the default and 100
        // when it equals the default, so a stored default gives a dimmed icon.
        if (getActivity() != null && translationEnabled) {
            MenuItem item = menu.findItem(R.id.action_translation);
            if (item != null) {
                final String defaultLanguage = getString(R.string.language_default_ar);
                final String selectedLanguage = getSelectedLanguage();
                final boolean isChanged = !TextUtils.equals(selectedLanguage, defaultLanguage);
                item.getIcon().setAlpha(isChanged ? 255 : 100);
            }
        }
    }

    String getSelectedLanguage() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        final String languageDefault =
                getResources().getString(R.string.language_default_ar);
        return prefs
                .getString(getResources().getString(R.string.key_language_rentavia),
                        languageDefault);
    }

    void showLanguageDialog(final MainActivity2 activity, final String[] languageNames,
                                   final String[] languageKeys, final boolean setPreference) {
        String selectedCode = getSelectedLanguage();
        // Falls back to row 0 when no key matches the stored code; if several rows match, the last
        // one wins. The loop is bounded by languageNames but indexes languageKeys, so the two
        // arrays must pair up row for row, and languageKeys must be at least as long as
        // languageNames.
        int which = 0;

        for (int i = 0; i < languageNames.length; i++) {
            if (TextUtils.equals(languageKeys[i], selectedCode)) {
                which = i;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setSingleChoiceItems(
                languageNames, which,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        activity.dismissAlertDialog();
                        // true saves the rentavia language at once; false leaves the decision
                        // to the subclass.
                        if (setPreference) {
                            saveLanguagePref(which, languageKeys);
                            onLanguageChanged();
                        } else {
                            onLanguageChosen(which);
                        }
                        activity.invalidateOptionsMenu();
                    }
                });
        builder.setNegativeButton(
                R.string.dialog_preference_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        activity.dismissAlertDialog();
                    }
                });
        // The shown dialog is handed to the activity, and both the row listener and the cancel
        // button call activity.dismissAlertDialog after dismissing it.
        activity.setAlertDialog(builder.show());
    }

    /**
     * Empty hooks: onLanguageChanged runs after a pick has been saved, and onLanguageChosen
     * receives the row index when setPreference is false.
     */
    void onLanguageChanged() {}
    void onLanguageChosen(int which) {}

}
