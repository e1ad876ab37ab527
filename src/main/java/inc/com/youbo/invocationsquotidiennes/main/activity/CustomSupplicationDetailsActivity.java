/*
 * Edit form for a custom supplication. When the intent carries CUSTOM_SUPP_ID, the fields are
 * filled from its extras. The Done menu item packs the fields back into a result intent under the
 * same keys, sets RESULT_OK and finishes. Done does nothing while the main text is blank. Up only
 * goes back and sets no result here.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.util.AppHelper;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.text.NumberFormat;

public class CustomSupplicationDetailsActivity extends MainActivity2 {

    private TextView supplicationText;
    private TextView secondaryText;
    private TextView tertiaryText;
    private TextView counterText;
    /**
     * -1 marks a new supplication; in that case no id extra is sent back.
     */
    private int supplicationId=-1;


    private void saveAndReturn() {
        CharSequence chars=supplicationText.getText();
        // A blank main text leaves the user on the form with nothing returned.
        if (AppHelper.isBlank(chars)) { return; }

        Intent returnIntent=new Intent(this, MainActivity.class);

        if (supplicationId!=-1) {
            returnIntent.putExtra("CUSTOM_SUPP_ID", supplicationId);
        }

        returnIntent.putExtra("CUSTOM_SUPP_TEXT", supplicationText.getText().toString().trim());

        chars=secondaryText.getText();
        returnIntent.putExtra("CUSTOM_SUPP_SECOND",
            AppHelper.isBlank(chars) ? null : chars.toString().trim());

        chars=tertiaryText.getText();
        returnIntent.putExtra("CUSTOM_SUPP_THIRD",
                AppHelper.isBlank(chars) ? null : chars.toString().trim());

        chars=counterText.getText();
        // A blank counter is returned as 0; for example, " 33 " is trimmed and returned as 33.
        int repetitions=AppHelper.isBlank(chars)?0: Integer.parseInt(chars.toString().trim());
        returnIntent.putExtra("CUSTOM_SUPP_COUNTER", repetitions);

        setResult(Activity.RESULT_OK, returnIntent);

        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_details_activity);
        setContentView(R.layout.custom_supplication_detail_layout);

        NumberFormat nf=NumberFormat.getInstance();
        // Ungrouped, so that the counter reads back as a plain integer ("1000", not "1,000").
        nf.setGroupingUsed(false);

        supplicationText=findViewById(R.id.custom_supp_text);
        secondaryText=findViewById(R.id.custom_supp_secondary_text);
        tertiaryText=findViewById(R.id.custom_supp_tertiary_text);
        counterText=findViewById(R.id.custom_supp_counter);
        // The hint shows zero in the default locale's digits.
        counterText.setHint(nf.format(0));

        Intent intent=getIntent();
        // The presence of the id extra is what puts the form into edit mode.
        if (intent.hasExtra("CUSTOM_SUPP_ID")) {
            supplicationId=intent.getIntExtra("CUSTOM_SUPP_ID", -1);
            // Fields are filled only on first creation; after recreation the views restore their
            // own text, so the user's edits are not overwritten.
            if (savedInstanceState==null) {
                String stuff=intent.getStringExtra("CUSTOM_SUPP_TEXT");
                if (!AppHelper.isBlank(stuff)) { supplicationText.setText(stuff); }

                stuff=intent.getStringExtra("CUSTOM_SUPP_SECOND");
                if (!AppHelper.isBlank(stuff)) { secondaryText.setText(stuff); }

                stuff=intent.getStringExtra("CUSTOM_SUPP_THIRD");
                if (!AppHelper.isBlank(stuff)) { tertiaryText.setText(stuff); }

                int counter=intent.getIntExtra("CUSTOM_SUPP_COUNTER", 0);
                // A counter of 0 leaves the field empty and showing its hint, which saveAndReturn
                // reads back as 0.
                if (counter!=0) {
                    counterText.setText(nf.format(counter));
                }
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater=getMenuInflater();
        inflater.inflate(R.menu.custom_supp_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            case R.id.done: {
                saveAndReturn();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

}
