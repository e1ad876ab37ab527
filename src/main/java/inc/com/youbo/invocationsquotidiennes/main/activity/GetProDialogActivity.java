/*
 * Exists only to show one non-cancelable dialog. OK opens the app_market_full address with
 * ACTION_VIEW and closes the activity. Cancel just closes it. An optional DARK_COLOR extra tints
 * the status bar.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import inc.com.youbo.invocationsquotidiennes.pro.R;

public class GetProDialogActivity extends AppCompatActivity {


    private void finishDialog() {
        this.finish();
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // setStatusBarColor only exists from Lollipop on, so the extra is ignored on older
        // versions.
        if (intent.hasExtra("DARK_COLOR")&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            int darkColor = intent.getIntExtra("DARK_COLOR", -1);
            getWindow().setStatusBarColor(darkColor);
        }
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.get_pro_title)
        .setMessage(R.string.get_pro_message)
        .setCancelable(false)
        .setIcon(R.mipmap.ic_launcher);

        builder.setPositiveButton(R.string.dialog_preference_ok,
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // finish() only schedules the close, so startActivity can still be called from
                // this activity afterwards.
                finishDialog();
                startActivity(new Intent(
                        Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_market_full))));
            }
        });

        builder.setNegativeButton(R.string.dialog_preference_cancel,
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finishDialog();
            }
        });

        builder.show();
    }

}
