/*
 * Lets the user shift each prayer time by -60 to +60 minutes and returns the edited list on back.
 * onCreate loads the list from saved state, from preferences, or as six zeros, then fills the list
 * and builds 121 labels. Tapping a row opens a single-choice dialog; the pick updates adjustments
 * and rebuilds the adapter. The list is saved across recreation and joined with
 * AppHelper.joinTimeList when leaving.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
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

public class ManualAdjustmentActivity extends AppBaseActivity {

  private ListView listView;
  private List<String> labels;

  private String[] labelArray;
  private NumberFormat numberFormat;

  /**
   * Holds the open dialog, or null. onPause hides it but keeps it for onResume, while
   * dismissDialog hides and clears it.
   */
  private AlertDialog dialog4;

  /**
   * Signed minute offsets, one per row; the dialog writes values from -60 to 60.
   */
  private ArrayList<Integer> adjustments;

  /**
   * Dialog index and value are offset by 60 in both directions: value -5 preselects index 55, and
   * picking index 70 stores 10. Every row gets the same dialog title.
   */
  private void showAdjustDialog(final int position) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getResources().getString(R.string.manual_change_prayer_title));

    final int initialVal = adjustments.get(position);

    builder.setNegativeButton(getResources().getString(R.string.dialog_preference_cancel),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dismissDialog();
              }
            });
    builder.setSingleChoiceItems(labelArray, initialVal + 60,
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {

                adjustments.set(position, which - 60);
                updateList();
                dismissDialog();
              }
            });
    dialog4 = builder.show();
  }

  private void dismissDialog() {
    if (dialog4 != null) {
      dialog4.dismiss();
      dialog4 = null;
    }
  }

  /**
   * A new adapter over the same lists replaces the old one, so every row's text is recomputed.
   */
  private void updateList() {
    ManualAdjustmentAdapter adapter =
            new ManualAdjustmentAdapter(this, android.R.layout.simple_list_item_2, adjustments,
                    labels);
    listView.setAdapter(adapter);
  }

  @Override
  public void onBackPressed() {
    Intent i = new Intent(this, SettingsActivity.class);
    Bundle extras = new Bundle();
    // The extra is attached under RESULT_CANCELED, so the result code alone does not say whether
    // the list changed.
    extras.putString("ADJUSTMENT_STRING_CONCATENATION",
            AppHelper.joinTimeList(adjustments));
    i.putExtras(extras);
    setResult(RESULT_CANCELED, i);
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.manual_adjustement_activity);
    configureActionBarElevation();
    setTitle(R.string.title_manual_adj_activity);

    // Row titles. getView indexes this list by position, so it needs at least as many entries as
    // adjustments.
    labels = AppHelper.getPrayerNames(getResources());

    // Formatter for values
    String positiveFormat = getResources().getString(R.string.adjustment_plus);
    String negativeFormat = getResources().getString(R.string.adjustment_minus);
    String prefixVals = PreferenceManager.getDefaultSharedPreferences(this)
            .getString(getResources().getString(R.string.key_manual_change_prayer),
                    getResources().getString(R.string.manual_adjs_default_value));

    numberFormat = NumberFormat.getInstance();

    if (savedInstanceState == null) {
      // An empty stored string yields six zero offsets.
      if (TextUtils.isEmpty(prefixVals)) {
        adjustments = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
          adjustments.add(i, 0);
        }
      } else {
        adjustments = AppHelper.parseTimeList(prefixVals);
      }
    } else {
      // After recreation, the list saved in onSaveInstanceState is used instead of preferences, so
      // edits not yet returned survive.
      adjustments = savedInstanceState.getIntegerArrayList("ADJUSTMENTS_SAVE");
    }

    listView = findViewById(android.R.id.list);
    // The labels are only read when a row is tapped, so building them after the adapter is set
    // does not affect the list.
    updateList();

    // 121 labels cover -60 to +60, where index i formats i - 60. Positives use the plus format;
    // zero and negatives use the minus format. So index 0 formats -60, index 60 formats 0 with the
    // minus format, and index 120 formats 60 with the plus format.
    labelArray = new String[121];

    for (int i = 0; i < labelArray.length; ++i) {
      int val = i - 60;
      if (val > 0) {
        labelArray[i] = String.format(positiveFormat, numberFormat.format(val));
      } else {
        labelArray[i] = String.format(negativeFormat, numberFormat.format(val));
      }
    }

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showAdjustDialog(position);

      }
    });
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
    if (dialog4 != null) {
      // Hides the dialog without clearing it, so onResume reopens the same dialog.
      dialog4.dismiss();
    }
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (dialog4 != null) {
      dialog4.show();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putIntegerArrayList("ADJUSTMENTS_SAVE", adjustments);
    super.onSaveInstanceState(outState);
  }

  /**
   * Draws each adjustment as a two-line row: the prayer title above, and the offset formatted with
   * the plus or minus string below.
   */
  class ManualAdjustmentAdapter extends ArrayAdapter<Integer> {
    private List<Integer> values;
    private List<String> titles;
    private Context context;
    private int layoutRes;

    ManualAdjustmentAdapter(Context context, int rowViewId, List<Integer> values, List<String> titles) {
      super(context, rowViewId, values);
      this.context = context;
      this.values = values;
      this.titles = titles;
      this.layoutRes = rowViewId;
    }

    @Override
    public Integer getItem(int position) {
      return position;
    }

    @Override
    public int getCount() {
      // The row count follows values, not titles.
      return values.size();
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

      int val = values.get(position);

      // Zero goes through the minus format, as it does in labelArray, so the list and the dialog
      // show it the same way.
      if (val > 0) {
        subtitle.setText(String.format(context.getResources().getString(R.string.adjustment_plus),
                ManualAdjustmentActivity.this.numberFormat.format(val)));
      } else {
        subtitle.setText(String.format(context.getResources().getString(R.string.adjustment_minus),
                ManualAdjustmentActivity.this.numberFormat.format(val)));
      }
      return view;
    }
  }
}
