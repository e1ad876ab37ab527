/*
 * Lets the user edit the imsak/iftar minute adjustments kept as a string in shared preferences,
 * and hands the edited list back when leaving. onCreate parses the stored string or restores the
 * saved list, builds the dialog labels and fills the list. Tapping a row opens a single-choice
 * dialog; the pick writes into adjustments and rebuilds the adapter. onSaveInstanceState keeps the
 * list across recreation, and onBackPressed joins it into the result intent.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.util.AppHelper;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class ImsakIftarActivity extends AppBaseActivity {

  private ListView listView;

  private String[] adjustmentLabels;
  private NumberFormat numberFormat;

  /**
   * Holds the open adjustment dialog, or null. onPause hides it without clearing it so onResume
   * can show it again, while dismissDialog both hides and clears it.
   */
  private AlertDialog dialog3;

  private ArrayList<String> titles;
  /**
   * The dialog writes values from 0 to 60 here, and the list shows each one negated.
   */
  private ArrayList<Integer> adjustments;

  /**
   * Opens a picker over the 61 labels for one row. Dialog index and stored value mirror each
   * other: index = 60 - value and value = 60 - index, while label i reads i - 60. So a stored 10
   * preselects index 50, labelled -10, and picking index 45 stores 15.
   */
  private void showAdjustDialog(final int position) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(titles.get(position));

    final int initialVal = adjustments.get(position);

    builder.setNegativeButton(getResources().getString(R.string.dialog_preference_cancel),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dismissDialog();
              }
            });
    builder.setSingleChoiceItems(adjustmentLabels, 60 - initialVal,
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                adjustments.set(position, 60 - which);
                updateList();
                dismissDialog();
              }
            });
    dialog3 = builder.show();
  }

  /**
   * Does nothing when no dialog is held, so both the dialog buttons and onDestroy can call it.
   */
  private void dismissDialog() {
    if (dialog3 != null) {
      dialog3.dismiss();
      dialog3 = null;
    }
  }

  /**
   * Builds a fresh adapter over the shared lists rather than notifying the old one, so row text is
   * recomputed after each change.
   */
  private void updateList() {
    ImsakIftarAdjustmentAdapter adapter =
            new ImsakIftarAdjustmentAdapter(this, android.R.layout.simple_list_item_2, adjustments,
                    titles);
    listView.setAdapter(adapter);
  }

  @Override
  public void onBackPressed() {
    // The joined list is attached even though the result code is RESULT_CANCELED.
    Intent i = new Intent(this, SettingsActivity.class);
    Bundle extras = new Bundle();
    extras.putString("IMSAK_IFTAR_ADJUSTMENT_STRING_CONCATENATION",
            AppHelper.joinIntegerListUnderscore(adjustments));
    i.putExtras(extras);
    setResult(RESULT_CANCELED, i);
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.manual_adjustement_activity);
    configureActionBarElevation();
    setTitle(R.string.title_imsak_iftar_adj_activity);

    // Formatter for values
    String baseLabel = getResources().getString(R.string.adjustment_minus);
    String prefixVals = PreferenceManager.getDefaultSharedPreferences(this)
            .getString(getResources().getString(R.string.key_imsak_iftar_adjs),
                    getResources().getString(R.string.imsak_iftar_adjs_default_value));

    numberFormat = NumberFormat.getInstance();

    // A fresh start reads preferences. A recreation takes the list saved in onSaveInstanceState,
    // so edits survive rotation.
    if (savedInstanceState == null) {
      adjustments = AppHelper.parseIntegerList(prefixVals);
    } else {
      adjustments = savedInstanceState.getIntegerArrayList("ADJUSTMENTS_SAVE");
    }

    // Only one title is added, and the adapter counts rows by titles, so only the first adjustment
    // appears as a row.
    titles = new ArrayList<>();
    titles.add(getResources().getString(R.string.ramadan_imsak_name));

    // The labels cover -60 through 0: index 0 formats -60 and index 60 formats 0.
    adjustmentLabels = new String[61];
    for (int i = 0; i < adjustmentLabels.length; ++i) {
      adjustmentLabels[i] =
              String.format(baseLabel, numberFormat.format(i - 60));
    }

    listView = findViewById(android.R.id.list);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showAdjustDialog(position);
      }
    });
    updateList();
  }

  @Override
  protected void onDestroy() {
    dismissDialog();
    super.onDestroy();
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

  @Override
  protected void onPause() {
    // Hides the window but keeps the reference, so onResume reopens the same dialog.
    if (dialog3 != null) {
      dialog3.dismiss();
    }
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (dialog3 != null) {
      dialog3.show();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putIntegerArrayList("ADJUSTMENTS_SAVE", adjustments);
    super.onSaveInstanceState(outState);

  }

  /**
   * Renders one two-line row per title: the title, and below it the matching adjustment negated
   * through the minus format.
   */
  private class ImsakIftarAdjustmentAdapter extends ArrayAdapter<Integer> {

    private Context context;
    private List<Integer> values;
    private List<String> titles;
    private int layoutRes;

    ImsakIftarAdjustmentAdapter(Context context, int layoutRes, List<Integer> values, List<String> titles) {
      super(context, layoutRes, values);
      this.context = context;
      this.values = values;
      this.titles = titles;
      this.layoutRes = layoutRes;
    }

    @Override
    public Integer getItem(int position) {
      // Returns the position itself rather than the stored value.
      return position;
    }

    @Override
    public int getCount() {
      return titles.size();
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
      View view = convertView;
      if (view == null) {
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(layoutRes, parent, false);
      }

      TextView title = view.findViewById(android.R.id.text1);
      TextView subtitle = view.findViewById(android.R.id.text2);

      title.setText(titles.get(position));

      // Values are stored positive and shown negated; for example, a stored 15 displays as -15
      // through the minus format.
      int val = -values.get(position);

      subtitle.setText(String
              .format(context.getResources().getString(R.string.adjustment_minus), numberFormat.format(val)));
      return view;
    }
  }
}
